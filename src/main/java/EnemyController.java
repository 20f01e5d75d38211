public final class EnemyController {

	// Owning object
	public Sprite sprite=null;
	// Alternating sub states used by the boss attack cycle
	public static final int[] patrolSteps={1,0};
	public static int patrolIndex=0;

	public EnemyController(Sprite o){
		sprite=o;
	}
	private boolean isBlockedAhead(int nx,boolean checkAbove){
		// Positions are fixed point with 4096 units per tile. Adding 2048 (half a tile) before the
		// shift rounds to the nearest tile column: x=6143 gives column 1, x=6144 gives column 2.
		int cx=(nx+2048)>>12;
		int tx=cx;
		// Flag bit 0 is the facing; 0 faces right. The probe is one column ahead on the right, but
		// two columns back on the left, because the sprite's footprint spans columns cx-1 and cx.
		if(((sprite.flags&1)==0)){tx+=1;}
		else{tx-=2;}
		int ty=sprite.y>>12;
		if(checkAbove){
			// Check front wall
			int r=0;
			// Bit i of r marks a blocking cell i tiles above the feet. The three cells together
			// cover the sprite's height.
			for(int i=0;i<3;i++){
				if(Sprite.isBlocking(Sprite.cellAt(tx,ty-i))){r|=(1<<i);}
			}
			if(r!=0){return true;}
		}
		// Check ground below
		int t1=Sprite.cellAt(cx-1,ty+1);
		int t2=Sprite.cellAt(cx,  ty+1);
		boolean b1=Sprite.isSolid(t1);
		boolean b2=Sprite.isSolid(t2);
		// vars[9]==1 lets the sprite ignore missing ground. Any other value needs solid ground
		// under both footprint columns.
		if(sprite.vars[9]!=1){
			if(!b1 || !b2){return true;}
		}
		return false;
	}
	public final void fallIfNoGround(){
		// Sprites that ignore ground, or are in state 8 or 4, are skipped. State 4 is the falling
		// state that this method itself enters.
		if(sprite.vars[9]==1){return;}
		if(sprite.state==8){return;}
		if(sprite.state==4){return;}
		if(!sprite.tryMove(true)){
			// Restore saved position
			sprite.x=sprite.vars[1];
			sprite.y=sprite.vars[2];
			sprite.flags|=0x40000000;
			int tx=(sprite.x+2048)>>12;
			int ty=sprite.y>>12;
			//Check ground below
			boolean b1=Sprite.isSolid(Sprite.cellAt(tx,  ty+1));
			boolean b2=Sprite.isSolid(Sprite.cellAt(tx-1,ty+1));
			if(!b1 || !b2){
				sprite.state=4;
				sprite.setAnim(29);
			}
		}
	}
	private boolean adjustToSlope(){
		if(Sprite.freeze){return false;}
		if(sprite.vars[9]==1){return false;}
		int tx=(sprite.x+2048)>>12;
		int ty=(sprite.y)>>12;
		//Check ground below
		boolean b1=Sprite.isSolid(Sprite.cellAt(tx,  ty+1));
		boolean b2=Sprite.isSolid(Sprite.cellAt(tx-1,ty+1));
		// Ground only on the right side
		if(b1 && !b2){
			sprite.x-=4096;
			sprite.y+=(sprite.vars[4]+256);
			int l=sprite.vars[4];
			l+=512;
			if(l>3072){l=3072;}
			sprite.vars[4]=l;
			sprite.flags|=0x40000000;
			return true;
		}
		else
		// Ground only on the left side
		if(!b1 && b2){
			sprite.x+=4096;
			sprite.y+=(sprite.vars[4]+256);
			int l=sprite.vars[4];
			l+=512;
			if(l>3072){l=3072;}
			sprite.vars[4]=l;
			sprite.flags|=0x40000000;
			return true;
		}
		else
		//Hang in the air
		if(!b1 && !b2){
			// With no ground under either column the sprite drops a full tile plus its fall speed
			// on each call. There is no clamp here, so a sprite over a bottomless column keeps
			// falling until update() removes it below the map.
			sprite.y+=4096;
			sprite.y+=(sprite.vars[4]+256);
			int l=sprite.vars[4];
			l+=512;
			if(l>3072){l=3072;}
			sprite.vars[4]=l;
			sprite.flags|=0x40000000;
			return true;
		}
		else{
			// Snap to ground
			sprite.y=(ty<<12)+3840;
			return false;
		}
	}
	// Free entity
	public final void detach(boolean reward){
		// Only a rewarded removal counts toward Game.killCount. Detaching with false still clears
		// the links below.
		if(reward){
			Game.markObjectRemoved(sprite);
			Game.killCount+=1;
		}
		//Fix references
		if(Sprite.player.owner==sprite){
			Sprite.player.owner=null;
		}
		if(sprite.owner!=null){
			sprite.owner.owner=null;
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
		// In phase 1 the sprite is only placed on the ground and posed, with no AI. The first loop
		// scans down for a blocking cell under either footprint column. It stops one row above the
		// map bottom, so it cannot run off the map.
		if(Game.phase==1){
			int tx=(sprite.x+2048)>>12;
			int ty=(sprite.y)>>12;
			// Move down until ground is found
			while(true){
				int tc1=Sprite.cellAt(tx-1,ty);
				int tc2=Sprite.cellAt(tx,  ty);
				if(Sprite.isBlocking(tc1)||Sprite.isBlocking(tc2)){break;}
				ty+=1;
				if(ty>=Game.mapHeight-1){break;}
			}
			// Move up out of the ground
			while(true){
				int tc1=Sprite.cellAt(tx-1,ty);
				int tc2=Sprite.cellAt(tx,  ty);
				if(Sprite.isBlocking(tc1)||Sprite.isBlocking(tc2)){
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
			sprite.y=(ty<<12)+3840;
			// Adjust stand animation
			if(sprite.state==2 || sprite.state==3 || sprite.state==4 || sprite.state==13){
				sprite.setAnim(22);
			}
			else{
				sprite.setAnim(0);
			}
			return;
		}
		if(sprite.owner!=null){
			if((sprite.owner.typeId==17421) || (sprite.owner.typeId==17420)){
				if(sprite.state!=2){
					// pendingDelay is raised only from the 0..5 window, which keeps the added 6
					// from stacking on every frame.
					if(Game.pendingDelay>=0 && Game.pendingDelay<6){
						if(sprite.hasEffect(4)==true){
							Game.pendingDelay+=6;
						}
					}
				}
			}
		}
		if(sprite.anim==0 || sprite.anim==15){
			sprite.clearMotion();
		}
		// Remove objects that fell below the map
		if((sprite.y>>12)-3>=Game.mapHeight){
			detach(true);
			return;
		}
		// Wait for these animations to finish
		if(sprite.anim==16 || sprite.anim==122){
			if(!sprite.reachedTarget()){return;}
		}
		int threat=getThreatLevel();
		//Detect interactions with player
		if(threat!=0){
				//Update animation
				sprite.updateAnim();
				//Check close attack
				boolean closeAttack=((Game.abs(Sprite.player.y-sprite.y)<10240) && Game.abs(sprite.x-Sprite.player.x)<8192);
				if(closeAttack){
					if(threat==1){
						// Level 1 turns into level 2 when the player lacks flag 0x02000000. In
						// that case the enemy moves away instead of pushing the player.
						if(((Sprite.player.flags&0x02000000)==0)){threat=2;}
					}
					// Fight back
					if(Sprite.player.anim==20 && sprite.vars[12]==1 && (sprite.flags&0x0020000)==0){
						Sprite.player.setAnimFlag(50,1);
						sprite.setAnimLocked(50,2,true);
						return;
					}
					// Push player away from the enemy
					if(threat==1){
						// tx keeps the player's position so the push can be undone at the camera
						// edges or when tryMove refuses it.
						int tx=Sprite.player.x;
						int dx=8192;
						if(Sprite.player.x<sprite.x){dx=-8192;}
						Sprite.player.x=(sprite.x+dx);
						//Test if player goes past camera
						if((Game.blockInput) && (Sprite.player.x<(4096-Game.cameraX))){
							if((Sprite.player.state!=3)&&(Sprite.player.state!=2)){
								Sprite.player.x=tx;
								Sprite.player.setAnim(0);
								Sprite.player.setAnimTimed(0,0,5);
							}
						}
						// Other side of the camera
						if((Game.blockInput) && (Sprite.player.x>(-Game.cameraX+40960))){
							if((Sprite.player.state!=3)&&(Sprite.player.state!=2)){
								Sprite.player.x=tx;
								Sprite.player.setAnim(0);
								Sprite.player.setAnimTimed(0,1,5);
							}
						}
						// If pushed over a pit the player falls
						int ptx=(Sprite.player.x+2048)>>12;
						int pty=Sprite.player.y>>12;
						if(Sprite.player.vars[17]==0 && (
								!Sprite.isSolid(Sprite.cellAt(ptx-1,pty+1)) || !Sprite.isSolid(Sprite.cellAt(ptx,pty+1))
								)){
							// vars[3] is taken as the height the fall started from. A drop of more
							// than 9 tiles kills the player.
							int hdiff=(Sprite.player.y-Sprite.player.vars[3])>>12;
							if(hdiff>9){
								Sprite.player.health=0;
								Screen.flashColor|=0xffff0000;
								Sprite.player.setAnim(22);
								Sprite.player.state=2;
							}
							else{
								Sprite.player.setAnimFlag(29,1);
							}
						}
						boolean s=false;
						s=Sprite.player.tryMove(true);
						// Return to previous position
						if(!s){
							Sprite.player.x=tx;
						}
					}
					else
					// Move the enemy away from the player
					if(threat==2){
						// Save last position
						int _x=sprite.x;
						int dx=8192;
						// Outside a locked screen the enemy steps 2 tiles to the side facing away
						// from the player. Near the left or right screen edge it always steps
						// inward so it stays on screen.
						if((Sprite.freeze==false && Game.blockInput==false) || Sprite.player.x>=8192-Sprite.camera.x){
							if((Sprite.freeze==false && Game.blockInput==false) || Sprite.player.x<=(45056-8192)-Sprite.camera.x){
								if(Sprite.player.x>sprite.x){dx=-8192;}
								sprite.x=(Sprite.player.x+dx);
							}
							else{
								sprite.x=(Sprite.player.x-8192);
							}
						}
						else{
							sprite.x=(Sprite.player.x+8192);
						}
						// If running against wall return
						boolean s=false;
						s=sprite.tryMove(true);
						if(!s){
							sprite.x=_x;
						}
						// Do not step off the ground
						boolean b1=Sprite.isSolid(Sprite.cellAt((sprite.x+2048)>>12,(sprite.y>>12)+1));
						boolean b2=Sprite.isSolid(Sprite.cellAt(((sprite.x+2048)>>12)-1,(sprite.y>>12)+1));
						if(!b1 || !b2){
							sprite.x=_x;
							Sprite.player.flags&= ~0x02000000;
						}
					}
					else
					if(threat==3){
						Sprite.player.flags&= ~0x02000000;
						sprite.flags&= ~0x02000000;
					}
				}
			}
			// Knock nearby actors of type 14
			if(sprite.state==5 || sprite.state==6 || sprite.state==7){
				for(int i=0;i<Game.actorCount;i++){
					Sprite o=Game.actors[i];
					if(o.typeId==14 && o.state!=3 && sprite.canSee(o) && Game.abs(sprite.x-o.x)<12288
							&& sprite.y>o.y && o.y>sprite.y-12288){
						o.state=6;
						if(sprite.x<o.x){
							o.flags&=~1;
							sprite.flags&=~1;
						}
						else{
							o.flags|=1;
							sprite.flags|=1;
						}
						o.vars[5]=512;
						o.vars[4]=4096;
						o.timer=2;
						sprite.setAnim(122);
						return;
					}
				}
			}
			// A positive vars[28] sends a dying sprite to state 13. That state detaches without
			// reward instead of playing the death countdown.
			if(sprite.state==2 && sprite.vars[28]>0){
				sprite.state=13;
			}
			// Select proper handler
			switch(sprite.state){
			case 2:
				{
					sprite.flags|=0x40000000;
					adjustToSlope();
					// vars[29] guards the one-time death setup. vars[14] then counts 15 frames
					// before the rewarded detach.
					if(sprite.vars[29]==0){
						sprite.dying=1;
						sprite.clearMotion();
						if(Sprite.player.owner==sprite){
							Sprite.player.owner=null;
						}
						sprite.setAnim(22);
						stopSoundEffect();
						sprite.vars[29]=1;
						sprite.vars[14]=15;
					}
					sprite.vars[14]-=1;
					if(sprite.vars[14]<=0){
						detach(true);
						// Spawn the dropped item
						if(sprite.vars[30]!=0){
							int[] t1={Sprite.dropType(sprite.vars[30]),0,0};
							new Sprite(1040,14,sprite.x>>8,(sprite.y>>8)+7,t1);
							return;
						}
					}
					break;
				}
			case 3:
				{
					sprite.flags|=0x40000000;
					sprite.setAnim(sprite.anim);
					// Animation 91 ends as soon as the player leaves animation 101. The sprite
					// then goes on by subState: 2 dies, vars[12]==1 attacks, otherwise it walks.
					if(sprite.anim==91 && Sprite.player.anim!=101){
						sprite.clearMotion();
						if(sprite.subState==2){
							sprite.state=2;
							sprite.vars[29]=0;
							sprite.health=0;
							return;
						}
						if(sprite.vars[12]==1){
							sprite.setAnim(66);
							sprite.state=7;
							sprite.subState=4;
							sprite.vars[14]=20;
							return;
						}
						sprite.setAnim(0);
						sprite.state=5;
						sprite.subState=4;
						return;
					}
					boolean s=adjustToSlope();
					if(sprite.vars[18]==1){
						attackNearby(true);
					}
					for(int i=0;i<Game.coinCount;i++){
						Sprite o=Game.coinTable[i];
						if(o.hasEffect(1) && Sprite.overlaps(
								sprite.x-2048,sprite.x+2048,sprite.y-8192,sprite.y,
								o.x-2048,o.x+2048,o.y-8192,o.y)){
							o.setAnimTimed(5,sprite.flags^1,7);
						}
					}
					// If the animation ends while still airborne (adjustToSlope true) the sprite
					// falls. Otherwise it switches to the state stored in subState.
					if(sprite.reachedTarget()){
						if(s){
							sprite.setAnim(29);
							sprite.state=4;
							return;
						}
						sprite.state=sprite.subState;
						if(sprite.state==2){
							sprite.vars[29]=0;
							sprite.health=0;
							return;
						}
					}
					break;
				}
			case 4:
				{
					sprite.flags|=0x40000000;
					if(sprite.anim==56 || sprite.anim==87){
						sprite.setAnim(87);
					}
					else
					if(sprite.anim==22){
						sprite.setAnim(22);
					}
					else{
						sprite.setAnim(29);
					}
					boolean s=adjustToSlope();
					// Landed
					if(!s){
						sprite.dying=1;
						sprite.clearMotion();
						if(sprite.timer<=0 && sprite.vars[9]==0){
							attackNearby(true);
						}
						if(sprite.anim==56 || sprite.anim==87){
							sprite.setAnimFlag(88,2);
						}
						else{
							sprite.setAnimFlag(22,2);
						}
						sprite.vars[29]=0;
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
			case 8:
				// State 8 holds until its animation ends and then goes back to walking in subState
				// 4, which recomputes the patrol direction.
				if(sprite.reachedTarget()){
					sprite.setAnim(0);
					sprite.state=5;
					sprite.subState=4;
					return;
				}
				break;
			case 9:
				sprite.faceTarget(sprite.target);
				// State 9 waits until the target's vars[8] becomes 1.
				if(sprite.target.vars[8]==1){
					sprite.state=7;
					sprite.subState=4;
					sprite.vars[14]=20;
					return;
				}
				break;
			case 12:
				if(sprite.vars[12]==1){sprite.setAnim(111);}
				else{sprite.setAnim(110);}
				sprite.vars[14]-=1;
				if(sprite.vars[14]<=0){
					sprite.state=7;
					if(sprite.vars[12]==1){
						sprite.subState=4;
						// On difficulty 2 the sprite attacks right away; otherwise it waits 20
						// frames first.
						if(Game.difficulty==2){sprite.vars[14]=0;}
						else{sprite.vars[14]=20;}
					}
					else{
						sprite.subState=0;
						sprite.vars[14]=1;
					}
				}
				break;
			case 13:
				stopSoundEffect();
				detach(false);
				sprite.setAnim(22);
				break;
			default:
				break;
			}
			return;
	}
	public final void attackNearby(boolean force){
		for(int i=0;i<Game.collidableCount;i++){
			Sprite o=Game.collidables[i];
			if(o==sprite){continue;}
			if(!Sprite.overlaps(
					sprite.x-2048,sprite.x+2048,sprite.y-8192,sprite.y,
					o.x-2048,o.x+2048,o.y-12288,o.y)){
				continue;
			}
			if(o.health<=0){
				continue;
			}
			if(o.state==2 || o.state==3 || o.timer>0){
				continue;
			}
			// Without force, only targets at least a tile below this sprite are hit.
			if(!force && o.y<sprite.y+4096){
				continue;
			}
			o.setAnimTimed(999,o.x<sprite.x?0:1,0);
			// Type 19211 hits once and clears its vars[18] flag so case 3 stops calling this.
			// Other types stop after the first hit but keep the flag.
			if(sprite.typeId==19211){
				sprite.vars[18]=0;
				return;
			}
			break;
		}
	}
	// Check player distance
	private boolean canReach(Sprite t,int dis,boolean skipFlag,boolean skipVoid){
		// Check distance
		if(Game.abs(sprite.x-t.x)>dis){return false;}
		// Check vertical distance
		if(Game.abs(sprite.y-t.y)>20480){return false;}
		if(skipVoid){
			// skipVoid narrows the vertical tolerance from 5 tiles to 1 tile.
			if(Game.abs(sprite.y-t.y)>4096){return false;}
		}
		// The target must be at least as far sideways as it is up or down, so the sight cone is 45
		// degrees at most.
		if(Game.abs(sprite.y-t.y)>Game.abs(sprite.x-t.x)){return false;}
		// Check direction
		if(!skipFlag){
			if((sprite.flags&1)==0){if(t.x<sprite.x){return false;}}
			else{if(t.x>sprite.x){return false;}}
		}
		return true;
	}
	public final boolean hasLineOfSight(int distance,boolean skip,boolean checkItems,boolean skipVoid){
		// vars[24] records that an item between the sprite and the player was tolerated. It is
		// reset only on direction-checked calls.
		if(!skip){sprite.vars[24]=0;}
		//Check if player is in range
		boolean d1=canReach(Game.playerActor,distance,skip,skipVoid);
		if(d1){
			//Check if line is clear
			if(isClearPath(checkItems)){return true;}
		}
		return false;
	}
	private boolean isClearPath(boolean checkItems){
		int cx1=sprite.x>>12;
		int cx2=Sprite.player.x>>12;
		int cy1=sprite.y>>12;
		int cy2=Sprite.player.y>>12;
		if(cx1>cx2){int tmp=cx1;cx1=cx2;cx2=tmp;}
		if(cy1>cy2){int tmp=cy1;cy1=cy2;cy2=tmp;}
		// The whole tile box between the two positions must be free, not just the line. Diagonal
		// sight is therefore stricter than a ray.
		for(int tx=cx1;tx<=cx2;tx++){
			for(int ty=cy1;ty<=cy2;ty++){
				if(Sprite.isBlocking(Sprite.cellAt(tx,ty))){return false;}
			}
		}
		if((Sprite.player.flags&0x00020000)!=0){
			for(int i=0;i<Game.powerupCount;i++){
				Sprite o=Game.powerupTable[i];
				if(!o.hasEffect(1)){continue;}
				int cc1=(o.x-sprite.x)>>8;
				int cc2=(o.x-Sprite.player.x)>>8;
				// Opposite signs of the two offsets mean the object lies horizontally between the
				// enemy and the player. Both are shifted to 1/256 units first, so the product
				// stays within int.
				if(cc1*cc2<0){
					//Object lies between
					if(Game.abs(o.y-sprite.y)<12800){
						if(!checkItems){
							return false;
						}
						else{
							sprite.vars[24]=1;
						}
					}
				}
			}
		}
		for(int i=0;i<Game.keyCount;i++){
			Sprite o=Game.keyTable[i];
			if(o.state!=0){continue;}
			int cc1=(o.x-sprite.x)>>8;
			int cc2=(o.x-Sprite.player.x)>>8;
			if(cc1*cc2<0){
				//Object lies between
				if(Game.abs(o.y-sprite.y)<12800){
					return false;
				}
			}
		}
		return true;
	}
	// Starts an attack when the player is in range
	private boolean canAttackPlayer(){
		boolean a1=hasLineOfSight(sprite.vars[13],false,false,false);
		// vars[26] is the margin from the screen edges inside which the enemy may start an attack.
		// The view is 45056 wide.
		if(a1 && (sprite.x>=-Game.cameraActor.x+sprite.vars[26])
				&& (sprite.x<=-Game.cameraActor.x+45056-sprite.vars[26])
				&& Sprite.player.vars[16]==0){
			if(sprite.owner!=null && sprite.owner.typeId==17420 && sprite.timer>0){
				sprite.state=7;
				sprite.subState=0;
				sprite.vars[14]=1;
			}
			else{
				sprite.state=6;
				// vars[12] sets the leap wait: type 2 waits 1 frame, type 3 waits none, and the
				// others wait 3.
				if(sprite.vars[12]==2){
					sprite.vars[14]=1;
				}
				else
				if(sprite.vars[12]==3){
					sprite.vars[14]=0;
				}
				else{
					sprite.vars[14]=3;
				}
			}
			return true;
		}
		return false;
	}
	private void updatePatrol(){
		//Reset flags
		if(sprite.lockId!=-2){
			sprite.flags&=0x3fffffff;
		}
		sprite.vars[13]=sprite.vars[20];
		// Check trigger range
		if(canAttackPlayer()){return;}
		int id=sprite.subState;
		switch(id){
		case 0:
			sprite.setAnim(0);
			sprite.flags&=~(0x00000001);
			// A negative wait, as set by subState 4 pinning the bounds, idles without end.
			if(sprite.vars[14]<0){break;}
			//Check wait time before turning around
			sprite.vars[14]-=1;if(sprite.vars[14]>0){break;}
			sprite.flags|=0x00000001;
			sprite.subState=3;
			sprite.setAnim(3);
			break;
		case 1:
			sprite.setAnim(0);
			sprite.flags|=0x00000001;
			if(sprite.vars[14]<0){break;}
			//Check wait time before turning around
			sprite.vars[14]-=1;if(sprite.vars[14]>0){break;}
			sprite.flags&=~(0x00000001);
			sprite.subState=2;
			sprite.setAnim(3);
			break;
		case 2:
			// Wait for the turn animation
			if(sprite.anim==3 && !sprite.reachedTarget()){break;}
			// The patrol runs between vars[5] on the left and vars[6] on the right.
			// vars[7]/vars[8] are the waits at each end.
			if(sprite.x>=sprite.vars[6]){
				sprite.subState=0;
				//Check return wait time
				sprite.vars[14]=sprite.vars[8];
				break;
			}
			else{
				sprite.flags&=~(0x00000001);
				sprite.setAnim(2);
			}
			break;
		case 3:
			// Wait for the turn animation
			if(sprite.anim==3 && !sprite.reachedTarget()){break;}
			if(sprite.x<=sprite.vars[5]){
				sprite.subState=1;
				//Check return wait time
				sprite.vars[14]=sprite.vars[7];
				break;
			}
			else{
				sprite.flags|=0x00000001;
				sprite.setAnim(2);
			}
			break;
		case 4:
			sprite.setAnim(0);
			// vars[15] is compared with the current y. When they differ the patrol collapses to
			// the current x with endless waits.
			if(sprite.vars[15]!=sprite.y){
				// Fix patrol bounds to current position
				sprite.vars[5]=sprite.x;
				sprite.vars[6]=sprite.x;
				sprite.vars[7]=-1;
				sprite.vars[8]=-1;
			}
			if((sprite.flags&1)==0){
				if(sprite.x<sprite.vars[6]){
					sprite.subState=2;
					break;
				}
				else{
					sprite.subState=0;
					//Check return wait time
					sprite.vars[14]=sprite.vars[8];
					break;
				}
			}
			else{
				if(sprite.x>sprite.vars[5]){
					sprite.subState=3;
					break;
				}
				else{
					sprite.subState=1;
					//Check return wait time
					sprite.vars[14]=sprite.vars[7];
					break;
				}
			}
		// case 4 always breaks before reaching default.
		default:
			break;
		}
		return;
	}
	private void updateLeap()
	{
		sprite.vars[13]=sprite.vars[20];
		if(sprite.anim==16 || sprite.anim==9){
			if(!sprite.reachedTarget()){
				return;
			}
		}
		if(sprite.vars[12]==1){sprite.setAnim(66);}
		else{sprite.setAnim(0);}
		sprite.faceTarget(Sprite.player);
		sprite.vars[14]-=1;
		if(sprite.vars[14]<=0){
			if(hasLineOfSight(sprite.vars[13],false,true,false) && (sprite.x>=(-Game.cameraActor.x+sprite.vars[26]))&&(sprite.x<=-Game.cameraActor.x+45056-sprite.vars[26])){
				sprite.state=7;
				if(sprite.vars[12]==1){
					sprite.subState=4;
					sprite.vars[14]=20;
				}
				else{
					sprite.subState=0;
					sprite.vars[14]=1;
				}
			}
			// Resume walking
			else{
				if(sprite.vars[12]==1){
					sprite.state=7;
					sprite.subState=4;
					sprite.vars[14]=20;
				}
				else{
					sprite.state=5;
					sprite.subState=4;
				}
			}
		}
		return;
	}
	private void setMode(int id){
		if(!sprite.canSee(Sprite.player)){
			sprite.flags ^=0x00000001;
		}
		sprite.subState=id;
		sprite.flags&= ~0x00020000;
	}
	private void updateAttack(){
		if(sprite.anim==16 || sprite.anim==9 || sprite.anim==122){
			if(!sprite.reachedTarget()){
				return;
			}
		}
		// The attack range is twice the walk range.
		sprite.vars[13]=(sprite.vars[20]<<1);
		boolean charge=((sprite.flags&0x00020000)!=0);
		// Fire end command
		if(sprite.vars[21]>0){
			Game.runEventCommand(sprite.vars[21]+100,1);
			sprite.vars[21]=0;
		}
		// Wait
		if(sprite.subState==0){
			sprite.vars[14]-=1;
			if(charge){sprite.setAnim(5);}
			else{sprite.setAnim(0);}
			// Outside the allowed screen area
			if((sprite.x<(-Game.cameraActor.x+sprite.vars[26]))||(
					sprite.x>-Game.cameraActor.x+45056-sprite.vars[26]
					)){
				sprite.state=6;
				sprite.vars[14]=24;
				sprite.flags&= ~0x00020000;
			}
			if(sprite.vars[14]>0){
				if(!hasLineOfSight(sprite.vars[13],false,true,false)){
					sprite.state=6;
					sprite.vars[14]=2;
					sprite.flags&= ~0x00020000;
					return;
				}
			}
			else{
				//Run the attack script
				int bit=sprite.vars[17];
				// patrolTable[vars[16]] is a looping script with vars[17] as its cursor. Opcodes:
				// 0 wait without charge, 2 wait charged, 1 fire, 3 drop onto the player. The
				// cursor wraps modulo the row length.
				int op=Sprite.patrolTable[sprite.vars[16]][bit];
				if(op==2){
					if(Game.worldClass==0){
						sprite.vars[14]=5;
					}
					else{
						sprite.vars[14]=10;
					}
					sprite.flags|=0x00020000;
					//Switch to next opcode
					bit+=1;bit%=Sprite.patrolTable[sprite.vars[16]].length;
				}
				else
				if(op==0){
					if(Game.worldClass==0){
						sprite.vars[14]=5;
					}
					else{
						sprite.vars[14]=10;
					}
					sprite.flags&= ~0x00020000;
					//Switch to next opcode
					bit+=1;bit%=Sprite.patrolTable[sprite.vars[16]].length;
				}
				else
				// Attack
				if(op==1){
					// When the shared cooldown is not over, the fire opcode is not consumed, and
					// the same opcode is tried again after the wait.
					if(Sprite.cooldown<=0 && Sprite.player.vars[16]==0){
						if(sprite.vars[12]==3){
							setMode(8);
							sprite.vars[25]=3;
						}
						else{
							setMode(2);
						}
						//Switch to next opcode
						bit+=1;	bit%=Sprite.patrolTable[sprite.vars[16]].length;
					}
					else{
						if(Game.worldClass==0){
							sprite.vars[14]=5;
						}
						else{
							sprite.vars[14]=10;
						}
					}
				}
				else
				if(op==3){
					//Check for ground along the way
					boolean b1=true;
					int tx1=sprite.x>>12;
					int tx2=Sprite.player.x>>12;
					int ty=Sprite.player.y>>12;
					int dir=1;
					if(tx1>tx2){dir=-1;}
					// The drop is allowed only if every column from the enemy to the player has
					// ground under the player's row and no item was tolerated in the way.
					while(tx1!=tx2){
						if(!Sprite.isSolid(Sprite.cellAt(tx1,ty+1))){b1=false;break;}
						tx1+=dir;
					}
					if(sprite.vars[24]==1){
						b1=false;
					}
					if(b1){
						sprite.subState=7;
						Sprite.waitTimer=15;
					}
					else{
						if(Game.worldClass==0){
							sprite.vars[14]=5;
						}
						else{
							sprite.vars[14]=10;
						}
						sprite.flags&= ~0x00020000;
					}
					//Switch to next opcode
					bit+=1;bit%=Sprite.patrolTable[sprite.vars[16]].length;
				}
				//Store new position
				sprite.vars[17]=bit;

			}
		}
		switch(sprite.subState){
		case 2:
			if(sprite.vars[12]==2){sprite.setAnim(94);}
			else{sprite.setAnim(14);}
			{
				// Projectiles spawn once per animation frame: when attackPhase hits the frame and
				// attackStep is 0.
				if(sprite.attackPhase==3 && sprite.attackStep==0 && sprite.vars[12]==2){
					g_playShot:
					{
						Game.playSound(43);
					}
					int[] t1=new int[4];
					t1[0]=((sprite.flags&1)!=0)?-1536:1536;
					t1[1]=-1536;t1[2]=0;t1[3]=512;
					int bx=(sprite.x>>8)+((sprite.flags&1)!=0?-32:32);
					int by=(sprite.y>>8)-48+7;
					Sprite o=new Sprite(
							28,
							12,
							bx,by,
							t1
						);
					Game.addObject(o);
					o.owner=sprite;
					o.flags|=(sprite.flags&1);
				}
				else
				if(sprite.attackPhase==4 && sprite.attackStep==0 && sprite.vars[12]==0){
					Game.playSound(45);
					int by=(sprite.y>>8)-38+7;
					int bx=(sprite.x>>8)+((sprite.flags&1)!=0?-15:15);
					int[] t1=new int[7];
					t1[0]=((sprite.flags&1)!=0)?-2304:2304;
					t1[1]=0;t1[2]=0;t1[3]=0;t1[4]=2;t1[5]=0;t1[6]=0;
					Sprite o=new Sprite(
							7,
							12,
							bx,
							by,
							t1
						);
					o.flags|=(sprite.flags&1);
					o.owner=sprite;
					o.play();
				}
				if(sprite.reachedTarget()){
					// The wait of -1 makes subState 0 run the next script opcode at once. The
					// shared cooldown of 5 or 10 frames by world class delays the next shot of any
					// enemy.
					sprite.vars[14]=-1;
					if(Game.worldClass==0){
						Sprite.cooldown=5;
					}
					else{
						Sprite.cooldown=10;
					}
					sprite.subState=0;
					return;
				}
			}
			break;
		case 3:
			{
				sprite.vars[14]-=1;
				sprite.flags&=~ 0x00020000;
				sprite.setAnim(75);
				if(isBlockedAhead(sprite.x,true)){
					sprite.x=sprite.vars[1];
					sprite.y=sprite.vars[2];
					sprite.flags&= ~0x02000000;
				}
				//Check if player is getting too close
				if(Game.abs(Sprite.player.x-sprite.x)<10240){
					if(sprite.canSee(Sprite.player)){
						if(Sprite.player.vars[16]==0 && Sprite.player.anim!=88){
							Sprite.player.setAnimTimed(33,sprite.flags&1,2);
							sprite.subState=4;
							sprite.vars[14]=20;
						}
					}
				}
				if(sprite.vars[14]<=0){
					sprite.subState=4;
					sprite.vars[14]=20;
					return;
				}
				break;
			}
		case 4:
			{
				sprite.clearMotion();
				sprite.vars[13]=20480;
				sprite.vars[14]-=1;
				boolean a1=hasLineOfSight(20480,false,false,true);
				if(a1 && Sprite.player.vars[16]==0){
					a1=true;
				}
				else{
					a1=false;
				}
				boolean a2=hasLineOfSight(sprite.vars[20],false,false,true);
				if(a2 && Sprite.player.vars[16]==0){
					a2=true;
				}
				else{
					a2=false;
				}
				// The sprite holds back while the player is out of reach, during the first 7
				// frames of the 20-frame count, or when the way ahead is blocked. vars[27] is a
				// countdown toward raising (+) or lowering (-) the charge flag; the flag flips
				// when it reaches 1 or -1.
				if((a1==false && a2==false) || sprite.vars[14]>13 || isBlockedAhead(sprite.x+((sprite.flags&0x00000001)==0?4096:-4096),false)){
					//Set proper animation
					if(charge){sprite.setAnim(67);}
					else{sprite.setAnim(66);}
					if(((Sprite.player.flags&0x00020000)!=0)&&(!(Sprite.player.anim==20 && Game.abs(Sprite.player.x-sprite.x)<18944)) && Sprite.player.vars[16]==0 && sprite.canSee(Sprite.player)){
						if(sprite.vars[27]<=0){
							sprite.vars[27]=8;
						}
					}
					else
						if((Sprite.player.vars[16]==0 && (Sprite.player.flags&0x00020000)==0)&&(sprite.vars[27]>=0)){
						sprite.vars[27]=-8;
					}
					// Switch the flag when the countdown ends
					if(sprite.vars[27]==1){sprite.flags|=0x00020000;}
					else
					if(sprite.vars[27]==-1){sprite.flags&=~0x00020000;}
					if(sprite.vars[27]>0){sprite.vars[27]-=1;}
					else if(sprite.vars[27]<0){sprite.vars[27]+=1;}
				}
				else{
					sprite.flags&=~ 0x00020000;
					sprite.setAnim(74);
				}
				if(sprite.vars[14]<=0){
					if(!isBlockedAhead(sprite.x+((sprite.flags&1)==0?4096:-4096),false)){
						if(a1){
							sprite.subState=3;
							sprite.vars[14]=6;
							return;
						}
						else
						if(a2){
							sprite.subState=3;
							sprite.vars[14]=6;
							return;
						}
						else{
							sprite.vars[14]=20;
							return;
						}
					}
					else{
						sprite.vars[14]=20;
					}
				}
				break;
			}
		case 5:
			sprite.setAnim(80);
			if(sprite.attackPhase==7){
				if(sprite.canSee(Sprite.player)){
					if(Game.abs(Sprite.player.x-this.sprite.x)<12288){
						// Only the guard in Sprite.guardA or Sprite.guardB, while not locked, may
						// pull the player to a spot 12288 (three tiles) in front of it. Any other
						// enemy is moved next to the player instead, and only if that spot is
						// clear.
						if(
								(sprite==Sprite.guardA && Sprite.guardALocked==false && Sprite.isClearAt(sprite.x+((sprite.flags&0x00000001)==0?12288:-12288),Sprite.player.y))
								||
								(sprite==Sprite.guardB && Sprite.guardBLocked==false && Sprite.isClearAt(sprite.x+((sprite.flags&0x00000001)==0?12288:-12288),Sprite.player.y))
								){
							// Move player in front of enemy
							Sprite.player.x=sprite.x+((sprite.flags&0x00000001)==0?12288:-12288);
						}
						else
						if(Sprite.isClearAt(Sprite.player.x-((sprite.flags&0x00000001)==0?12288:-12288),sprite.y)){
							// Move enemy next to player
							sprite.x=Sprite.player.x-((sprite.flags&0x00000001)==0?12288:-12288);
						}
						Sprite.player.setAnimTimed(15,sprite.flags&1,3);
					}
				}
			}
			if(!sprite.reachedTarget() && sprite.canSee(Sprite.player)){
				break;
			}
			sprite.vars[14]=-1;
			sprite.subState=0;
			return;
		// Drop above player
		case 7:
			{
				sprite.setAnim(84);
				boolean s=sprite.reachedTarget();
				if(s){
					if(sprite.vars[24]==0){
						if(sprite.canSee(Sprite.player)){
							if(Game.abs(Sprite.player.x-this.sprite.x)<12288){
								sprite.subState=5;
								break;
							}
						}
						else
						{
							sprite.faceTarget(Sprite.player);
						}
						setMode(8);
						sprite.vars[25]=3;
					}
					else
					{
						sprite.subState=0;
						sprite.flags|=0x00020000;
						sprite.vars[14]=-1;
					}
				}
				break;
			}
		case 8:
			{
				sprite.setAnim(89);
				if(sprite.attackPhase==1 && sprite.attackStep==0){
					Game.playSound(44);
					int by=(sprite.y>>8)-38+7;
					int bx=(sprite.x>>8)+((sprite.flags&1)!=0?-20:20);
					Sprite o=new Sprite(
							17,
							-1,
							bx,by,
							new int[]{sprite.y+1792}
						);
					o.flags|=(sprite.flags&1);
					bx=(sprite.x>>8)+((sprite.flags&1)!=0?-15:15);
					o=new Sprite(
							7,
							12,
							bx,by,
							new int[]{((sprite.flags&1)!=0?-2816:2816),0,0,0,4,0,0}
						);
					o.flags|=(sprite.flags&1);
					o.owner=sprite;
					o.play();
					// vars[25] counts the remaining shots. subState 0 resumes when it reaches 0.
					sprite.vars[25]-=1;
				}
				if(sprite.vars[25]==0){
					sprite.subState=0;
					sprite.vars[14]=-1;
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
		if(timer==30){
			if(sprite.anim!=141){
				// Only a hit of exactly 30 at health 90 starts the triple-shot phase. Other hits
				// advance the shared patrolIndex.
				if(sprite.health==(90)){
					if(sprite.vars[22]>=100 && sprite.vars[22]<200){
						Game.runEventCommand(sprite.vars[22],1);
					}
					sprite.setAnim(141);
					sprite.state=7;
					sprite.vars[25]=3;
					sprite.subState=6;
				}
				else{
					sprite.setAnim(141);
					sprite.state=7;
					sprite.subState=5;
					patrolIndex+=1;
					patrolIndex%=patrolSteps.length;
					sprite.vars[25]=2;
				}
				sprite.health-=timer;
			}
		}
	}
	private void stopSoundEffect(){
		if(sprite.vars[22]>0){
			Game.runEventCommand(sprite.vars[22]+100,1);
			sprite.vars[22]=0;
		}
	}
	public final void takeDamage(int dmg,int dir,int type){
		// Already dead
		if(sprite.health<=0 || sprite.state==2){return;}
		// State 3 takes damage only in hit animations 68 and 70.
		if(sprite.state==8 || sprite.state==13 || (sprite.state==3 && (sprite.anim!=68 && sprite.anim!=70))){
			return;
		}
		// Play hit sound
		if(type!=6){
			Game.playSound(12);
		}
		sprite.health-=dmg;
		// Count hits by the player's attacks
		if((sprite.target!=null)&&(sprite.target.owner==Sprite.player)){
			if(sprite.target.typeId!=28){
				Game.hitCount+=1;
			}
			if(sprite.health<=0){
				Sprite.reportDeath();
			}
		}
		if(sprite.vars[12]==1){
			if(type==8){
				sprite.vars[14]=51;
				sprite.vars[31]=0;
				sprite.state=12;
				sprite.setAnim(0);
			}
			else{
				if(sprite.target!=null){
					if(sprite.target.vars[4]==25){
						sprite.vars[31]+=1;
					}
				}
				if(sprite.health<=0){
					sprite.setAnimLocked(77,2,false);
					return;
				}
				//Freeze some enemies when hit multiple times
				if(sprite.vars[31]>=2+Game.difficulty){
					sprite.vars[14]=51;
					sprite.state=12;
					sprite.setAnim(0);
					sprite.vars[31]=0;
				}
				else{
					if(sprite.target!=null && sprite.target.typeId==28){
						if((dir&1)==0){
							sprite.flags|=1;
						}
						else{
							sprite.flags&=(~1);
						}
						sprite.vars[14]=20;
						sprite.setAnimLocked(70,6,false);
					}
					else{
						if(sprite.target!=null){
							if(sprite.target.vars[4]!=25){
								// Draw spark
								{
									int sy=(sprite.target.y>>8)+(Game.random()&1);
									Sprite o=new Sprite(
											8,
											5,
											(sprite.x>>8)+((sprite.flags&0x00000001)!=0?-20:20),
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
							sprite.setAnim(0);
							sprite.setAnimLocked(68,6,false);
						}
					}
				}
			}
			return;
		}
		else{
			if((sprite.target==null || sprite.target.vars[4]!=25) && type!=8){
				if((dir&1)==0){
					sprite.flags|=1;
				}
				else{
					sprite.flags&=(~1);
				}
			}
		}
		//Monster died
		if(sprite.health<=0){
			if(type==5){
				sprite.setAnimLocked(50,2,false);
			}
			else
			if(type==6){
				sprite.setAnimLocked(50,2,false);
			}
			else
			if(type==7){
				sprite.setAnimLocked(59,2,false);
			}
			else
			if(type==4){
				sprite.setAnimLocked(59,2,false);
			}
			else
			if(type==9){
				sprite.setAnimFlag(1,2);
			}
			else
			if(type==8){
				sprite.vars[14]=51;
				sprite.state=12;
				sprite.setAnim(0);
			}
			else
			if(type==0){
				sprite.setAnimLocked(59,2,false);
			}
			else
			if(type==10){
				sprite.vars[14]=51;
				sprite.state=12;
				sprite.setAnim(0);
			}
			else
			{
				sprite.state=2;
			}
			sprite.flags|=0x40000000;
			// Partnered enemies release their owner on death and return before any other handling.
			if((sprite.owner!=null)&&(sprite.owner.typeId==17421||sprite.owner.typeId==17420)){
				sprite.owner.owner=null;
				return;
			}
		}
		else{
			if(type==10){
				sprite.vars[14]=51;
				sprite.state=12;
				sprite.setAnim(0);
				return;
			}
			if(type==8){
				sprite.vars[14]=51;
				sprite.state=12;
				sprite.setAnim(0);
				return;
			}
			if(sprite.state==0){
				return;
			}
			if((sprite.flags&0x00020000)==0){
				sprite.setAnim(16);
			}
			else{
				sprite.setAnim(9);
			}
			if(sprite.state!=7){
				sprite.state=6;
				sprite.vars[14]=1;
			}
			else{
				if(sprite.vars[12]==1){
					sprite.subState=4;
					sprite.vars[14]=20;
				}
				else{
					sprite.subState=0;
					sprite.vars[14]=1;
				}
			}

		}
	}
	// Classifies how the enemy reacts to the player: 0 none, 1 push player, 2 move enemy, 3 release both
	private int getThreatLevel(){
		// Level 0 for a player who is dead, in listed special animations or states, or an enemy
		// that is dead or falling.
		if(Sprite.player.vars[16]==1){return 0;}
		if(Sprite.player.state==2){return 0;}
		int t=Sprite.player.anim;
		if(
				t==57 || t==50 || t==54 || t==59 || t==60 ||
				(Sprite.player.state==12) || (Sprite.player.state==11)
				|| t==43 || t==45 || t==47 || t==119
				|| t==44 || t==29 || t==30
				){
				return 0;
			}
		if(sprite.state==2 || sprite.state==13 || sprite.state==4){
			return 0;
		}
		if(Sprite.player.anim==101){return 1;}
		// While the screen is locked near its edges, the enemy always yields (level 2) instead of
		// pushing, unless it is mid-animation in state 8.
		if((Sprite.freeze==false && Game.blockInput==false) || (
				(Sprite.player.x>=(8192-Sprite.camera.x)) && (
						Sprite.player.x<=(45056-8192)-(Sprite.camera.x))
		) || (sprite.state==8 && !sprite.reachedTarget())){
			if(sprite.state==3 && sprite.health<=0){
				return 0;
			}
			if(sprite.state==8){
				if(sprite.reachedTarget()==false){
					return 0;
				}
			}
			if(sprite.state==7 && sprite.subState==7){
				if(Sprite.player.anim==20){
					return 3;
				}
				else{
					return 2;
				}
			}
			if(Sprite.player.anim!=111 && Sprite.player.anim!=112 && Sprite.player.anim!=113 && Sprite.player.anim!=114 && Sprite.player.anim!=115
					&& Sprite.player.anim!=26 && Sprite.player.anim!=40 && Sprite.player.anim!=116 && Sprite.player.anim!=117 && Sprite.player.anim!=118 && Sprite.player.anim!=27){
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
		int lim=1;
		int anim=Sprite.player.anim;
		sprite.flags|=0x00008000;
		if(Sprite.player.state==2){
			lim=0;
		}
		else
		if(anim==50 || anim==29 || anim==30){
			lim=0;
		}
		if(lim!=0){
			sprite.updateAnim();
			//Check close attack
			boolean closeAttack=((Game.abs(Sprite.player.y-sprite.y)<10240) && Game.abs(sprite.x-Sprite.player.x)<8192);
			if(closeAttack){
				if(lim==1){
					//Push player away
					int tx=Sprite.player.x;
					int dx=8192;
					if(Sprite.player.x<sprite.x){dx=-8192;}
					Sprite.player.x=(sprite.x+dx);
					// If pushed over a pit the player falls
					int ptx=(Sprite.player.x+2048)>>12;
					int pty=Sprite.player.y>>12;
					if(Sprite.player.vars[17]==0 && (
							!Sprite.isSolid(Sprite.cellAt(ptx-1,pty+1)) || !Sprite.isSolid(Sprite.cellAt(ptx,pty+1))
							)){
						// For the boss a push over a pit moves the player half a push further,
						// 4096, so the player clears the edge.
						Sprite.player.x+=(dx>>1);
						int hdiff=(Sprite.player.y-Sprite.player.vars[3])>>12;
						if(hdiff>9){
							Sprite.player.health=0;
							Screen.flashColor|=0xffff0000;
							Sprite.player.setAnim(22);
							Sprite.player.state=2;
						}
						else{
							Sprite.player.setAnimFlag(29,1);
						}
					}
					boolean s=false;
					s=Sprite.player.tryMove(true);
					// Return to previous position
					if(!s){
						Sprite.player.x=tx;
					}
				}
			}
		}
		if(Game.phase==1){
			if(sprite.state==2){sprite.setAnim(22);}else{sprite.setAnim(0);}
			return;
		}
		if(sprite.health<=0 && sprite.state!=2 && sprite.reachedTarget()){
			sprite.state=2;
		}
		// While active, the boss locks input and pins the camera so the boss sits one tile inside
		// the edge it faces.
		if(sprite.state!=1){
			if((sprite.flags&1)==0){
				Game.cameraOffX=(sprite.x-4096);
			}
			else{
				Game.cameraOffX=(sprite.x+4096)-45056;
			}
			Game.blockInput=true;
			Game.cameraOffY=(0-Sprite.camera.y);
			//Grab if player is next to the boss
			if(
					(Game.abs(sprite.x-Sprite.player.x)<=12288)&&(sprite.state==5)
					){
					sprite.setAnim(0);
					sprite.state=9;
					sprite.vars[25]=10;
			}
		}
		switch(sprite.state){
		case 1:
			if(hasLineOfSight(45056,false,false,false)){
				// patrolSteps alternates the boss throw between subState 0 (low) and 1 (high).
				// patrolIndex is shared by all instances and wraps at the table length.
				int off=patrolSteps[patrolIndex];
				sprite.state=5;
				sprite.subState=off;
				patrolIndex+=1;
				patrolIndex%=patrolSteps.length;
				sprite.vars[25]=2;
				Sprite.player.vars[23]=100;
				Sprite.player.vars[25]=1;
				boolean b1=Sprite.player.attachTo(false);
				if(b1){
					return;
				}
			}
			break;
		case 2:
			sprite.setAnim(133);
			if(sprite.reachedTarget()){
				Sprite.clearGuard();
				Game.blockInput=false;
				Sprite.player.vars[25]=0;
				// Remove boss
				{
					Game.markObjectRemoved(sprite);
					//Run post-fight script
					if(sprite.vars[28]>=0){
						Game.runEventCommand(251,sprite.vars[21]);
					}
				}
			}
			break;
		case 5:
			if(sprite.vars[14]>0){sprite.vars[14]-=1;return;}
			if(sprite.subState==1){sprite.setAnim(14);}else{sprite.setAnim(8);}
			// Throw projectile
			if(sprite.attackPhase==1 && sprite.attackStep==0){
				{
					int by;
					if(sprite.subState==1){
						by=(sprite.y>>8)-36+7;
					}
					else{
						by=(sprite.y>>8)-25+7;
					}
					int bx=(sprite.x>>8)+((sprite.flags&1)!=0?-15:15);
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

						Sprite o=new Sprite(
								7,
								12,
								bx,by,
								t1
							);
						o.flags|=(sprite.flags&1);
						o.owner=sprite;
						o.play();
					if(sprite.vars[22]>=100 && sprite.vars[22]<200){
						Game.runEventCommand(sprite.vars[22],0);
					}
					sprite.vars[25]-=1;
					sprite.attackPhase=0;
					sprite.attackStep=0;
				}

			}
			if(sprite.vars[25]==0){
				int off=patrolSteps[patrolIndex];
				sprite.subState=off;
				patrolIndex+=1;
				patrolIndex%=patrolSteps.length;
				sprite.vars[25]=2;
				sprite.vars[14]=5;
				sprite.attackPhase=0;
				sprite.attackStep=0;
				return;
			}
			break;
		case 6:
			sprite.setAnim(94);
			if(sprite.attackPhase==3 && sprite.attackStep==0){
				int bx=(sprite.x>>8)+((sprite.flags&1)!=0?-32:32);
				int by=(sprite.y>>8)-48+7;
				int speed1=0;
				int speed2=0;
				// Each of the three volleys throws two projectiles at different speeds, with
				// vars[25] counting down 3, 2, 1. The same t1 array is reused for the second
				// projectile after its speed is changed.
				if(sprite.vars[25]==3){speed1=2304;speed2=384;}
				else if(sprite.vars[25]==2){speed1=2304;speed2=1280;}
				else if(sprite.vars[25]==1){speed1=1280;speed2=384;}
				// Throw 2 projectiles at different speeds
				int[] t1=new int[4];
				t1[0]=((sprite.flags&1)!=0)?-speed1:speed1;
				t1[1]=-1536;t1[2]=0;t1[3]=512;
				Sprite o=new Sprite(
						28,
						12,
						bx,by,
						t1
					);
				Game.addObject(o);
				o.owner=sprite;
				o.flags|=(sprite.flags&1);
				{
					t1[0]=((sprite.flags&1)!=0)?-speed2:speed2;
					o=new Sprite(
							28,
							12,
							bx,by,
							t1
						);
					Game.addObject(o);
					o.owner=sprite;
					o.flags|=(sprite.flags&1);
				}
				sprite.vars[25]-=1;
				if(sprite.vars[25]==0){
					sprite.state=5;
					patrolIndex+=1;
					patrolIndex%=patrolSteps.length;
					sprite.vars[25]=2;
					return;
				}
			}
			break;
		case 7:
			if(sprite.reachedTarget()){
				if(sprite.health<=0){
					sprite.state=2;
					sprite.setAnim(133);
					return;
				}
				sprite.state=sprite.subState;
				sprite.subState=0;
				return;
			}
			break;
		case 9:
			sprite.vars[25]-=1;
			if(Game.abs(sprite.x-Sprite.player.x)>12288){
				sprite.state=5;
				patrolIndex+=1;
				patrolIndex%=patrolSteps.length;
				sprite.vars[25]=2;
				return;
			}
			if(sprite.vars[25]==0 && sprite.anim!=140){
				if(Game.abs(sprite.x-Sprite.player.x)<=12288){
					Sprite.player.setAnimTimed(20,sprite.flags&1,12);
					sprite.setAnim(140);
					patrolIndex+=1;
					patrolIndex%=patrolSteps.length;
					sprite.vars[25]=2;
					return;
				}
			}
			break;
		default:
			break;
		}
	}

}
