public final class Actor {
    public int     type, flags, animId, posX, frame, posY, timer, cooldown,
                   height, boundsTop, state, subState, phase;
    public boolean dead = false;
    public int[]   params, bounds;
    public Actor   target, target2, linkedActor;
    public Actor[] linkedActors;

    public static Actor   player;
    public static boolean enabled = false, blocked;

    private void updateCollisions() {
        if ( player.posX > posX - 12288 && player.posX <= posX + 12288
                && player.posY <= posY && player.posY > posY - 5120 && player.state != 0 ) {
            player.params[7] = 1;
        }
        if ( player.posX > posX - 5120 && player.posX <= posX + 5120
                && player.posY > posY - 5120
                && (player.posY <= posY && player.state != 0 || player.posY <= posY + 12288 && player.state == 10) ) {
            player.params[9] = 1;
            player.params[8] = height;
        }

        // Cross-actor collision
        for ( int i = 0; i < GameWorld.enemyCount; i++ ) {
            Actor d = GameWorld.enemies[i];
            // Body overlap: if d is above and close horizontally
            if ( d.posX > posX - 7680 && d.posX <= posX + 7680 && d.posY > posY - 5120 && d.posY <= posY && d.state != 0 ) {
                d.params[9] = 1;
            }
            // Box overlap check against the actor's body
            else if ( params[2] > 0
                    && boxesOverlap( posX - 2048, posX + 2048, posY - 8192, posY - 4096,
                                     d.posX - 2048, d.posX + 2048, d.posY - 12288, d.posY )
                    && d.cooldown > 0 && d.state != 2 && d.state != 3 && d.timer <= 0 ) {
                d.handleEvent( 999, (d.posX < posX ? 0 : 1), 0 );
            }
        }

        // Terrain collision sensors
        int col = (posX >> 12) - 2;
        int bumpFlags = 0;
        for ( int i = 0; i < 5; i++ ) {
            int cellVal = cellAt( col, (posY - 2048 - (i * 2048)) >> 12 );
            if ( isBlockingKind( cellVal ) ) { bumpFlags |= 1 << i; }
        }
        // Bit i is set when sensor i, 2048*(i+1) above posY, is blocking. Patterns not listed
        // leave the current animation unchanged. For example, 24 means only sensors 3 and 4 are
        // blocked.
        switch ( bumpFlags ) {
            case 0:  setAnimation( 0 ); break;
            case 1:  setAnimation( 0 ); break;
            case 3:  setAnimation( 0 ); break;
            case 16: setAnimation( 1 ); break;
            case 24: setAnimation( 2 ); break;
            case 28: setAnimation( 3 ); break;
            case 30: setAnimation( 4 ); break;
            case 31: setAnimation( 5 ); break;
        }

        posY += params[2];
        // ((1 << 30) ^ 0xFFFFFFFF) equals ~(1 << 30), so only bit 30 is cleared. params[0] and
        // params[1] bound posY, and hitting either bound also zeroes the velocity in params[2].
        if ( posY < params[0] ) { posY = params[0]; params[2] = 0; flags &= ( ((1 << 30) ^ 0xFFFFFFFF)); }
        else if ( posY > params[1] ) { posY = params[1]; params[2] = 0; flags &= ( ((1 << 30) ^ 0xFFFFFFFF)); }

        // params[8] == height ties the carried player to this actor, because other actors with a
        // different height may also set params[9]. This method only ever sets player.params[9] to
        // 1 and never clears it.
        if ( player.params[9] == 1 && player.params[8] == height ) {
            if ( player.state == 4 ) {
                // The player sits 4352 above this actor. For example, posY 40960 puts the player
                // at 36608.
                player.posY = posY - 4352;
                player.updateRecovery2();
            } else if ( player.state == 10 ) {
                player.state = 1;
            }
            if ( params[2] != 0 ) {
                if ( (player.flags & 0x20000) == 0 ) {
                    player.setPhase( 0, 1 );
                } else {
                    player.setPhase( 5, 1 );
                }
                player.posX = posX;
                player.posY = posY - 4352;
            } else if ( player.state != 0 ) {
                player.posY = posY - 4352;
            } else if ( player.animId == 0 || player.animId == 5 ) {
                player.state = 1;
            }
        }
    }

    private void markOverlapping( Actor d ) {
        if ( d == null ) { return; }
        int w = 6144;
        pushAside( d, w );
        if ( d.isBehind( this ) ) {
            int yDist = GameWorld.abs( posY - (d.posY + 4096) );
            int xDist = GameWorld.abs( posX - d.posX );
            if ( yDist >= 12800 || xDist > w ) return;
            // The player in animation 40 is never marked as overlapping.
            if ( d == player && d.animId == 40 ) {
                d.params[10] = 0;
            } else {
                d.params[10] = 1;
            }
        }
    }

    private void updateOverlaps() {
        markOverlapping( player );
        for ( int i = 0; i < GameWorld.enemyCount; i++ ) {
            if ( GameWorld.enemies[i].canAfford( 1 ) ) {
                markOverlapping( GameWorld.enemies[i] );
            }
        }
        for ( int i = 0; i < GameWorld.objectCount; i++ ) {
            Actor p = GameWorld.objects[i];
            // Type 14 objects are only pushed aside, never marked.
            if ( p.type == 14 && p.canAfford( 1 ) ) {
                pushAside( p, 6144 );
            }
        }
    }

    private void updateState() {
        // The empty branch is deliberate: params[5] advances every call once it is 0 or more, but
        // leaves -1 only while state is 1, the player is not targeting this actor and is within
        // 20480 on both axes. Values below -1 are never changed here.
        if ( (state != 1 || player.target == this || GameWorld.abs( posX - player.posX ) >= 20480
                || GameWorld.abs( posY - player.posY ) >= 20480 || params[5] != -1) && params[5] < 0 ) {
        } else {
            params[5]++;
        }

        if ( params[5] > 8 ) { params[5] = 8; }

        if ( state == 1 ) {
            if ( params[0] == 0 ) {
                setAnimation( 16 );
            } else {
                for ( int i = 0; i < GameWorld.objectCount; i++ ) {
                    Actor d = GameWorld.objects[i];
                    // Every object with a matching height is checked, so when several match, the
                    // last one decides the animation.
                    if ( d.height == params[1] ) {
                        if ( d.posY == d.params[0] ) {
                            setAnimation( 6 );
                        } else {
                            setAnimation( 7 );
                        }
                    }
                }
            }
        } else if ( state == 2 ) {
            if ( params[0] == 0 ) {
                setAnimation( 17 );
            } else {
                for ( int i = 0; i < GameWorld.objectCount; i++ ) {
                    Actor d = GameWorld.objects[i];
                    if ( d.height == params[1] ) {
                        if ( d.params[2] > 0 ) {
                            setAnimation( 9 );
                        } else if ( d.params[2] < 0 ) {
                            setAnimation( 8 );
                        } else if ( d.posY == d.params[0] ) {
                            state = 1;
                            setAnimation( 6 );
                        } else {
                            state = 1;
                            setAnimation( 7 );
                        }
                    }
                }
            }
        } else if ( state == 0 && isAnimationDone() ) {
            state = 2;
            // An id above 100 is fired directly. Values 0..99 go through event 251, and only when
            // params[4] > 0. Exactly 100 fires nothing.
            if ( params[2] > 100 ) {
                GameWorld.triggerEvent( params[2], 0 );
            } else if ( params[2] < 100 && params[2] >= 0 && params[4] > 0 ) {
                GameWorld.triggerEvent( 251, params[2] );
            }
            if ( params[0] == 0 ) {
                GameWorld.triggerEvent( params[1], 1 );
            } else {
                GameWorld.triggerEvent( params[1], params[0] );
            }
        }

        if ( timer <= 0 && GameWorld.scriptState < -1 && params[8] == 1 ) {
            GameWorld.advanceScript();
            params[8] = 0;
        }
    }

    private boolean pushAside( Actor d, int w ) {
        if ( d == null ) { return false; }
        d.computeBounds();
        if ( type == 524313 && d.type == 9699338 && (d.animId == 40 || d.animId == 101) ) {
            return false;
        }
        // The X range is narrowed by 256 on each side, and d is tested as a vertical line at
        // d.posX. This actor's bounds are read as they are; only d's are recomputed.
        if ( !boxesOverlap( posX - w + 256, posX + w - 256, bounds[1], bounds[3],
                             d.posX, d.posX, d.bounds[1], d.bounds[3] ) ) {
            return false;
        }
        if ( type == 524310 && d.type == 9699338 && (enabled || d.state == 9 || d.state == 4) ) {
            handleEvent( 999, flags ^ 1, 0 );
            return false;
        }
        // d is pushed to exactly w away on the side it already occupies. An equal posX pushes it
        // right.
        if ( d.posX < posX ) {
            d.posX = posX - w;
        } else {
            d.posX = posX + w;
        }
        if ( d.type == 9764875 ) {
            d.flags &= ( ((1 << 25) ^ 0xFFFFFFFF)); // & ~(1<<25)
        } else if ( d.type == 9699338 && !d.checkLedge( false ) ) {
            if ( d.state == 9 ) {
                d.state = 1;
                d.setAnimation( 0 );
            } else if ( d.animId != 43 && d.animId != 45 && d.animId != 116 && d.animId != 117
                    && d.animId != 118 && d.animId != 111 && d.animId != 112 && d.animId != 113
                    && d.animId != 26 && d.animId != 27 ) {
                d.flags &= ( ((1 << 25) ^ 0xFFFFFFFF)); // & ~(1<<25)
            }
        }
        return true;
    }

    private boolean hasGapAhead() {
        int col = (posX + 2048) >> 12;
        // posX + 2048 rounds to the nearest 4096-unit cell. Bit 0 clear looks one column right,
        // bit 0 set looks two columns left. For example, posX 20480 gives col 5 and checks column
        // 6 or 3.
        int facingCol = col + ( (flags & 1) == 0 ? 1 : -2 );
        int row = posY >> 12;
        int floorBits = 0;
        for ( int i = 0; i < 3; i++ ) {
            if ( isPassableKind( cellAt( facingCol, row - i ) ) ) {
                floorBits |= 1 << i;
            }
        }
        boolean groundBelow = isBlockingKind( cellAt( facingCol, row + 1 ) );
        // Returns true if any of the three cells at rows row..row-2 in that column is passable, or
        // if no blocking cell lies below it.
        return floorBits != 0 || !groundBelow;
    }

    private void updateFall() {
        if ( params[9] == 1 ) { return; }
        if ( state == 8 ) { return; }
        if ( state == 4 ) { return; }

        if ( !canStandAt( true ) ) {
            // params[1] and params[2] hold the fallback position that is restored when the current
            // spot cannot be stood on.
            posX = params[1];
            posY = params[2];
            flags |= (1 << 30);
            int col = (posX + 2048) >> 12;
            int row = posY >> 12;
            // A fall starts if either of the two cells under the feet is non-blocking.
            if ( !isBlockingKind( cellAt( col, row + 1 ) ) || !isBlockingKind( cellAt( col - 1, row + 1 ) ) ) {
                state = 4;
                setAnimation( 29 );
            }
        }
    }

    private boolean slideOffEdge() {
        if ( enabled ) { return false; }
        if ( params[9] == 1 ) { return false; }
        int col = (posX + 2048) >> 12;
        int row = posY >> 12;
        boolean groundRight = isBlockingKind( cellAt( col, row + 1 ) );
        boolean groundLeft  = isBlockingKind( cellAt( col - 1, row + 1 ) );
        int fallSpeed;
        // Each airborne call adds the old speed plus 256 to posY, then raises params[4] by 512 up
        // to 3072. Starting from 0, the steps are 256, 768, 1280, and so on. On solid ground
        // params[4] is left as it was.
        if ( groundRight & !groundLeft ) {
            posX -= 4096;
            fallSpeed = params[4];
            posY += fallSpeed + 256;
            fallSpeed += 512;
            if ( fallSpeed > 3072 ) { fallSpeed = 3072; }
            params[4] = fallSpeed;
            flags |= (1 << 30);
            return true;
        } else if ( !groundRight & groundLeft ) {
            posX += 4096;
            fallSpeed = params[4];
            posY += fallSpeed + 256;
            fallSpeed += 512;
            if ( fallSpeed > 3072 ) { fallSpeed = 3072; }
            params[4] = fallSpeed;
            flags |= (1 << 30);
            return true;
        } else if ( !groundRight & !groundLeft ) {
            // With no ground on either side, the actor drops an extra full cell on top of the fall
            // step.
            posY += 4096;
            fallSpeed = params[4];
            posY += fallSpeed + 256;
            fallSpeed += 512;
            if ( fallSpeed > 3072 ) { fallSpeed = 3072; }
            params[4] = fallSpeed;
            flags |= (1 << 30);
            return true;
        }
        return false;
    }

    private void removeFromLevel( boolean b ) {
        // Passing false only drops the target links, leaving the actor in the level and the kill
        // count unchanged.
        if ( b ) {
            GameWorld.removeActor( this );
            GameWorld.killCount++;
        }
        if ( player.target == this ) { player.target = null; }
        if ( target != null ) { target.target = null; }
    }

    private void updateAction() {
        // 0x2018000 sets bits 15, 16 and 25.
        flags |= 0x2018000;
        if ( target != null && (target.type == 8912909 || target.type == 8912908) && state != 2
                && (GameWorld.alertState == 1 || GameWorld.alertState == 2) && canAfford( 4 ) ) {
            GameWorld.alertState += 2;
        }
        if ( animId == 0 || animId == 15 ) { snapToGround(); }
        // The row three cells above posY is compared with the map height. An actor that falls past
        // the map bottom is removed and counted as a kill.
        int row = (posY >> 12) - 3;
        if ( row - 0 >= GameWorld.mapHeight ) {
            removeFromLevel( true );
            return;
        }
        if ( animId == 16 || animId == 122 ) {
            if ( !isAnimationDone() ) { return; }
        }

        int t = threatLevel();
        if ( t != 0 ) {
            computeBounds();
            boolean nearPlayer = GameWorld.abs( player.posY - posY ) < 10240
                    && GameWorld.abs( posX - player.posX ) < 8192;
            if ( nearPlayer ) {
                if ( player.animId == 20 && params[12] == 1 && (flags & 0x20000) == 0 ) {
                    GameWorld.adjustHealth( -2 );
                    player.setPhase( 50, 1 );
                    applyPhase( 50, 2, true );
                    return;
                } else if ( t == 1 ) {
                    int offset = 8192;
                    int savePX = player.posX;
                    if ( player.posX < posX ) { offset = -offset; }
                    player.posX = posX + offset;
                    int col = (player.posX + 2048) >> 12;
                    int row2 = player.posY >> 12;
                    if ( player.params[9] == 0
                            && (!isBlockingKind( cellAt( col - 1, row2 + 1 ) )
                                || !isBlockingKind( cellAt( col, row2 + 1 ) )) ) {
                        player.posX += offset >> 1;
                        player.setPhase( 29, 1 );
                    }
                    if ( !player.canStandAt( true ) ) { player.posX = savePX; }
                } else if ( t == 2 ) {
                    int offset = 8192;
                    int savePX = posX;
                    if ( player.posX > posX ) { offset = -offset; }
                    posX = player.posX + offset;
                    if ( !canStandAt( true ) ) { posX = savePX; }
                }
            }
        }

        if ( state == 5 || state == 6 || state == 7 ) {
            for ( int i = 0; i < GameWorld.objectCount; i++ ) {
                Actor t3 = GameWorld.objects[i];
                if ( t3.type == 14 && t3.state != 3 && isBehind( t3 )
                        && GameWorld.abs( posX - t3.posX ) < 12288 && posY > t3.posY
                        && t3.posY > posY - 12288 ) {
                    t3.state = 6;
                    if ( posX < t3.posX ) {
                        t3.flags &= ~1;
                        flags &= ~1;
                    } else {
                        t3.flags |= 1;
                        flags |= 1;
                    }
                    t3.params[5] = 512;
                    t3.params[4] = 4096;
                    t3.timer = 2;
                    setAnimation( 122 );
                    return;
                }
            }
        }

        // params[28] turns a defeated actor into a silent removal through case 12.
        if ( state == 2 && params[28] == 1 ) { state = 12; }
        switch ( state ) {
            case 2: {
                slideOffEdge();
                // params[29] marks that the entry block has run. params[14] then counts 15 calls
                // before removal and the optional spark.
                if ( params[29] == 0 ) {
                    phase = 1;
                    snapToGround();
                    if ( player.target == this ) { player.target = null; }
                    setAnimation( 22 );
                    if ( params[22] > 0 ) {
                        GameWorld.triggerEvent( params[22] + 100, 1 );
                        params[22] = 0;
                    }
                    params[29]        = 1;
                    params[14] = 15;
                }
                params[14]--;
                if ( params[14] <= 0 ) {
                    removeFromLevel( true );
                    if ( params[30] != 0 ) {
                        int[] sparkParams = { scaleByMode( params[30] ), 0, 0 };
                        // Coordinates are passed divided by 256, with the spark placed 7 units
                        // lower.
                        new Actor( 524304, 15, posX >> 8, (posY >> 8) + 7, sparkParams );
                    }
                }
                return;
            }
            case 4: {
                flags |= (1 << 30);
                if ( animId == 56 || animId == 87 ) {
                    setAnimation( 87 );
                } else if ( animId == 22 ) {
                    setAnimation( 22 );
                } else {
                    setAnimation( 29 );
                }
                // While sliding or falling, the actor waits; landing handling runs only once it is
                // grounded.
                if ( slideOffEdge() ) { return; }

                phase = 1;
                snapToGround();
                if ( timer <= 0 ) { bumpNeighbor(); }
                if ( animId == 56 || animId == 87 ) {
                    setPhase( 88, 2 );
                } else {
                    setPhase( 22, 2 );
                }
                params[29] = 0;
                return;
            }
            case 8: {
                if ( isAnimationDone() ) {
                    setAnimation( 0 );
                    state = 5;
                    subState = 4;
                }
                return;
            }
            case 3: {
                boolean falling = slideOffEdge();
                if ( params[18] == 1 ) { bumpNeighbor(); }
                for ( int i = 0; i < GameWorld.propCount; i++ ) {
                    Actor d = GameWorld.props[i];
                    if ( d.canAfford( 4 )
                            && boxesOverlap( posX - 2048, posX + 2048, posY - 8192, posY,
                                             d.posX - 2048, d.posX + 2048, d.posY - 8192, d.posY ) ) {
                        d.handleEvent( 5, flags ^ 1, 7 );
                    }
                }
                if ( isAnimationDone() ) {
                    if ( falling ) {
                        setAnimation( 29 );
                        state = 4;
                    } else {
                        // Resuming state 2 clears params[29] so that the defeat entry block runs
                        // again.
                        state = subState;
                        if ( state == 2 ) {
                            params[29] = 0;
                            cooldown = 0;
                        }
                    }
                }
                return;
            }
            case 5: { patrol(); return; }
            case 6: { updateFollow(); return; }
            case 7: { updateState2(); return; }
            case 9: {
                linkTo( target2 );
                // target2 must be non-null here.
                if ( target2.params[8] == 1 ) {
                    state = 7;
                    subState = 4;
                    params[14] = 20;
                }
                return;
            }
            case 11: {
                if ( params[12] == 1 ) {
                    setAnimation( 111 );
                } else {
                    setAnimation( 110 );
                }
                params[14]--;
                if ( params[14] <= 0 ) {
                    state  = 7;
                    if ( params[12] == 1 ) {
                        subState = 4;
                        // Difficulty 2 removes the 20-call delay before acting.
                        if ( GameWorld.difficulty == 2 ) {
                            params[14] = 0;
                        } else {
                            params[14] = 20;
                        }
                    } else {
                        subState = 0;
                        params[14] = 1;
                    }
                }
                return;
            }
            case 12: {
                if ( params[22] > 0 ) {
                    GameWorld.triggerEvent( params[22] + 100, 1 );
                    params[22] = 0;
                }
                removeFromLevel( false );
                setAnimation( 22 );
                return;
            }
        }
    }

    private void bumpNeighbor() {
        for ( int i = 0; i < GameWorld.enemyCount; i++ ) {
            Actor d = GameWorld.enemies[i];
            if ( d == this ) { continue; }
            if ( !boxesOverlap( posX - 2048, posX + 2048, posY - 8192, posY,
                                d.posX - 2048, d.posX + 2048, d.posY - 12288, d.posY ) ) { continue; }
            // Only the first overlapping, vulnerable enemy is hit per call. For this type,
            // clearing params[18] also stops the repeat bump in case 3.
            if ( d.cooldown > 0 && d.state != 2 && d.state != 3 && d.timer <= 0 ) {
                d.handleEvent( 999, ((d.posX < posX ? 0 : 1)), 0 );
                if ( type == 9764875 ) {
                    params[18] = 0;
                    return;
                }
                return;
            }
        }
    }

    private boolean isNear( Actor d, int maxDist, boolean idleActive, boolean bothDirs ) {
        if ( GameWorld.abs( posX - d.posX ) > maxDist ) { return false; }
        if ( GameWorld.abs( posY - d.posY ) > 20480 ) { return false; }
        if ( bothDirs && GameWorld.abs( posY - d.posY ) > 4096 ) { return false; }
        // The target must lie within a 45-degree cone: vertical distance no greater than
        // horizontal distance.
        if ( GameWorld.abs( posY - d.posY ) > GameWorld.abs( posX - d.posX ) ) { return false; }
        if ( !idleActive ) {
            // Unless idleActive is set, d must be on the side this actor faces. Bit 0 clear
            // requires d at or right of posX.
            if ( (flags & 1) == 0 ) {
                if ( d.posX < posX ) { return false; }
            } else {
                if ( d.posX > posX ) { return false; }
            }
        }
        return true;
    }

    private boolean canMoveTo( int maxDist, boolean idleActive, boolean requireDirect, boolean bothDirs ) {
        // hasClearLine may set params[24] again during this call.
        if ( !idleActive ) { params[24] = 0; }
        if ( isNear( GameWorld.playerActor, maxDist, idleActive, bothDirs )
                && hasClearLine( requireDirect ) ) {
            return true;
        }
        return false;
    }

    private boolean hasClearLine( boolean b ) {
        int col1 = posX >> 12;
        int col2 = player.posX >> 12;
        int row1 = posY >> 12;
        int row2 = player.posY >> 12;
        int colFrom = col1, colTo = col2;
        int rowFrom = row1, rowTo = row2;

        if ( col1 > col2 ) { colFrom = col2; colTo = col1; }
        if ( row1 > row2 ) { rowFrom = row2; rowTo = row1; }

        for ( int c = colFrom; c <= colTo; c++ ) {
            for ( int r = rowFrom; r <= rowTo; r++ ) {
                if ( isPassableKind( cellAt( c, r ) ) ) { return false; }
            }
        }

        if ( (player.flags & 0x20000) != 0 ) {
            for ( int i = 0; i < GameWorld.coverCount; i++ ) {
                Actor d = GameWorld.covers[i];
                if ( !d.canAfford( 1 ) ) { continue; }
                // Subtraction binds before the shift, so each factor is a distance divided by 256.
                // A negative product means d lies strictly between this actor and the player in X.
                // A cover within 256 of either end yields 0 and is not counted.
                if ( (d.posX - posX >> 8) * (d.posX - player.posX >> 8) < 0
                        && GameWorld.abs( d.posY - posY ) < 12800 ) {
                    // With b set, a cover only marks params[24] and the line still counts as
                    // clear. Without b, the cover blocks the line.
                    if ( b ) {
                        params[24] = 1;
                    } else {
                        return false;
                    }
                }
            }
        }

        for ( int i = 0; i < GameWorld.barrierCount; i++ ) {
            Actor d = GameWorld.barriers[i];
            if ( d.state != 0 ) { continue; }
            if ( (d.posX - posX >> 8) * (d.posX - player.posX >> 8) < 0
                    && GameWorld.abs( d.posY - posY ) < 12800 ) {
                return false;
            }
        }
        return true;
    }

    private boolean tryChase() {
        if ( !canMoveTo( params[13], false, false, false ) ) { return false; }
        // The visible window starts at -camera.posX and is 45056 wide, minus a margin of
        // params[26] on each side. For example, camera.posX -8192 with margin 4096 allows
        // 12288..49152.
        if ( posX < -GameWorld.camera.posX + params[26]
                || posX > -GameWorld.camera.posX + 45056 - params[26] ) { return false; }
        if ( player.params[16] != 0 ) { return false; }

        if ( target != null && target.type == 8912908 && timer > 0 ) {
            state = 7;
            subState = 0;
            params[14] = 1;
        } else {
            state = 6;
            if ( params[12] == 2 ) {
                params[14] = 1;
            } else if ( params[12] == 3 ) {
                params[14] = 0;
            } else {
                params[14] = 3;
            }
        }
        return true;
    }

    private void patrol() {
        if ( height != -2 ) {
            // 0x3fffffff clears bits 30 and 31.
            flags &= 0x3fffffff;
        }
        params[13] = params[20];
        if ( tryChase() ) return;

        switch ( subState ) {
            case 0:
                setAnimation( 0 );
                flags &= ~1;
                // A negative wait, such as the -1 set in case 4, holds the actor in place
                // indefinitely.
                if ( params[14] < 0 ) { return; }
                params[14]--;
                if ( params[14] > 0 ) { return; }
                flags |= (1 << 0);
                subState = 3;
                setAnimation( 3 );
                return;
            case 1:
                setAnimation( 0 );
                flags |= (1 << 0);
                if ( params[14] < 0 ) { return; }
                params[14]--;
                if ( params[14] > 0 ) { return; }
                flags &= ~1;
                subState = 2;
                setAnimation( 3 );
                return;
            case 2:
                if ( animId == 3 && !isAnimationDone() ) { return; }
                // Walking with bit 0 clear ends at the right limit params[6], then waits
                // params[8]. Case 3 mirrors this with params[5] and params[7].
                if ( posX >= params[6] ) {
                    subState = 0;
                    params[14] = params[8];
                    return;
                }
                flags &= ~1;
                setAnimation( 2 );
                return;
            case 3:
                if ( animId == 3 && !isAnimationDone() ) { return; }
                if ( posX <= params[5] ) {
                    subState = 1;
                    params[14] = params[7];
                    return;
                }
                flags |= (1 << 0);
                setAnimation( 2 );
                return;
            case 4:
                setAnimation( 0 );
                // If posY no longer matches params[15], both patrol limits collapse to the current
                // posX with endless waits, so the actor stands still.
                if ( params[15] != posY ) {
                    params[5] = posX;
                    params[6] = posX;
                    params[7] = -1;
                    params[8] = -1;
                }
                if ( (flags & 1) == 0 ) {
                    if ( posX < params[6] ) {
                        subState = 2;
                        return;
                    }
                    subState = 0;
                    params[14] = params[8];
                } else {
                    if ( posX > params[5] ) {
                        subState = 3;
                        return;
                    }
                    subState = 1;
                    params[14] = params[7];
                }
                return;
        }
    }

    private void updateFollow() {
        params[13] = params[20];
        // && binds first, so animations 16 and 9 are allowed to finish before following resumes.
        if ( animId != 16 && animId != 9 || isAnimationDone() ) {
            if ( params[12] == 1 ) {
                setAnimation( 66 );
            } else {
                setAnimation( 0 );
            }
            linkTo( player );
            params[14]--;
            if ( params[14] > 0 ) { return; }

            if ( canMoveTo( params[13], false, true, false ) ) {
                if ( posX < -GameWorld.camera.posX + params[26]
                        || posX > -GameWorld.camera.posX + 45056 - params[26] ) {
                    if ( params[12] == 1 ) {
                        state = 7;
                        subState = 4;
                        params[14] = 20;
                    } else {
                        state = 5;
                        subState = 4;
                    }
                    return;
                }
                state = 7;
                if ( params[12] == 1 ) {
                    subState = 4;
                    params[14] = 20;
                } else {
                    subState = 0;
                    params[14] = 1;
                }
                return;
            }

            if ( params[12] == 1 ) {
                state = 7;
                subState = 4;
                params[14] = 20;
            } else {
                state = 5;
                subState = 4;
            }
        }
    }

    private void setNextState( int newSub ) {
        // Facing bit 0 is flipped whenever isBehind(player) is false. Bit 17 (0x20000) is then
        // cleared.
        if ( !isBehind( player ) ) { flags ^= 1; }
        subState = newSub;
        flags &= ( ((1 << 17) ^ 0xFFFFFFFF)); // ~(1<<17)
    }
}
