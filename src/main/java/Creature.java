/**
 * A map creature whose behaviour is chosen by kind in enterState, tick and resetState.
 * Per-object settings are unpacked from param by refresh.
 */
public class Creature extends Walker
{
    /**
     * Set only by resetState from a map-specific event and by tick for kinds 19, 44 and 51.
     * enterState reads it for kinds 19, 23, 44 and 51, where it swaps state 0's animation to 3.
     */
    boolean alerted;
    static final int RANGE_SHORT = 512;
    static final int RANGE_MEDIUM = 512;
    static final int RANGE_LONG = 1536;
    static final int RANGE_MID = 1024;
    /**
     * homePixelX and homePixelY hold the pixel corner of the home tile, filled by setHome from
     * TileMap.cursor. Kind 43 in state 1 and kind 50 on leaving state 1 use them as their return
     * target.
     */
    int homePixelX;
    int homePixelY;
    /**
     * Kind 41 bases its animation on this value in enterState, and it stays 0 until setHome stores
     * a direction.
     */
    int homeDirection;
    int homeTileX;
    int homeTileY;
    int homeLayer;
    int homeState;
    /**
     * Counts how many cells past the object's own tile are currently stamped for kinds 24–27. tick
     * raises it one per tick up to group, and render draws one extra copy per step. refresh sets
     * it back to 0 for every kind.
     */
    int stepIndex;
    /**
     * A per-kind tick counter with a different meaning for each kind: visible ticks for kind 16 on
     * map 6, waiting ticks for kinds 21, 29 and 81, and a countdown before kind 79 moves again.
     */
    int idleTimer;
    static final int STATE_IDLE = 0;
    static final int STATE_WALK = 1;
    static final int STATE_ATTACK = 2;
    static final int STATE_HURT = 3;
    static final int STATE_DIE = 4;
    static final int STATE_STUN = 5;
    static final int STATE_FLEE = 6;
    static final int STATE_ALERT = 7;
    static final int STATE_DONE = 8;
    static final int MODE_NONE = 0;
    static final int MODE_ACTIVE = 1;
    /**
     * Progress of a kind-46 push. State 2 raises it from 0 to 6, one 16 px step per tick, and
     * state 1 lowers it back to 0 while moving the object back.
     */
    int pushSteps;
    /**
     * Bit 0 of param. It is always passed with subtype as the first argument of screen.setFlagAt.
     */
    int lowBit;
    int variant;
    /**
     * Bits 16–23 of param. For kind 81 it picks the boss partner slot in resetState and the
     * formation offsets in tick; other values register nothing and never move in state 2.
     */
    int team;
    /**
     * Bits 24–31 of param. For kinds 24–27 it is how many cells the run extends along direction,
     * so group 0 extends none.
     */
    int group;
    /**
     * Set back to 0 when a kind-47 object is moved onto the hero.
     */
    int pathStep;
    
    /**
     * Maps a kind number to constructor arguments, then sets direction, state, layer, id and map
     * position in a fixed order. The last step is resetState, which writes map cells and registers
     * some kinds with the hero or boss.
     */
    public static Creature create(int kind, int state, int direction, int mapLayer, int tileX, int tileY, int id) {
        Creature creature = null;
        if (kind == 80) {
            // Kind 80 is built from sequence 0 and then relabelled. Every per-kind switch in this
            // class tests sequenceIndex, so it is handled as kind 80 while drawing with sequence
            // 0.
            creature = new Creature(0, 0);
            creature.sequenceIndex = 80;
        }
        else if (kind == 76) {
            // Kind 76 keeps its own sequence number but starts on animation 3 rather than 0.
            creature = new Creature(76, 3);
        }
        else if (kind == 81) {
            // Kind 81 draws with sequence 64 and is relabelled 81, like kind 80 above.
            creature = new Creature(64, 0);
            creature.sequenceIndex = 81;
        }
        else {
            // Any other kind uses its kind number as the sequence, starting on animation 0.
            creature = new Creature(kind, 0);
        }
        // enterState runs before layer, objectId and map placement are set, and before resetState
        // sets alerted.
        creature.direction = direction;
        creature.enterState(state);
        creature.layer = mapLayer;
        // objectId must be set before resetState, because resetState writes this id into the layer
        // + 5 cells it claims.
        creature.objectId = id;
        // Placement must come before resetState, which reads and stamps map cells at
        // tileX/tileY.
        TileMap.initObjectAt(creature, tileX, tileY);
        creature.resetState();
        return creature;
    }
    
    public Creature(final int sequence, final int animation) {
        super(sequence, animation);
    }
    
    /**
     * Stores the home tile, direction, layer and state, and turns the tile into pixel coordinates
     * through the shared TileMap.cursor.
     */
    public void setHome(final int homeTileX, final int homeTileY, final int homeDirection, final int homeLayer, final int homeState) {
        this.homeTileX = homeTileX;
        this.homeTileY = homeTileY;
        final TileMap level = GameGraphics.screen.level;
        // cursorAt moves the shared TileMap.cursor onto the home tile. Its left and top are read
        // straight afterwards as the home pixel position, so no other cursor call may come between
        // them.
        TileMap.cursorAt(homeTileX, homeTileY);
        final TileMap level2 = GameGraphics.screen.level;
        this.homePixelX = TileMap.cursor.left;
        final TileMap level3 = GameGraphics.screen.level;
        this.homePixelY = TileMap.cursor.top;
        this.homeDirection = homeDirection;
        this.homeLayer = homeLayer;
        this.homeState = homeState;
    }
    
    /**
     * Stores a pixel target. The arrival checks in tick compare originX/originY against it, and
     * those checks are exact for kinds 41, 50 and 71 but per 16 px tile for kinds 13, 15, 42 and
     * 76.
     */
    void setTarget(final int x, final int y) {
        this.targetX = x;
        this.targetY = y;
    }
    
    /**
     * This caches the fields packed in param. Code below reads subtype, team and group from these
     * caches, not from param.
     */
    public void refresh() {
        this.lowBit = this.getLowBit();
        this.subtype = this.getSubtype();
        this.variant = this.getVariant();
        this.team = this.getTeam();
        this.group = this.getGroup();
        // stepIndex is cleared for every kind, not only for runs, so render draws no extra copies
        // until tick extends a run again.
        this.stepIndex = 0;
        switch (this.sequenceIndex) {
            case 24:
            case 25:
            case 26:
            case 27: {
                // This clears the cells an extended run could occupy (1..group along direction)
                // and resets stepIndex, so the object starts retracted. tick stamps them again
                // one per tick.
                for (int i = 1; i <= this.group; ++i) {
                    TileMap.setCellAt(this.tileX + TileMap.dirDx[this.direction] * i, this.tileY + TileMap.dirDy[this.direction] * i, this.layer + 5, 0);
                }
                // State 0 is where kinds 24–27 wait for events[subtype] before extending again.
                this.enterState(0);
                break;
            }
        }
    }
    
    // param packs: bit 0, bits 1-7, bits 8-15, bits 16-23, bits 24-31
    int getLowBit() {
        // For example, param 0x02030451 gives lowBit 1, subtype 40, variant 4, team 3 and group 2.
        return this.param & 0x1;
    }
    
    /**
     * Seven bits, giving 0..127. This value indexes screen.events for most kinds and picks special
     * cases, such as 40, 48 and 50–52, in tick.
     */
    int getSubtype() {
        return (this.param >> 1 & 0x7F);
    }
    
    int getVariant() {
        // Masking after the shift keeps the result in 0..255. The same is true for team and group,
        // even when param is negative and >> copies the sign bit.
        return this.param >> 8 & 0xFF;
    }
    
    int getGroup() {
        return this.param >> 24 & 0xFF;
    }
    
    int getTeam() {
        return this.param >> 16 & 0xFF;
    }
    
    void resetState() {
        // alerted is cleared on every call and then set only on maps 2 to 5, each tied to one
        // event: map 2 reads events[5], map 3 events[6], map 4 events[7] and map 5 events[8], so
        // the index is the map number plus 3. On any other map it stays false.
        this.alerted = false;
        final TileMap level = GameGraphics.screen.level;
        switch (TileMap.loadedMap) {
            case 2: {
                if (GameGraphics.screen.events[5]) {
                    this.alerted = true;
                    break;
                }
                break;
            }
            case 3: {
                if (GameGraphics.screen.events[6]) {
                    this.alerted = true;
                    break;
                }
                break;
            }
            case 4: {
                if (GameGraphics.screen.events[7]) {
                    this.alerted = true;
                    break;
                }
                break;
            }
            case 5: {
                if (GameGraphics.screen.events[8]) {
                    this.alerted = true;
                    break;
                }
                break;
            }
        }
        // Per-kind setup before the shared cell stamping at the end. Several kinds start hidden
        // here, and kinds 23, 36, 47 and 46 claim neighbouring cells so that their footprint is
        // wider than one tile.
        switch (this.sequenceIndex) {
            case 14: {
                // Kind 14 starts hidden. tick shows the hero again only through its own state
                // cycle.
                this.setDrawing(0);
                break;
            }
            case 23: {
                // Kind 23 claims the tile to its right as well as its own, giving a footprint two
                // tiles wide.
                TileMap.setCell(this.tileX + 1, this.tileY, this.layer + 5, this.objectId);
                break;
            }
            case 36: {
                // Kind 36 claims both side tiles, making it three tiles wide with the own tile
                // stamped below. tick clears these side cells when the object turns into another
                // kind.
                TileMap.setCell(this.tileX + 1, this.tileY, this.layer + 5, this.objectId);
                TileMap.setCell(this.tileX - 1, this.tileY, this.layer + 5, this.objectId);
                break;
            }
            case 41: {
                // Kind 41 picks its animation from its current direction, while enterState uses
                // homeDirection.
                this.setAnimation(this.direction);
                break;
            }
            case 43: {
                // For kind 43, state 0 selects animation 1 in enterState.
                this.enterState(0);
                break;
            }
            case 47: {
                // Kind 47 starts hidden and three tiles wide. It appears only after tick sees
                // screen.useItemDone.
                this.setDrawing(0);
                TileMap.setCell(this.tileX - 1, this.tileY, this.layer + 5, this.objectId);
                TileMap.setCell(this.tileX + 1, this.tileY, this.layer + 5, this.objectId);
                break;
            }
            case 79: {
                this.cell = TileMap.getCell(this.tileX, this.tileY, 2);
                final int n = TileMap.getCell(this.tileX, this.tileY, 4);
                final int extraOffset = TileMap.getExtraOffset(n);
                // A layer-4 tile whose extra offset has low nibble 5 gives the platform a new
                // direction. tick applies the same test at each arrival.
                if (TileMap.getLowNibble(extraOffset) == 5) {
                    this.direction = TileMap.getTileKind(extraOffset);
                }
                // Setting the target to the current position makes the first arrival check in
                // state 4 pass at once. tick then reads the direction tile and calls scrollObject
                // instead of moving toward a stale target.
                this.targetX = this.originX;
                this.targetY = this.originY;
                this.targetTileX = this.tileX;
                this.targetTileY = this.tileY;
                // Speed 512 matches the 512 that tick passes to moveObjectPixels for this kind.
                this.speed = 512;
                break;
            }
            case 80: {
                // Kind 80 registers itself as the hero's ghostSprite and starts hidden. tick
                // shows it only while usingGhost is set.
                GameGraphics.screen.hero.ghostSprite = this;
                this.setDrawing(0);
                break;
            }
            case 81: {
                // Kind 81 registers as boss.partnerA for team 1 or boss.partnerB for team 2. Other
                // teams are not registered.
                switch (this.team) {
                    case 1: {
                        GameGraphics.screen.boss.partnerA = this;
                        break;
                    }
                    case 2: {
                        GameGraphics.screen.boss.partnerB = this;
                        break;
                    }
                }
                this.setDrawing(0);
                break;
            }
        }
        // After the per-kind setup, every kind records its layer-2 cell and stamps its own tile at
        // layer + 5.
        this.cell = TileMap.getCell(this.tileX, this.tileY, 2);
        TileMap.setCell(this.tileX, this.tileY, this.layer + 5, this.objectId);
        if (this.sequenceIndex == 46) {
            // The own tile is stamped again after removeObjectCell and the two cells to its right,
            // so kind 46 claims tileX to tileX + 2. moveStep repeats this same sequence every
            // tick.
            TileMap.removeObjectCell(this);
            TileMap.setCell(this.tileX + 1, this.tileY, this.layer + 5, this.objectId);
            TileMap.setCell(this.tileX + 2, this.tileY, this.layer + 5, this.objectId);
            TileMap.setCell(this.tileX, this.tileY, this.layer + 5, this.objectId);
        }
    }
    
    /**
     * Direction is stored before enterState, so enterState and anything it calls see the new
     * direction.
     */
    public void setDirectionAndState(final int direction, final int state) {
        this.direction = direction;
        this.enterState(state);
    }
    
    /**
     * This chooses the animation for the given state by kind, then calls setObjectState before the
     * animation is applied.
     */
    void enterState(final int state) {
        // Starting from the current animationId means any kind or state not listed below keeps the
        // animation it already has.
        int animation = this.animationId;
        switch (this.sequenceIndex) {
            case 14: {
                // For kind 14, the animation number equals the state for states 0–3, and only
                // state 0 hides the object. Other states change neither animation nor visibility.
                switch (state) {
                    case 0: {
                        this.setDrawing(0);
                        animation = 0;
                        break;
                    }
                    case 1: {
                        this.setDrawing(1);
                        animation = 1;
                        break;
                    }
                    case 2: {
                        this.setDrawing(1);
                        animation = 2;
                        break;
                    }
                    case 3: {
                        this.setDrawing(1);
                        animation = 3;
                        break;
                    }
                }
                break;
            }
            case 18: {
                // Negative states fall back to animation 0, and any other state is used directly
                // as the animation number.
                animation = ((state < 0) ? 0 : state);
                break;
            }
            case 19:
            case 23:
            case 44:
            case 51: {
                animation = ((state > 3) ? 0 : state);
                // In state 0, animation 3 replaces 0 when alerted, and states above 3 fall back to
                // 0. During create's enterState, alerted is still false, because resetState runs
                // afterwards.
                if (state == 0 && this.alerted) {
                    animation = 3;
                    break;
                }
                break;
            }
            case 21:
            case 38: {
                // States 0 and 1 share animation 0 and state 2 uses animation 1. Any other state
                // keeps the current animation.
                switch (state) {
                    case 0:
                    case 1: {
                        animation = 0;
                        break;
                    }
                    case 2: {
                        animation = 1;
                        break;
                    }
                }
                break;
            }
            case 30:
            case 35: {
                // States 0–2 map directly to animations 0–2.
                switch (state) {
                    case 0: {
                        animation = 0;
                        break;
                    }
                    case 1: {
                        animation = 1;
                        break;
                    }
                    case 2: {
                        animation = 2;
                        break;
                    }
                }
                break;
            }
            case 33: {
                switch (state) {
                    case 0: {
                        animation = 0;
                        break;
                    }
                    case 1: {
                        animation = 1;
                        break;
                    }
                }
                break;
            }
            case 29: {
                // Every state, including large ones, becomes the animation number. State 9 is kept
                // from reaching setAnimation further down.
                animation = state;
                break;
            }
            case 36: {
                // objectState still holds the previous state here, because setObjectState runs
                // only after this switch. Animation 2 is therefore chosen only when moving from
                // state 0 into state 1.
                if (this.objectState == 0 && state == 1) {
                    animation = 2;
                    break;
                }
                break;
            }
            case 41: {
                // The animation comes from homeDirection, which setHome stores, and state 2 uses
                // the animation 6 higher. Before setHome runs, homeDirection is 0.
                animation = this.homeDirection;
                if (state == 2) {
                    animation = this.homeDirection + 6;
                    break;
                }
                break;
            }
            case 43: {
                switch (state) {
                    case 0:
                    case 2:
                    case 3: {
                        animation = 1;
                        break;
                    }
                    case 1: {
                        animation = 0;
                        // The target is the pixel position that setHome derived from its tile.
                        this.setTarget(this.homePixelX, this.homePixelY);
                        break;
                    }
                }
                break;
            }
            case 50: {
                // States 1 and 2 swap animation numbers: state 1 shows animation 2 and state 2
                // shows animation 1.
                switch (state) {
                    case 0: {
                        animation = 0;
                        break;
                    }
                    case 1: {
                        animation = 2;
                        break;
                    }
                    case 2: {
                        animation = 1;
                        break;
                    }
                }
                break;
            }
            case 81: {
                // Only state 0 hides a kind-81 partner, and it uses the same animation 5 as the
                // approach state 2.
                switch (state) {
                    case 0: {
                        this.setDrawing(0);
                        animation = 5;
                        break;
                    }
                    case 1: {
                        this.setDrawing(1);
                        animation = 6;
                        break;
                    }
                    case 2: {
                        this.setDrawing(1);
                        animation = 5;
                        break;
                    }
                    case 3: {
                        this.setDrawing(1);
                        animation = 7;
                        break;
                    }
                }
                break;
            }
        }
        // setObjectState runs for every state, including 9 and states a kind does not list. Each
        // kind's tick logic then branches on this new value from the next call onwards.
        this.setObjectState(state);
        // State 9 leaves the animation alone and clears the map cell instead. tick skips its
        // logic for state 9.
        if (state != 9) {
            this.setAnimation(animation);
        }
        else {
            TileMap.clearCellAt(this.tileX, this.tileY, this.layer);
        }
    }
    
    void moveStep() {
        // Kind 46 never moves here: it only rebuilds its three-cell footprint and returns. Its
        // pixel moves come from tick writing originX directly.
        if (this.sequenceIndex == 46) {
            TileMap.removeObjectCell(this);
            TileMap.setCell(this.tileX + 1, this.tileY, this.layer + 5, this.objectId);
            TileMap.setCell(this.tileX + 2, this.tileY, this.layer + 5, this.objectId);
            TileMap.setCell(this.tileX, this.tileY, this.layer + 5, this.objectId);
            return;
        }
        // Any creature of the same kind as the hero's sprite is skipped, not only the sprite
        // itself. Nothing moves here while screen.currentScene is non-zero.
        if (GameGraphics.screen.hero.sprite != null && this.sequenceIndex == GameGraphics.screen.hero.sprite.sequenceIndex) {
            return;
        }
        if (GameGraphics.screen.currentScene != 0) {
            return;
        }
        switch (this.sequenceIndex) {
            case 79: {
                // velocityX feeds the x axis and velocityY the y axis, here and in tick. Both are 8.8
                // fixed point, so an offset of 512 moves 2 pixels. The result is clamped to
                // 0..mapPixelWidth and 0..mapPixelHeight. Kind 79 moves without lifting its map
                // cell.
                TileMap.setObjectPosition(this, Math.max(0, Math.min(TileMap.mapPixelWidth, this.originX + (this.velocityX >> 8))), Math.max(0, Math.min(TileMap.mapPixelHeight, this.originY + (this.velocityY >> 8))));
                break;
            }
            default: {
                // The cell is lifted before the position changes and placed again afterwards, so
                // the map cell follows the object. The shift rounds toward negative infinity, so a
                // velocityX of -384 moves 2 px left, not 1.
                TileMap.removeObjectCell(this);
                TileMap.setObjectPosition(this, Math.max(0, Math.min(TileMap.mapPixelWidth, this.originX + (this.velocityX >> 8))), Math.max(0, Math.min(TileMap.mapPixelHeight, this.originY + (this.velocityY >> 8))));
                TileMap.placeObjectCell(this);
                // In objectState 5 the hero is carried by the same velocity through moveClamped.
                if (this.objectState == 5) {
                    GameGraphics.screen.hero.moveClamped(this.velocityX, this.velocityY);
                    break;
                }
                break;
            }
        }
    }
    
    void tick() {
        // State 9 is final here: no per-kind logic, moveStep or rewindIfLooping runs.
        if (this.objectState == 9) {
            return;
        }
        switch (this.sequenceIndex) {
            case 13:
            case 15:
            case 42:
            case 76: {
                // These kinds lift their map cell every tick. The first one to tick while the
                // hero has input and no sprite becomes that sprite.
                TileMap.removeObjectCell(this);
                if (GameGraphics.screen.hero.inputEnabled && GameGraphics.screen.hero.sprite == null) {
                    GameGraphics.screen.hero.sprite = this;
                    // The new hero sprite is given walk frame (0, 0) as soon as it is taken over.
                    GameGraphics.screen.hero.applyWalkFrame(0, 0);
                }
                final TileMap level = GameGraphics.screen.level;
                if (TileMap.loadedMap == 2) {
                    final int kind = this.sequenceIndex;
                    if (kind == 76) {
                        // On layer 2, kind 76 advances one animation each time animationEnded is set,
                        // up to 3. At animation 2 with flags[63] unset it unlocks flag 35, which
                        // then hides the object and ends it in state 9.
                        if (this.animationId < 3) {
                            if (this.animationEnded) {
                                this.setAnimation(this.animationId + 1);
                            }
                            if (this.animationId == 2 && !GameGraphics.screen.flags[63]) {
                                GameGraphics.screen.startScriptBlock(35);
                            }
                        }
                        if (GameGraphics.screen.flags[35]) {
                            this.setDrawing(0);
                            this.enterState(9);
                        }
                    }
                }
                switch (this.objectState) {
                    case 8: {
                        // Arrival is tested per 16 px tile, so a target of 100 and an origin of
                        // 111 both give 6 and count as arrived. Arrival stops the object, zeroes
                        // its velocity and lets the waiting script continue.
                        if (this.targetX >> 4 == this.originX >> 4 && this.targetY >> 4 == this.originY >> 4) {
                            this.enterState(0);
                            this.velocityY = 0;
                            this.velocityX = 0;
                            ScriptRunner.resume();
                            break;
                        }
                        // When not yet arrived, moveObjectPixels is called at speed 1280, then the
                        // origin is advanced by velocity >> 8.
                        TileMap.moveObjectPixels(this, this.targetX, this.targetY, 1280);
                        this.originX += this.velocityX >> 8;
                        this.originY += this.velocityY >> 8;
                        break;
                    }
                }
                break;
            }
            case 14: {
                switch (this.objectState) {
                    case 0: {
                        // The cycle is: state 0 waits for the hero to die and moves onto him;
                        // state 2 hides the hero on trigger; state 1 waits for him to be alive;
                        // state 3 shows him on trigger and starts the boss timer at 240.
                        if (GameGraphics.screen.hero.isDead) {
                            // Before the hide animation starts, the object is moved onto the dead
                            // hero's position.
                            TileMap.setObjectPosition(this, GameGraphics.screen.hero.originX, GameGraphics.screen.hero.originY);
                            this.enterState(2);
                        }
                        break;
                    }
                    case 1: {
                        if (!GameGraphics.screen.hero.isDead) {
                            this.enterState(3);
                        }
                        break;
                    }
                    case 2: {
                        if (this.animationEnded) {
                            GameGraphics.screen.hero.setDrawing(0);
                            this.enterState(1);
                            // Script block 71 starts once the hero has been hidden.
                            GameGraphics.screen.startScriptBlock(71);
                        }
                        break;
                    }
                    case 3: {
                        if (this.animationEnded) {
                            GameGraphics.screen.hero.setDrawing(1);
                            this.enterState(0);
                            GameGraphics.screen.boss.timerOn = true;
                            GameGraphics.screen.boss.timerLeft = 240;
                        }
                        break;
                    }
                }
                break;
            }
            case 16: {
                // Subtype 0 never removes the object. On layer 6, idleTimer is never reset, so
                // after 36 visible ticks the object hides itself and sets the boss to state 6.
                if (this.subtype != 0 && GameGraphics.screen.events[this.subtype]) {
                    this.enterState(9);
                }
                final TileMap level2 = GameGraphics.screen.level;
                if (TileMap.loadedMap == 6 && this.drawing) {
                    // The pre-increment makes the 36th visible tick fire. Hiding turns off
                    // drawing, so this branch stops and boss.enterState(6) runs only once per
                    // showing.
                    if (++this.idleTimer >= 36) {
                        this.setDrawing(0);
                        GameGraphics.screen.boss.enterState(6);
                    }
                    break;
                }
                break;
            }
            case 18: {
                switch (this.objectState) {
                    case 2: {
                        // Kind 18 acts only in state 2, returning to state 1 when its animation
                        // ends.
                        if (this.animationEnded) {
                            this.enterState(1);
                        }
                        break;
                    }
                }
                break;
            }
            case 29: {
                switch (this.objectState) {
                    case 1: {
                        // The test uses the value before the increment. Starting from 0, ticks
                        // that see 0..39 keep waiting, and the 41st tick in state 1 sees 40,
                        // resets the counter and returns to state 0.
                        if (this.idleTimer++ < 40) {
                            break;
                        }
                        this.idleTimer = 0;
                        this.enterState(0);
                        break;
                    }
                    case 2: {
                        if (this.animationEnded) {
                            // At the end of the state-2 animation the hero's rideTimer is refilled
                            // to rideTimerMax. idleTimer is cleared after entering state 1 so that
                            // the 41-tick wait starts fresh.
                            GameGraphics.screen.hero.rideTimer = GameGraphics.screen.hero.rideTimerMax;
                            this.enterState(1);
                            this.idleTimer = 0;
                        }
                        break;
                    }
                }
                break;
            }
            case 19:
            case 44:
            case 51: {
                // Subtype 40 turns alerted on and shows animation 3 without any state change,
                // whenever the boss has no quest.
                if (this.subtype == 40 && !this.alerted && !GameGraphics.screen.boss.hasQuest) {
                    this.alerted = true;
                    this.setAnimation(3);
                }
                switch (this.objectState) {
                    case 0: {
                        // With a hero sprite and skill mode on, a press happens when either the
                        // hero's tile or the sprite's tile (origin >> 4) matches this tile. The
                        // press moves to state 2 and sets alerted.
                        if (GameGraphics.screen.hero.sprite != null && GameGraphics.screen.hero.isSkillMode && ((this.tileX == GameGraphics.screen.hero.tileX && this.tileY == GameGraphics.screen.hero.tileY) || (this.tileX == GameGraphics.screen.hero.sprite.originX >> 4 && this.tileY == GameGraphics.screen.hero.sprite.originY >> 4))) {
                            this.enterState(2);
                            this.alerted = true;
                        }
                        else if (this.tileX == GameGraphics.screen.hero.tileX && this.tileY == GameGraphics.screen.hero.tileY) {
                            this.enterState(2);
                            this.alerted = true;
                        }
                        // Subtypes 50 to 52 also react to the sprite's tile when skill mode is
                        // off. For any other subtype, or with no sprite, state 0 ends here.
                        if (this.subtype < 50 || this.subtype > 52 || GameGraphics.screen.hero.sprite == null) {
                            break;
                        }
                        if (this.tileX == GameGraphics.screen.hero.sprite.originX >> 4 && this.tileY == GameGraphics.screen.hero.sprite.originY >> 4) {
                            this.enterState(2);
                            this.alerted = true;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (GameGraphics.screen.hero.sprite != null && GameGraphics.screen.hero.isSkillMode) {
                            if (!((this.tileX == GameGraphics.screen.hero.tileX && this.tileY == GameGraphics.screen.hero.tileY) || (this.tileX == GameGraphics.screen.hero.sprite.originX / 16 && this.tileY == GameGraphics.screen.hero.sprite.originY / 16))) {
                                this.enterState(0);
                            }
                        }
                        else if (this.tileX == GameGraphics.screen.hero.tileX && this.tileY != GameGraphics.screen.hero.tileY) {
                            this.enterState(0);
                        }
                        else if (this.tileX != GameGraphics.screen.hero.tileX) {
                            this.enterState(0);
                        }
                        // The subtype actions below run on every tick spent in state 1, including
                        // the tick that has just switched back to state 0.
                        if (this.subtype == 40) {
                            GameGraphics.screen.setFlagAt(this.lowBit, this.subtype, false);
                            if (GameGraphics.screen.boss.hasQuest) {
                                this.alerted = false;
                            }
                        }
                        if (this.subtype == 48) {
                            GameGraphics.screen.setFlagAt(this.lowBit, this.subtype, false);
                        }
                        // For subtypes 50 to 52, skill mode is turned off, targetMode becomes 1,
                        // the target point is set to (53, 5), and the sprite is moved 16 px, one
                        // tile, down.
                        if (this.subtype >= 50 && this.subtype <= 52) {
                            GameGraphics.screen.hero.isSkillMode = false;
                            GameGraphics.screen.targetMode = 1;
                            GameGraphics.screen.setTargetPoint(53, 5);
                            if (GameGraphics.screen.hero.sprite != null) {
                                GameGraphics.screen.hero.sprite.originY += 16;
                            }
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (this.animationEnded) {
                            // The flag for lowBit and subtype is set only when the press animation
                            // finishes, and state 1 then holds the plate down.
                            GameGraphics.screen.setFlagAt(this.lowBit, this.subtype, true);
                            this.enterState(1);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 20: {
                // Kind 20 shows animation 0 while screen.knockbackCooldown is 0 and animation 1
                // while it is counting down.
                if (GameGraphics.screen.knockbackCooldown == 0) {
                    this.setAnimation(0);
                    break;
                }
                this.setAnimation(1);
                break;
            }
            case 21: {
                switch (this.objectState) {
                    case 0: {
                        ++this.idleTimer;
                        // idleTimer rises before the test, so the object waits 24 ticks in state 0
                        // before it strikes.
                        if (this.idleTimer >= 24) {
                            this.enterState(2);
                        }
                        break;
                    }
                    case 2: {
                        // While the strike animation plays, a hero on this tile takes 10 damage on
                        // every tick, not once per strike.
                        if (GameGraphics.screen.hero.tileX == this.tileX && GameGraphics.screen.hero.tileY == this.tileY) {
                            GameGraphics.screen.hero.takeDamage(10);
                            this.setHitFlag(true);
                        }
                        if (this.animationEnded) {
                            this.enterState(0);
                            this.idleTimer = 0;
                        }
                        break;
                    }
                }
                break;
            }
            case 23: {
                // Kind 23 does nothing until events[subtype] is set. It then plays its opening
                // animation in state 2 and lifts its own map cell in state 1.
                if (!GameGraphics.screen.events[this.subtype]) {
                    break;
                }
                switch (this.objectState) {
                    case 0: {
                        this.enterState(2);
                        break;
                    }
                    case 2: {
                        if (this.animationEnded) {
                            this.enterState(1);
                            TileMap.removeObjectCell(this);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 30:
            case 35: {
                switch (this.objectState) {
                    case 0: {
                        // This state waits for events[subtype].
                        if (!GameGraphics.screen.events[this.subtype]) {
                            break;
                        }
                        // If the boss is in state 5 and nearby, this goes to state 2. Otherwise
                        // it goes to state 1 and turns the boss toward it (animation 5 when the
                        // boss is above, 0 otherwise).
                        if (this.checkCollision(GameGraphics.screen.boss, 4) && GameGraphics.screen.boss.objectState == 5) {
                            this.enterState(2);
                            break;
                        }
                        this.enterState(1);
                        if (GameGraphics.screen.boss.objectState != 5) {
                            GameGraphics.screen.boss.setAnimation((GameGraphics.screen.boss.originY < this.originY) ? 5 : 0);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (GameGraphics.screen.boss.objectState != 5) {
                            // The boss is pushed vertically out of the band between 568 and 648.
                            // From above it heads to at most 568, from below to at least 648; for
                            // example, at y 600 above the object it heads to 568.
                            GameGraphics.screen.boss.moveToward(GameGraphics.screen.boss.originX, (GameGraphics.screen.boss.originY < this.originY) ? ((GameGraphics.screen.boss.originY > 568) ? 568 : GameGraphics.screen.boss.originY) : ((GameGraphics.screen.boss.originY < 648) ? 648 : GameGraphics.screen.boss.originY), 8);
                        }
                        // A hero within range 4 is pushed toward x 552 at speed 8, and takes 10
                        // damage when isInterruptible returns true.
                        if (this.checkCollision(GameGraphics.screen.hero, 4)) {
                            GameGraphics.screen.hero.moveToward(552, GameGraphics.screen.hero.originY, 8);
                            if (GameGraphics.screen.hero.isInterruptible()) {
                                GameGraphics.screen.hero.takeDamage(10);
                            }
                        }
                        for (int i = 0; i < GameGraphics.screen.level.objects.length; ++i) {
                            // Short-circuit order matters: moveToward runs only for in-play
                            // kind-50 objects within range 4, and only a true result sends them to
                            // state 1.
                            if (!GameGraphics.screen.isOutOfPlay(GameGraphics.screen.level.objects[i]) && GameGraphics.screen.level.objects[i].sequenceIndex == 50 && this.checkCollision(GameGraphics.screen.level.objects[i], 4) && GameGraphics.screen.level.objects[i].moveToward(552, GameGraphics.screen.level.objects[i].originY, 8)) {
                                GameGraphics.screen.level.objects[i].enterState(1);
                            }
                        }
                        if (this.animationEnded) {
                            // When the animation ends, events[47] is cleared whatever this
                            // object's subtype is, and the object waits in state 0 again.
                            GameGraphics.screen.events[47] = false;
                            this.enterState(0);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (this.checkCollision(GameGraphics.screen.hero, 4)) {
                            GameGraphics.screen.hero.moveToward(552, GameGraphics.screen.hero.originY, 8);
                            if (GameGraphics.screen.hero.isInterruptible()) {
                                GameGraphics.screen.hero.takeDamage(10);
                            }
                        }
                        for (int j = 0; j < GameGraphics.screen.level.objects.length; ++j) {
                            if (!GameGraphics.screen.isOutOfPlay(GameGraphics.screen.level.objects[j])) {
                                // Kind 62 objects are moved with no range check, while kind 50
                                // objects are moved only if checkCollision(..., 0) passes. In both cases
                                // moveToward runs only after the earlier conditions hold.
                                if (GameGraphics.screen.level.objects[j].sequenceIndex == 62 && GameGraphics.screen.level.objects[j].moveToward(552, GameGraphics.screen.level.objects[j].originY, 8) && GameGraphics.screen.level.objects[j].objectState == 5) {
                                    GameGraphics.screen.level.objects[j].takeDamage(100);
                                }
                                if (GameGraphics.screen.level.objects[j].sequenceIndex == 50 && this.checkCollision(GameGraphics.screen.level.objects[j], 0) && GameGraphics.screen.level.objects[j].moveToward(552, GameGraphics.screen.level.objects[j].originY, 8)) {
                                    GameGraphics.screen.level.objects[j].enterState(1);
                                }
                            }
                        }
                        if (this.animationEnded) {
                            GameGraphics.screen.events[47] = false;
                            this.enterState(0);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 33: {
                switch (this.objectState) {
                    case 0: {
                        if (GameGraphics.screen.events[this.subtype]) {
                            this.enterState(1);
                        }
                        break;
                    }
                }
                break;
            }
            case 36: {
                final TileMap level3 = GameGraphics.screen.level;
                // Each map and subtype pair below is tested in turn, and the first matching pair
                // ends the case with break even if its state or animation test fails, so one
                // object uses at most one of these branches.
                if (TileMap.loadedMap == 3 && this.subtype == 40) {
                    if (this.objectState == 1 && this.animationEnded) {
                        TileMap.removeObjectCell(this);
                        final int tileX = this.tileX - 1;
                        final int tileY = this.tileY;
                        final int height = this.layer;
                        final TileMap level4 = GameGraphics.screen.level;
                        // The side cells are cleared on layer 0 before setSequence and
                        // resetState stamp the cells for the new setup, so this order must be
                        // kept.
                        TileMap.setCell(tileX, tileY, height + 5, 0);
                        final int tileX2 = this.tileX + 1;
                        final int tileY2 = this.tileY;
                        final int height2 = this.layer;
                        final TileMap level5 = GameGraphics.screen.level;
                        TileMap.setCell(tileX2, tileY2, height2 + 5, 0);
                        this.setSequence(41, this.direction);
                        this.enterState(0);
                        this.resetState();
                        // This branch turns the object into sequence 41 in state 0 and starts
                        // script block 49.
                        GameGraphics.screen.startScriptBlock(49);
                    }
                    break;
                }
                final TileMap level6 = GameGraphics.screen.level;
                // On map 3, subtype 13 becomes sequence 18 and also places its object cell again
                // before starting script block 48.
                if (TileMap.loadedMap == 3 && this.subtype == 13) {
                    if (this.objectState == 1 && this.animationEnded) {
                        TileMap.removeObjectCell(this);
                        final int tileX3 = this.tileX - 1;
                        final int tileY3 = this.tileY;
                        final int height3 = this.layer;
                        final TileMap level7 = GameGraphics.screen.level;
                        TileMap.setCell(tileX3, tileY3, height3 + 5, 0);
                        final int tileX4 = this.tileX + 1;
                        final int tileY4 = this.tileY;
                        final int height4 = this.layer;
                        final TileMap level8 = GameGraphics.screen.level;
                        TileMap.setCell(tileX4, tileY4, height4 + 5, 0);
                        this.setSequence(18, this.direction);
                        this.enterState(0);
                        this.resetState();
                        TileMap.placeObjectCell(this);
                        GameGraphics.screen.startScriptBlock(48);
                    }
                    break;
                }
                final TileMap level9 = GameGraphics.screen.level;
                if (TileMap.loadedMap == 4 && this.subtype == 17) {
                    if (this.objectState == 1 && this.animationEnded) {
                        TileMap.removeObjectCell(this);
                        final int tileX5 = this.tileX - 1;
                        final int tileY5 = this.tileY;
                        final int height5 = this.layer;
                        final TileMap level10 = GameGraphics.screen.level;
                        TileMap.setCell(tileX5, tileY5, height5 + 5, 0);
                        final int tileX6 = this.tileX + 1;
                        final int tileY6 = this.tileY;
                        final int height6 = this.layer;
                        final TileMap level11 = GameGraphics.screen.level;
                        TileMap.setCell(tileX6, tileY6, height6 + 5, 0);
                        // On map 4, subtype 17 becomes sequence 15 with animation 11 without
                        // calling enterState. Hero input is turned back on and the flag for lowBit
                        // and subtype is set.
                        this.setSequence(15, 11);
                        GameGraphics.screen.hero.inputEnabled = true;
                        GameGraphics.screen.setFlagAt(this.lowBit, this.subtype, true);
                        this.resetState();
                        TileMap.placeObjectCell(this);
                    }
                    break;
                }
                final TileMap level12 = GameGraphics.screen.level;
                // On map 5, subtype 48 becomes sequence 41 in state 0 and starts no script.
                if (TileMap.loadedMap == 5 && this.subtype == 48) {
                    if (this.objectState == 1 && this.animationEnded) {
                        TileMap.removeObjectCell(this);
                        final int tileX7 = this.tileX - 1;
                        final int tileY7 = this.tileY;
                        final int height7 = this.layer;
                        final TileMap level13 = GameGraphics.screen.level;
                        TileMap.setCell(tileX7, tileY7, height7 + 5, 0);
                        final int tileX8 = this.tileX + 1;
                        final int tileY8 = this.tileY;
                        final int height8 = this.layer;
                        final TileMap level14 = GameGraphics.screen.level;
                        TileMap.setCell(tileX8, tileY8, height8 + 5, 0);
                        this.setSequence(41, this.direction);
                        this.enterState(0);
                        this.resetState();
                    }
                    break;
                }
                final TileMap level15 = GameGraphics.screen.level;
                // On map 5, subtype 49 ends in state 9. The hero's sprite is shown again, item 47
                // is added, script block 69 starts, and every object of kind 99 is also sent to
                // state 9.
                if (TileMap.loadedMap == 5 && this.subtype == 49 && this.objectState == 1 && this.animationEnded) {
                    TileMap.removeObjectCell(this);
                    this.enterState(9);
                    GameGraphics.screen.hero.sprite.setDrawing(1);
                    GameGraphics.screen.hero.applyWalkFrame(0, 0);
                    GameGraphics.screen.addItem(47, 1, true);
                    GameGraphics.screen.startScriptBlock(69);
                    for (byte k = 0; k < TileMap.objectCount; ++k) {
                        if (GameGraphics.screen.level.objects[k].sequenceIndex == 99) {
                            GameGraphics.screen.level.objects[k].enterState(9);
                        }
                    }
                }
                break;
            }
            case 37: {
                // Kind 37 reacts when the hero's sprite stands on its tile: the sprite is hidden,
                // the object turns into sequence 36, skill mode ends, targetMode returns to 0, and
                // script block 68 starts.
                if (GameGraphics.screen.hero.sprite != null && this.tileX == GameGraphics.screen.hero.sprite.originX >> 4 && this.tileY == GameGraphics.screen.hero.sprite.originY >> 4) {
                    GameGraphics.screen.hero.sprite.setDrawing(0);
                    this.setSequence(36, 0);
                    this.enterState(0);
                    this.resetState();
                    GameGraphics.screen.hero.isSkillMode = false;
                    GameGraphics.screen.targetMode = 0;
                    GameGraphics.screen.startScriptBlock(68);
                }
                break;
            }
            case 38: {
                switch (this.objectState) {
                    case 0: {
                        // The cycle runs 0 → 2 when the event is set, 2 → 1 when the animation
                        // ends, then a single burst in state 1 and back to 0.
                        if (GameGraphics.screen.events[this.subtype]) {
                            this.enterState(2);
                        }
                        break;
                    }
                    case 1: {
                        // angle takes the values 0, 5, ..., 360 with both ends included, so each
                        // burst spawns 73 projectiles.
                        for (int angle = 0; angle <= 360; angle += 5) {
                            // Each projectile starts 15 px above the object's origin, with a step
                            // of 5 in angle between one projectile and the next.
                            MovingUnit.spawn(0, 71, this.originX, this.originY - 15, angle, 8, 0, 38);
                        }
                        // The flag is cleared and targetMode reset before returning to state 0, so
                        // the next burst needs the event set again.
                        GameGraphics.screen.setFlagAt(this.lowBit, this.subtype, false);
                        this.enterState(0);
                        GameGraphics.screen.targetMode = 0;
                        break;
                    }
                    case 2: {
                        if (this.animationEnded) {
                            this.enterState(1);
                        }
                        break;
                    }
                }
                break;
            }
            case 41: {
                switch (this.objectState) {
                    case 2: {
                        // Kind 41 ends in state 9 after its state-2 animation, which stops all
                        // further tick logic for it.
                        if (this.animationEnded) {
                            this.enterState(9);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        // Arrival is exact pixel equality. On arrival, resetOffset runs before the
                        // object returns to state 0.
                        if (this.originX == this.targetX && this.originY == this.targetY) {
                            this.resetOffset();
                            this.enterState(0);
                            break;
                        }
                        TileMap.moveObjectPixels(this, this.targetX, this.targetY, 512);
                        break;
                    }
                }
                break;
            }
            case 43: {
                switch (this.objectState) {
                    case 3: {
                        // Kind 43 in state 3 turns into sequence 50 and enters state 2 on the same
                        // tick.
                        this.setSequence(50, 0);
                        this.enterState(2);
                        break;
                    }
                }
                break;
            }
            case 46: {
                // Each kind-46 object lowers knockbackCooldown by one per tick, never below 0. The
                // knockback below requires 0 and sets it to 100, so this countdown alone takes 100
                // ticks before the knockback can fire again. Kind 20 reads knockbackCooldown to pick its
                // frame.
                GameGraphics.screen.knockbackCooldown = Math.max(0, GameGraphics.screen.knockbackCooldown - 1);
                // While events[subtype] is false, nothing below advances, including a push that is
                // part way through. The knockbackCooldown countdown above still runs.
                if (!GameGraphics.screen.events[this.subtype]) {
                    break;
                }
                switch (this.objectState) {
                    case 0: {
                        // pushSteps is cleared before each new push, so every push is exactly six
                        // steps long.
                        this.pushSteps = 0;
                        this.enterState(2);
                        break;
                    }
                    case 1: {
                        // Each tick moves the object 16 px back to the right. With pushSteps at 6
                        // this takes 6 ticks, and a 7th tick clears the flag and returns to state
                        // 0.
                        if (this.pushSteps > 0) {
                            --this.pushSteps;
                            this.originX += 16;
                            break;
                        }
                        GameGraphics.screen.setFlagAt(this.lowBit, this.subtype, false);
                        this.enterState(0);
                        break;
                    }
                    case 2: {
                        // The push is six steps (pushSteps 0..5) of 16 px to the left, 96 px in
                        // all, and state 1 walks the same count back. On the last step, anyone
                        // pushed is snapped to x 56.
                        if (this.pushSteps < 6) {
                            // push the companion and the hero left along with this object
                            if (GameGraphics.screen.boss.objectState == 5 && this.checkCollision(GameGraphics.screen.boss, 0)) {
                                // A boss in state 5 that touches the object is pinned to y 152 and
                                // moved left with it.
                                GameGraphics.screen.boss.originY = 152;
                                GameGraphics.screen.boss.originX -= 16;
                                if (this.pushSteps == 5) {
                                    GameGraphics.screen.boss.originX = 56;
                                }
                            }
                            else if (GameGraphics.screen.boss.objectState != 5) {
                                GameGraphics.screen.boss.nextAction = 2;
                                GameGraphics.screen.boss.applyState(3, true, (byte)6, false, (byte)(-1), true);
                            }
                            if (this.checkCollision(GameGraphics.screen.hero, 0)) {
                                // The hero is pinned to y 152 and moved left in the same way as
                                // the boss.
                                GameGraphics.screen.hero.originY = 152;
                                GameGraphics.screen.hero.originX -= 16;
                                if (this.pushSteps == 5) {
                                    GameGraphics.screen.hero.originX = 56;
                                }
                            }
                            ++this.pushSteps;
                            this.originX -= 16;
                            break;
                        }
                        // These are the boss's tile coordinates. The knockback applies only if it
                        // stands on tiles x 3–4, y 9–10, is in state 5, and knockbackCooldown has run down
                        // to 0. Energy drops by 150, floored at 0.
                        final int bossTileX = GameGraphics.screen.boss.originX / 16;
                        final int bossTileY = GameGraphics.screen.boss.originY / 16;
                        // For example, a boss at pixel (60, 150) is on tile (3, 9) and qualifies.
                        // A boss with health 100 drops to 0 rather than -50.
                        if (GameGraphics.screen.boss.objectState == 5 && (bossTileX == 3 || bossTileX == 4) && (bossTileY == 9 || bossTileY == 10) && GameGraphics.screen.knockbackCooldown == 0) {
                            GameGraphics.screen.boss.hasRetreated = true;
                            GameGraphics.screen.boss.enterState(2);
                            GameGraphics.screen.boss.health = Math.max(0, GameGraphics.screen.boss.health - 150);
                            GameGraphics.screen.knockbackCooldown = 100;
                        }
                        // Script block 52 starts and the return in state 1 begins whether or not
                        // the knockback fired.
                        GameGraphics.screen.startScriptBlock(52);
                        this.enterState(1);
                        break;
                    }
                }
                break;
            }
            case 24:
            case 25:
            case 26:
            case 27: {
                switch (this.objectState) {
                    case 0: {
                        // This state waits for events[subtype] before the run starts extending.
                        if (GameGraphics.screen.events[this.subtype]) {
                            this.enterState(2);
                        }
                        break;
                    }
                    case 2: {
                        // Each tick in state 2 stamps one more cell along direction. With group 3,
                        // offsets 1, 2 and 3 are stamped over three ticks and the fourth tick
                        // enters state 1. With group 0 it goes straight to state 1.
                        if (this.stepIndex == this.group) {
                            this.enterState(1);
                            break;
                        }
                        ++this.stepIndex;
                        TileMap.setCellAt(this.tileX + TileMap.dirDx[this.direction] * this.stepIndex, this.tileY + TileMap.dirDy[this.direction] * this.stepIndex, this.layer + 5, this.objectId);
                        break;
                    }
                }
                break;
            }
            case 47: {
                if (GameGraphics.screen.useItemDone) {
                    // useItemDone is cleared by the first kind-47 object that ticks, so only one
                    // such object reacts to each use.
                    GameGraphics.screen.useItemDone = false;
                    TileMap.removeObjectCell(this);
                    TileMap.setCell(this.tileX - 1, this.tileY, this.layer + 5, 0);
                    TileMap.setCell(this.tileX + 1, this.tileY, this.layer + 5, 0);
                    TileMap.setObjectPosition(this, GameGraphics.screen.hero.originX, GameGraphics.screen.hero.originY);
                    TileMap.placeObjectCell(this);
                    // The three-tile footprint is rebuilt around the hero's position: the old side
                    // cells are cleared first and the new ones are stamped after placeObjectCell.
                    TileMap.setCellAt(this.tileX - 1, this.tileY, this.layer + 5, this.objectId);
                    TileMap.setCellAt(this.tileX + 1, this.tileY, this.layer + 5, this.objectId);
                    this.pathStep = 0;
                    this.setDrawing(1);
                }
                if (GameGraphics.screen.events[5]) {
                    this.setTarget(96, 80);
                    // sequenceIndex is set explicitly to 76, so later ticks take the kind-76
                    // branch and this switch happens only once.
                    this.setSequence(76, 0);
                    this.sequenceIndex = 76;
                    this.setDrawing(1);
                }
                if (this.drawing) {
                    // This writes the boss's tile fields from its pixels. The hit box runs from
                    // tileX - 1 to tileX + 1 and from tileY to tileY + 1, 3 by 2 tiles.
                    GameGraphics.screen.boss.tileX = GameGraphics.screen.boss.originX / 16;
                    GameGraphics.screen.boss.tileY = GameGraphics.screen.boss.originY / 16;
                    this.tileX = this.originX / 16;
                    this.tileY = this.originY / 16;
                    // For example, with this object on tile (10, 5), a boss on any tile with x
                    // from 9 to 11 and y from 5 to 6 is hit. The hit hides this object, deals 10
                    // damage and sends the boss to state 5.
                    if (GameGraphics.screen.boss.tileX >= this.tileX - 1 && GameGraphics.screen.boss.tileX <= this.tileX + 1 && GameGraphics.screen.boss.tileY >= this.tileY && GameGraphics.screen.boss.tileY <= this.tileY + 1) {
                        this.setDrawing(0);
                        GameGraphics.screen.boss.takeDamage(10);
                        GameGraphics.screen.boss.enterState(5);
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 50: {
                // Entering state 9 here does not stop the rest of this case, but no case below
                // handles state 9.
                if (this.subtype == 45 && GameGraphics.screen.events[45]) {
                    this.enterState(9);
                }
                switch (this.objectState) {
                    case 0: {
                        // Only a boss in state 3 with subState 1 within range 4 triggers this: the
                        // boss goes to state 5 and this object to state 1.
                        if (GameGraphics.screen.boss != null && GameGraphics.screen.boss.objectState == 3 && GameGraphics.screen.boss.subState == 1 && this.checkCollision(GameGraphics.screen.boss, 4)) {
                            GameGraphics.screen.boss.enterState(5);
                            this.enterState(1);
                        }
                        break;
                    }
                    case 1: {
                        if (this.animationEnded) {
                            // When the state-1 animation ends, the object switches to sequence 43
                            // with animation 1 and enters state 2.
                            this.setSequence(43, 1);
                            this.enterState(2);
                            // setTarget runs after enterState, so the return target set here is not
                            // overwritten by the state change.
                            this.setTarget(this.homePixelX, this.homePixelY);
                        }
                        break;
                    }
                    case 2: {
                        if (this.animationEnded) {
                            // A result above 1 returns to state 0, while 0 or 1 repeats the
                            // state-1 animation.
                            if (GameGraphics.randomBelow(5) > 1) {
                                this.enterState(0);
                                break;
                            }
                            this.enterState(1);
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    case 5: {
                        if (this.originX == this.targetX && this.originY == this.targetY) {
                            this.resetOffset();
                            this.enterState(0);
                            break;
                        }
                        TileMap.moveObjectPixels(this, this.targetX, this.targetY, 512);
                        break;
                    }
                }
                break;
            }
            case 71: {
                switch (this.objectState) {
                    case 8: {
                        // Arrival does not change the state, so ScriptRunner.resume is called on
                        // every tick once the object has arrived and stays in state 8.
                        if (this.targetX == this.originX && this.targetY == this.originY) {
                            ScriptRunner.resume();
                            break;
                        }
                        // Kind 71 moves faster than kinds 13, 15, 42 and 76, with speed 2048
                        // instead of 1280.
                        TileMap.moveObjectPixels(this, this.targetX, this.targetY, 2048);
                        this.originX += this.velocityX >> 8;
                        this.originY += this.velocityY >> 8;
                        break;
                    }
                }
                break;
            }
            case 79: {
                final boolean pointInRect = GameGraphics.pointInRect(GameGraphics.screen.hero.originX, GameGraphics.screen.hero.originY, this.hurtX, this.hurtY, this.hurtWidth, this.hurtHeight);
                // The two hero flags are set here only while the hero is inside the hurt
                // rectangle, and this code never clears them.
                if (pointInRect) {
                    GameGraphics.screen.hero.onPlatform = pointInRect;
                    GameGraphics.screen.hero.carriedByPlatform = pointInRect;
                }
                if (!GameGraphics.screen.events[this.subtype]) {
                    // This is a return, not a break. While the event is unset, the platform also
                    // skips moveStep and rewindIfLooping at the end of tick.
                    return;
                }
                switch (this.objectState) {
                    case 0: {
                        // The test uses the value before the decrement. After a stop sets 15, the
                        // platform waits 16 ticks: it sees 15 down to 0 and enters state 4 when it
                        // sees 0, leaving the counter at -1. A counter starting at 0 leaves at
                        // once.
                        if (this.idleTimer-- == 0) {
                            this.enterState(4);
                        }
                        break;
                    }
                    case 4: {
                        // On arrival the layer-4 tile can turn the platform and make it pause, but
                        // scrollObject is still called afterwards, even on the tick that has just
                        // entered state 0.
                        if (this.originX == this.targetX && this.originY == this.targetY) {
                            final int cell = TileMap.getCell(this.tileX, this.tileY, 4);
                            final int extraOffset = TileMap.getExtraOffset(cell);
                            if (TileMap.getLowNibble(extraOffset) == 5) {
                                this.direction = TileMap.getTileKind(extraOffset);
                                this.idleTimer = 15;
                                this.resetOffset();
                                this.enterState(0);
                            }
                            TileMap.scrollObject(this, this.originX, this.originY, this.direction);
                        }
                        else {
                            TileMap.moveObjectPixels(this, this.targetX, this.targetY, 512);
                        }
                        if (pointInRect) {
                            // While the hero is inside the hurt rectangle, he is carried by the
                            // platform's velocity.
                            GameGraphics.screen.hero.moveClamped(this.velocityX, this.velocityY);
                        }
                        break;
                    }
                }
                break;
            }
            case 80: {
                if (GameGraphics.screen.hero.usingGhost && !this.drawing) {
                    this.setDrawing(1);
                }
                if (!GameGraphics.screen.hero.usingGhost && this.drawing) {
                    this.setDrawing(0);
                    break;
                }
                break;
            }
            case 81: {
                // Visibility follows boss.partnersActive, and every switch restarts at state 0.
                if (GameGraphics.screen.boss.partnersActive && !this.drawing) {
                    this.enterState(0);
                    this.setDrawing(1);
                }
                if (!GameGraphics.screen.boss.partnersActive && this.drawing) {
                    this.enterState(0);
                    this.setDrawing(0);
                }
                // Hidden partners return here, so they also skip moveStep and rewindIfLooping.
                if (!this.drawing) {
                    return;
                }
                switch (this.objectState) {
                    case 0: {
                        // State 0 stores the boss's position as the target and moves on to the
                        // approach state at once.
                        this.setTarget(GameGraphics.screen.boss.originX, GameGraphics.screen.boss.originY);
                        this.enterState(2);
                        break;
                    }
                    case 1: {
                        // The test uses the value before the increment. Starting from 0, the 13th
                        // tick in state 1 enters state 3 and clears the counter.
                        if (this.idleTimer++ >= 12) {
                            this.enterState(3);
                            this.idleTimer = 0;
                        }
                        // A hero within range 6 ends the partner run: this object returns to state
                        // 0, partnersActive is cleared and boss.startTimed(1) is called. This
                        // check still runs on the tick that entered state 3.
                        if (this.checkCollision(GameGraphics.screen.hero, 6)) {
                            this.enterState(0);
                            GameGraphics.screen.boss.partnersActive = false;
                            GameGraphics.screen.boss.startTimed(1);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // Team 1 stays 48 px beside the boss, and team 2 stays 48 or 96 px away
                        // depending on partnerFormation. State 1 follows once moveToward returns true.
                        switch (this.team) {
                            case 1: {
                                switch (GameGraphics.screen.boss.partnerFormation) {
                                    case 0:
                                    case 1: {
                                        if (this.moveToward(GameGraphics.screen.boss.originX - 48, GameGraphics.screen.boss.originY, 6)) {
                                            this.enterState(1);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (this.moveToward(GameGraphics.screen.boss.originX + 48, GameGraphics.screen.boss.originY, 6)) {
                                            this.enterState(1);
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                switch (GameGraphics.screen.boss.partnerFormation) {
                                    case 0: {
                                        if (this.moveToward(GameGraphics.screen.boss.originX + 48, GameGraphics.screen.boss.originY, 6)) {
                                            this.enterState(1);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (this.moveToward(GameGraphics.screen.boss.originX - 96, GameGraphics.screen.boss.originY, 12)) {
                                            this.enterState(1);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (this.moveToward(GameGraphics.screen.boss.originX + 96, GameGraphics.screen.boss.originY, 12)) {
                                            this.enterState(1);
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (this.animationEnded) {
                            // This heads 200 px below the boss at speed 10. The visibility test
                            // uses a 20 px margin to the left, right and above.
                            this.moveToward(this.originX, GameGraphics.screen.boss.originY + 200, 10);
                            // release once it has left the visible area
                            if (!GameGraphics.pointInRect(this.originX - GameGraphics.screen.cursorRect.left, this.originY - GameGraphics.screen.cursorRect.top, -20, -20, GameGraphics.layout[4] + 40, GameGraphics.screen.cursorRect.height)) {
                                // Leaving the view has the same effect as touching the hero in
                                // state 1: state 0, partnersActive cleared and boss.startTimed(1).
                                this.enterState(0);
                                GameGraphics.screen.boss.partnersActive = false;
                                GameGraphics.screen.boss.startTimed(1);
                            }
                        }
                        // During state 3, a hero within range 1 takes 20 damage on every tick of
                        // contact.
                        if (this.checkCollision(GameGraphics.screen.hero, 1)) {
                            GameGraphics.screen.hero.takeDamage(20);
                        }
                        break;
                    }
                }
                break;
            }
        }
        // After the kind logic, moveStep and rewindIfLooping run only for visible objects not in state
        // 9. Kinds 20, 47, 14 and 81 skip rewindIfLooping.
        if (this.objectState != 9 && this.drawing) {
            this.moveStep();
            // These four kinds skip rewindIfLooping, so their animations are not rewound here.
            if (this.sequenceIndex != 20 && this.sequenceIndex != 47 && this.sequenceIndex != 14 && this.sequenceIndex != 81) {
                this.rewindIfLooping();
            }
        }
    }
    
    void render() {
        try {
            // Screen position is the world position minus the cursorRect corner. For example,
            // originX 200 with a cursorRect left of 160 draws at x 40.
            this.draw(this.originX - GameGraphics.screen.cursorRect.left, this.originY - GameGraphics.screen.cursorRect.top);
            // One extra copy is drawn per extended step, 16 px apart along direction, matching the
            // cells stamped in tick.
            if (this.stepIndex > 0) {
                for (int i = 1; i <= this.stepIndex; ++i) {
                    this.draw(this.originX + TileMap.dirDx[this.direction] * i * 16 - GameGraphics.screen.cursorRect.left, this.originY + TileMap.dirDy[this.direction] * i * 16 - GameGraphics.screen.cursorRect.top);
                }
            }
        }
        catch (Exception ex) {
            // Any exception from draw is printed and swallowed, so render never throws to its
            // caller.
            ex.printStackTrace();
        }
    }
    
    /**
     * The body is empty, so calling takeDamage on a Creature changes nothing.
     */
    void takeDamage(final int amount) {
    }
}
