/**
 * Runs a tile-placed creature of sequence types 54 to 59. create builds and places it, setupByKind
 * and readFlags set its stats, and tick advances it each frame through stages: 0 is a start delay,
 * 1 is choosing and moving through updateWander, 2 is hurt, 3 is attack, and 4 is dying before
 * stage 9 removal. In stage 1 the mode field chooses between chasing the hero through approach and
 * patrolling through updatePatrol, whose pattern and subState walk the creature out and back
 * around spawnX and spawnY. While drawing, tick also tests three hero collisions: contact damage
 * to the hero, the hero's hits on this creature, and a ranged hit whose damage is set for types 57
 * to 59. The timer field is shared by every elapsed call across stages and patterns, so steps that
 * begin a fresh wait zero it first, while setFrame turns stage, type, phase and direction into an
 * animation part.
 */
public class Item extends Walker
{
    /**
     * Frame counter advanced by elapsed and shared by every wait in tick, updateWander, approach
     * and updatePatrol, so a step that starts a new wait sets it to 0 first.
     */
    int timer;
    /**
     * For type 54 this picks both the element in setupByKind and the three-part animation block in
     * setFrame; create replaces the caller's value from loadedMap for that type.
     */
    int tier = 0;
    /**
     * Values of phase, which updateAttack moves between and setFrame reads only in stage 3.
     */
    static final int PHASE_0 = 0;
    static final int PHASE_1 = 1;
    static final int PHASE_2 = 2;
    static final int PHASE_3 = 3;
    static final int STEP_0 = 0;
    static final int STEP_1 = 1;
    static final int STEP_2 = 2;
    static final int STEP_3 = 3;
    static final int STEP_4 = 4;
    static final int STEP_5 = 5;
    static final int STEP_6 = 6;
    static final int STEP_7 = 7;
    static final int STEP_8 = 8;
    static final int STEP_9 = 9;
    static final int STEP_10 = 10;
    static final int STEP_11 = 11;
    static final int SUB_0 = 0;
    static final int SUB_1 = 1;
    static final int SUB_2 = 2;
    static final int SUB_3 = 3;
    static final int SUB_4 = 4;
    static final int SUB_5 = 5;
    static final int SUB_6 = 6;
    static final int SUB_7 = 7;
    static final int SUB_8 = 8;
    static final int SUB_9 = 9;
    static final int SUB_10 = 10;
    static final int SUB_11 = 11;
    static final int ANIM_0 = 0;
    static final int ANIM_1 = 1;
    static final int ANIM_2 = 2;
    /**
     * Serve both as patrol pattern ids, returned by pickPattern and switched on in updatePatrol,
     * and as animation part numbers in setFrame.
     */
    static final int PART_0 = 0;
    static final int PART_1 = 1;
    static final int PART_2 = 2;
    static final int PART_3 = 3;
    static final int PART_4 = 4;
    static final int PART_5 = 5;
    static final int PART_6 = 6;
    static final int PART_7 = 7;
    static final int PART_8 = 8;
    static final int PART_9 = 9;
    static final int PART_10 = 10;
    static final int PART_11 = 11;
    static final int PART_12 = 12;
    static final int PART_13 = 13;
    static final int PART_14 = 14;
    static final int PART_15 = 15;
    static final int PART_16 = 16;
    static final int PART_17 = 17;
    /**
     * Values of elementClass. immuneSideForElement maps only KIND_0 to KIND_2 to a direction, and
     * tick's slot bonus tests the same three.
     */
    static final int KIND_0 = 0;
    static final int KIND_1 = 1;
    static final int KIND_2 = 2;
    static final int KIND_3 = 3;
    static final int KIND_4 = 4;
    static final int KIND_5 = 5;
    static final int KIND_6 = 6;
    static final int KIND_7 = 7;
    static final int KIND_8 = 8;
    static final int KIND_9 = 9;
    /**
     * Values of mode; updateWander handles MODE_0 to MODE_5.
     */
    static final int MODE_0 = 0;
    static final int MODE_1 = 1;
    static final int MODE_2 = 2;
    static final int MODE_3 = 3;
    static final int MODE_4 = 4;
    static final int MODE_5 = 5;
    static final int MODE_6 = 6;
    static final int MODE_7 = 7;
    static final int MODE_8 = 8;
    static final int MODE_9 = 9;
    static final int MODE_10 = 10;
    static final int MODE_11 = 11;
    static final int MODE_12 = 12;
    /**
     * LEVEL_1 is passed to MovingUnit.spawnTyped when type 56 fires.
     */
    static final int LEVEL_0 = 0;
    static final int LEVEL_1 = 1;
    static final int LEVEL_2 = 2;
    static final int LEVEL_3 = 3;
    static final int LEVEL_4 = 4;
    static final int LEVEL_5 = 5;
    static final int LEVEL_6 = 6;
    static final int LEVEL_7 = 7;
    static final int LEVEL_8 = 8;
    static final int LEVEL_9 = 9;
    static final int LEVEL_10 = 10;
    static final int LEVEL_11 = 11;
    static final int LEVEL_12 = 12;
    static final int LEVEL_13 = 13;
    static final int LEVEL_14 = 14;
    static final int NONE = -1;
    static final int FRAME_0 = 0;
    static final int FRAME_1 = 1;
    static final int FRAME_2 = 2;
    static final int FRAME_3 = 3;
    static final int FRAME_4 = 4;
    /**
     * Facing values passed to setFrame; setFrame maps DIR_0 to DIR_3 to parts.
     */
    static final int DIR_0 = 0;
    static final int DIR_1 = 1;
    static final int DIR_2 = 2;
    static final int DIR_3 = 3;
    static final int DIR_4 = 4;
    static final int DIR_5 = 5;
    static final int FLAG_0 = 0;
    static final int FLAG_1 = 1;
    static final int SIGN_0 = 0;
    static final int SIGN_1 = 1;
    /**
     * Returned by findTileDistance when the hero is missing, not drawing, or outside the type's
     * block; hasTarget treats any negative result as no target.
     */
    static final int NO_TARGET = -1;
    /**
     * Frame count that setPopup loads into popTimer and updateMessage counts down.
     */
    static final int MESSAGE_TIME = 10;

    /**
     * Arrival radius in tiles. approach shifts it left by 4 to get pixels, so reach 3 means under
     * 48 px on one axis.
     */
    int reach;
    /**
     * Raw damage dealt to the hero on collision type 0; tick subtracts the hero's defense and
     * floors the result at 0.
     */
    int contactDamage;
    int actionTimer;
    /**
     * Subtracted from the hero's combined hit in tick, with the result floored at 1.
     */
    int defense;
    int attack;
    boolean invulnerable = false;
    /**
     * A KIND_ value, or -1 for no element; it decides immuneSide and which hero slots add their
     * bonus in tick.
     */
    int elementClass;
    /**
     * Direction taken from elementClass by immuneSideForElement, or -1 when no kind maps to one.
     */
    int immuneSide;
    /**
     * Number of allowed patrol patterns; updatePatrol re-rolls any pattern at or above it.
     */
    int patternCount;
    /**
     * Attack cooldown, decremented on every drawn frame in tick. enterState(3) falls back to stage
     * 1 while it is above 0, and resetSkillTimer sets it to 40 after an attack by types 57 to 59.
     */
    int skillTimer;
    int sightRange;
    /**
     * Frames between chase steps in approach.
     */
    int waitFrames;
    /**
     * Sub-mode of stage 1. It holds -1 until resetState sets MODE_5.
     */
    int mode = -1;
    /**
     * Current patrol pattern, a PART_ value. It holds -1 until setupByKind calls pickPattern.
     */
    int pattern = -1;
    /**
     * Attack phase: 0 while the wind-up plays and 1 after updateAttack has turned to the target.
     */
    int phase = 0;
    boolean locked = false;
    /**
     * Hit effect started when the hero lands a blow. tick drops it once its animation has ended,
     * and render draws it over the creature.
     */
    SpriteAnimator sprite;
    int maxHp;
    /** Step within the current patrol pattern. */
    int subState;
    /**
     * resetState sets this to sequenceIndex + 1, so type 54 gets 55.
     */
    int drawOrder;
    int speedX;
    int speedY;
    /**
     * Stage the creature was in when takeDamage sent it to stage 2.
     */
    int previousStage;
    boolean paused;
    /**
     * Set while the hero isRunningDown, and cleared by updateTrail when its timer runs out; tick
     * calls updateTrail for as long as it is set.
     */
    boolean trailing;
    // Unpacked from param by readFlags.
    int flagTable;
    /**
     * Unpacked by readFlags. enterState(9) counts items 10, 12 and 26 to 28 toward the hero's
     * totals.
     */
    int itemId;
    int itemAmount;
    int extraW;
    /**
     * Unpacked by readFlags. Value 100 marks the boosted variant that readFlags strengthens and
     * that takeDamage and tick's death rewards check; on map 0, values 1 to 3 set health.
     */
    int extraA;

    /**
     * Passes the type and animation index to Walker. create is the path that also places the
     * object and loads its stats.
     */
    public Item(int type, int animation)
    {
        super(type, animation);
    }

    /**
     * Builds, places and initialises an item. It sets direction before enterState so the first
     * frame faces the right way, and it runs resetState only after placement.
     */
    public static Item create(int id, int stage, int direction, int layer, int x, int y, boolean locked, int tier)
    {
        // For type 54 the loaded map overrides the tier argument: map 5 gives 0, map 4 gives 3,
        // map 3 gives 1, and maps 2 and 0 give 2. Any other map keeps the argument.
        if (id == 54) {
            switch (GameGraphics.screen.level.loadedMap) {
                case 5:
                    tier = 0;
                    break;
                case 4:
                    tier = 3;
                    break;
                case 3:
                    tier = 1;
                    break;
                case 2:
                case 0:
                    tier = 2;
                    break;
            }
        }
        // tier * 3 is passed as animation; it matches the three-frame block per tier in setFrame.
        Item ret = new Item(id, tier * 3);
        ret.tier = tier;
        ret.direction = direction;
        ret.locked = locked;
        // This runs before resetState, so setupByKind has not yet loaded skillTimer or pattern for
        // this call.
        ret.enterState(stage);
        ret.layer = layer;
        TileMap.initObjectAt(ret, x, y);
        ret.cell = TileMap.getCell(ret.tileX, ret.tileY, 2);
        // resetState reads tileX and tileY, so it runs after the placement that the cell lookup
        // also relies on.
        ret.resetState();
        return ret;
    }

    /**
     * Reloads the type's stats and centres spawn and origin on the tile: tile 3 gives 3 * 16 + 8 =
     * 56 px. subState 0 and MODE_5 restart both the patrol and the choosing loop.
     */
    void resetState()
    {
        setupByKind();
        spawnX = originX = tileX * 16 + 8; // 出生位置
        spawnY = originY = tileY * 16 + 8; // 出生位置
        subState = 0;
        drawOrder = (sequenceIndex + 1);
        mode = Item.MODE_5; // 选择的状态
    }

    /**
     * Loads fixed stats for the current sequenceIndex. An unlisted type keeps its previous values
     * but still gets a pattern from pickPattern.
     */
    private void setupByKind()
    {
        switch (sequenceIndex) {
            case 54:
                maxHp = 20;
                health = 20;
                reach = 2;
                speedX = speedY = 1;
                speed = 1;
                contactDamage = 5;
                actionTimer = 20;
                defense = 2;
                attack = 1;
                // patternCount bounds the patrol pattern in updatePatrol.
                patternCount = 3;
                // A negative skillTimer lets an attack start at once; enterState(3) refuses only
                // while it is above 0.
                skillTimer = -1;
                sightRange = 128;
                waitFrames = 3;
                // For type 54, the tier picks the element and tier 3 also raises defense to 15.
                // Any tier outside 0 to 3 leaves elementClass unchanged.
                switch (tier) {
                    case 0:
                        elementClass = KIND_0;
                        break;
                    case 1:
                        elementClass = KIND_2;
                        break;
                    case 2:
                        elementClass = KIND_1;
                        break;
                    case 3:
                        elementClass = KIND_4;
                        defense = 15;
                        break;
                }
                // Only KIND_0 to KIND_2 map to a side, so elementClass -1 gives immuneSide -1.
                immuneSide = immuneSideForElement();
                break;
            case 55:
                maxHp = 30;
                health = 30;
                reach = 2;
                speedX = speedY = 3;
                speed = 3;
                contactDamage = 7;
                actionTimer = 20;
                defense = 2;
                attack = 2;
                patternCount = 3;
                skillTimer = -1;
                sightRange = 128;
                waitFrames = 3;
                // With elementClass -1, no slot bonus case in tick matches, so type 55 never takes
                // the element bonus.
                elementClass = -1;
                immuneSide = immuneSideForElement();
                break;
            case 56:
                maxHp = 40;
                health = 40;
                reach = 3;
                speedX = speedY = 3;
                speed = 3;
                contactDamage = 10;
                actionTimer = 20;
                defense = 2;
                attack = 3;
                patternCount = 4;
                skillTimer = 30;
                sightRange = 128;
                waitFrames = 3;
                elementClass = KIND_1;
                immuneSide = immuneSideForElement();
                break;
            case 57:
                maxHp = 40;
                health = 40;
                reach = 3;
                speedX = speedY = 3;
                speed = 3;
                contactDamage = 5;
                actionTimer = 20;
                defense = 2;
                attack = 4;
                patternCount = 4;
                skillTimer = 30;
                sightRange = 128;
                waitFrames = 3;
                elementClass = KIND_0;
                immuneSide = immuneSideForElement();
                break;
            case 58:
                maxHp = 60;
                health = 60;
                reach = 3;
                speedX = speedY = 3;
                speed = 3;
                contactDamage = 2;
                actionTimer = 20;
                defense = 6;
                attack = 4;
                patternCount = 4;
                skillTimer = 30;
                sightRange = 128;
                waitFrames = 3;
                elementClass = -1;
                immuneSide = immuneSideForElement();
                break;
            case 59:
                maxHp = 40;
                health = 40;
                reach = 3;
                speedX = speedY = 3;
                speed = 3;
                contactDamage = 5;
                actionTimer = 20;
                defense = 3;
                attack = 4;
                patternCount = 4;
                skillTimer = 30;
                sightRange = 128;
                waitFrames = 3;
                elementClass = KIND_2;
                immuneSide = immuneSideForElement();
                break;
        }
        // pickPattern also sets rangeX, rangeY, walkX and walkY, so the patrol sizes are ready
        // before the first pattern step.
        pattern = pickPattern();
    }

    /**
     * Only KIND_0, KIND_1 and KIND_2 have a side; every other value, including -1, gives -1.
     */
    public int immuneSideForElement()
    {
        switch (elementClass) {
            case KIND_0:
                return DIR_1;
            case KIND_1:
                return DIR_0;
            case KIND_2:
                return DIR_3;
            case KIND_3:
                return -1;
            case KIND_4:
                return -1;
            default:
                return -1;
        }
    }

    /**
     * Every type reaches the default branch, so after an attack the cooldown is 40 frames, counted
     * down in tick.
     */
    public void resetSkillTimer()
    {
        switch (sequenceIndex) {
            default:
                skillTimer = 40;
                break;
        }
    }

    // ---------- Active update ----------
    public void updateWander()
    {
        // Runs stage 1 by mode: MODE_1 decides, MODE_2 backs off, MODE_3 chases or patrols, and
        // MODE_4 pauses before deciding again, while MODE_0 and MODE_5 move on to MODE_3.
        switch (mode) {
            case MODE_0:
                setMode(MODE_3);
                return;
            case MODE_1:
                // chooseAction may set a mode or start an attack. If the hero is then outside the
                // type's block, setMode(MODE_5) replaces the mode it chose.
                chooseAction();
                if (!hasTarget()) {
                    setMode(MODE_5);
                }
                break;
            case MODE_2: {
                // Heads for homeX and homeY minus the one-tile step toward the target that setMode
                // stored, which is a tile on the far side from the hero. Once moveToward returns
                // true it turns to MODE_3.
                boolean moreState = moveToward(homeX - moveDx, homeY - moveDy, speed);
                if (moreState) {
                    setMode(MODE_3);
                }

            }
            break;
            case MODE_3: {
                // The test passes when either axis is within 112 px, not both. A hero 200 px away
                // horizontally but 50 px vertically is still chased.
                if (Math.abs(originX - targetX) < 112 || Math.abs(originY - targetY) < 112) {
                    approach(targetX, targetY);
                } else {
                    this.updatePatrol();
                }
                break;
            }
            case MODE_4:
                // elapsed without autoRepeat restarts timer, so MODE_4 waits 20 frames and then
                // goes back to deciding.
                if (elapsed(20, false)) {
                    setMode(MODE_1);
                }
                break;
            case MODE_5:
                if (hasTarget()) {
                    setMode(MODE_3);
                } else {
                    setMode(MODE_3);
                }
                break;
        }
    }

    /**
     * Advances the current patrol pattern by one step and removes the object from its map cell
     * first. Walking patterns switch between a facing change that waits for animationEnded and a
     * moveToward leg run every third frame, and each one ends by setting pattern to PART_2 to
     * rest.
     */
    public void updatePatrol() {
        TileMap.removeObjectCell(this);
        int maxPattern = patternCount - 1;
        // patternCount - 1 caps pattern: 3 allows PART_0 to PART_2, and 4 adds PART_3. An
        // out-of-range or unset (-1) pattern is re-rolled and the step waits a frame.
        if (pattern > maxPattern || pattern < 0) {
            pattern = pickPattern();
            return;
        }
        switch(pattern) {
        // PART_0 faces DIR_3, walks to spawnX + rangeX, waits 10 frames, then walks back to spawn.
        case PART_0:
            switch(subState) {
                case 0:
                    if (animationEnded) {
                        timer = 0;
                        setFrame(objectState, DIR_3);
                        subState = 1;
                    }
                    break;
                case 1:
                    // elapsed(3, false) lets moveToward run only on every third frame, and
                    // subState advances once moveToward returns true.
                    if (elapsed(3, false) && moveToward(spawnX + rangeX, spawnY, speed)) {
                        setFrame(objectState, DIR_2);
                        subState = 2;
                    }
                    break;
                case 2:
                    // With autoRepeat the count keeps growing past 10, so after the wait this step
                    // only needs animationEnded; timer is zeroed before the next leg.
                    if (elapsed(10, true) && animationEnded) {
                        timer = 0;
                        setFrame(objectState, DIR_1);
                        subState = 3;
                    }
                    break;
                case 3:
                    if (elapsed(3, false) && moveToward(spawnX, spawnY, speed)) {
                        subState = 0;
                        pattern = PART_2;
                    }
                    break;
            }
            break;
        // PART_1 walks a rectangle: to spawnX + walkX, then down by walkY, back to spawnX at that
        // height, then up to spawn.
        case PART_1:
            switch(subState) {
                case 0:
                    if (animationEnded) {
                        timer = 0;
                        setFrame(objectState, DIR_3);
                        subState = 1;
                    }
                    break;
                case 1:
                    if (elapsed(3, false) && moveToward(spawnX + walkX, spawnY, speed)) {
                        setFrame(objectState, DIR_2);
                        subState = 2;
                    }
                    break;
                case 2:
                    if (elapsed(10, true) && animationEnded) {
                        setFrame(objectState, DIR_2);
                        subState = 3;
                    }
                    break;
                case 3:
                    if (elapsed(3, false) && moveToward(spawnX + walkX, spawnY + walkY, speed)) {
                        setFrame(objectState, DIR_1);
                        // walkY is replaced by the vertical distance actually travelled, so the
                        // return leg uses where it stopped. pickPattern sets it back to 32 or 48.
                        walkY = originY - spawnY;
                        subState = 4;
                    }
                    break;
                case 4:
                    if (elapsed(10, true) && animationEnded) {
                        timer = 0;
                        setFrame(objectState, DIR_1);
                        subState = 5;
                    }
                    break;
                case 5:
                    if (elapsed(3, false) && moveToward(spawnX, spawnY + walkY, speed)) {
                        setFrame(objectState, DIR_0);
                        subState = 6;
                    }
                    break;
                case 6:
                    if (elapsed(10, true) && animationEnded) {
                        timer = 0;
                        setFrame(objectState, DIR_0);
                        subState = 7;
                    }
                    break;
                case 7:
                    if (elapsed(3, false) && moveToward(spawnX, spawnY, speed)) {
                        subState = 0;
                        pattern = PART_2;
                    }
                    break;
            }
            break;
        case PART_2:
            // autoRepeat keeps the timer running, so once 20 frames pass this fires every frame
            // until animationEnded lets the next pattern start.
            if (elapsed(20, true))
                if (animationEnded) {
                    timer = 0;
                    subState = 0;
                    setFrame(objectState, DIR_2);
                    pattern = pickPattern();
                }
            break;
        // PART_3 mirrors PART_0 on the vertical axis. It uses rangeX as the distance, and
        // pickPattern sets rangeX and rangeY to the same 48.
        case PART_3:
            switch(subState) {
                case 0:
                    if (animationEnded) {
                        timer = 0;
                        setFrame(objectState, DIR_2);
                        subState = 1;
                    }
                    break;
                case 1:
                    if (elapsed(3, false) && moveToward(spawnX, spawnY + rangeX, speed)) {
                        setFrame(objectState, DIR_0);
                        subState = 2;
                    }
                    break;
                case 2:
                    if (elapsed(10, true) && animationEnded) {
                        timer = 0;
                        setFrame(objectState, DIR_0);
                        subState = 3;
                    }
                    break;
                case 3:
                    if (elapsed(3, false) && moveToward(spawnX, spawnY, speed)) {
                        subState = 0;
                        pattern = PART_2;
                    }
                    break;
            }
        }

        // Registers the object in its map cell again at its position after the step's movement.
        TileMap.placeObjectCell(this);
    }

    /**
     * Draws a roll with randomInRange(0, 100) and uses cumulative thresholds per type to pick the
     * next mode or an attack. A hero outside the type's block sends the creature back to MODE_5
     * without a roll.
     */
    void chooseAction() {
        int distTiles = findTileDistance();
        if (distTiles >= 0) {
            int actionPct = GameGraphics.randomInRange(0, 100);
            switch (this.sequenceIndex) {
                // Type 54 backs off (MODE_2) on 20 or below and chases (MODE_3) otherwise.
                case 54:
                    if (actionPct <= 20) {
                        setMode(2);
                    } else if (actionPct <= 100) {
                        setMode(3);
                    }
                    break;
                // Type 55 backs off on 15 or below, pauses (MODE_4) on 16 to 30, and chases
                // otherwise.
                case 55:
                    if (actionPct <= 15) {
                        setMode(2);
                    } else if (actionPct <= 30) {
                        setMode(4);
                    } else if (actionPct <= 100) {
                        setMode(3);
                    }
                    break;
                // Distance 1 means three tiles out on an axis. There, type 56 chases on 10 or
                // below and otherwise tries an attack; closer in it pauses on 20 or below, backs
                // off on 21 to 40, and attacks otherwise.
                case 56:
                    if (distTiles == 1) {
                        if (actionPct <= 10) {
                            setMode(3);
                        } else if (actionPct <= 100) {
                            // enterState(3) starts an attack, but falls back to stage 1 while
                            // skillTimer is positive.
                            enterState(3);
                        }
                    } else if (actionPct <= 20) {
                        setMode(4);
                    } else if (actionPct <= 40) {
                        setMode(2);
                    } else if (actionPct <= 100) {
                        enterState(3);
                    }
                    break;
                case 57:
                case 58:
                case 59:
                    // At distance 1, types 57 to 59 chase on 25 or below, pause on 26 to 50, and
                    // otherwise attack if lined up. Closer in, they back off on 10 or below, pause
                    // on 11 to 30, chase on 31 to 60, and attack otherwise without a line-up
                    // check.
                    if (distTiles == 1) {
                        if (actionPct <= 25) {
                            setMode(3);
                        } else if (actionPct <= 50) {
                            setMode(4);
                        } else if (actionPct <= 100) {
                            // Attack only when lined up within 48 px on one axis. Otherwise take
                            // MODE_3, and the break leaves the sequenceIndex switch so enterState(3) is
                            // skipped.
                            if (Math.abs(originX - targetX) < 48) {
                            } else if (Math.abs(originY - targetY) < 48) {
                            } else {
                                setMode(3);
                                break;
                            }
                            enterState(3);
                        }
                    } else if (actionPct <= 10) {
                        setMode(2);
                    } else if (actionPct <= 30) {
                        setMode(4);
                    } else if (actionPct <= 60) {
                        setMode(3);
                    } else if (actionPct <= 100) {
                        enterState(3);
                    }
                    break;
            }
        } else {
            mode = MODE_5;
        }
    }

    /**
     * Also loads the patrol sizes for the type. An unlisted type keeps its old sizes and rests
     * with PART_2. Example: type 56 with a roll of 60 gets PART_3, because 60 is above 45 and at
     * most 70.
     */
    public int pickPattern()
    {
        int roll = GameGraphics.randomInRange(0, 100);
        switch (sequenceIndex) {
            case 54:
            case 55:
                rangeX = 48; rangeY = 48; walkX = 32; walkY = 32;
                // The roll is cumulative: 0-20 rests (PART_2), 21-50 is PART_0, the rest PART_1.
                // 54 and 55 never get PART_3, which fits their patternCount of 3.
                if (roll <= 20) return PART_2;
                else if (roll <= 50) return PART_0;
                else if (roll <= 100) return PART_1;
                break;
            case 56:
            case 58:
            case 59:
                rangeX = 48; rangeY = 48; walkX = 32; walkY = 32;
                if (roll <= 20) return PART_2;
                else if (roll <= 45) return PART_0;
                else if (roll <= 70) return PART_3;
                else if (roll <= 100) return PART_1;
                break;
            case 57:
                // Type 57 walks 48 px legs in PART_1, where the other types walk 32 px.
                rangeX = 48; rangeY = 48; walkX = 48; walkY = 48;
                if (roll <= 20) return PART_2;
                else if (roll <= 45) return PART_0;
                else if (roll <= 70) return PART_3;
                else if (roll <= 100) return PART_1;
                break;
        }
        return PART_2;
    }

    /**
     * Every waitFrames frames, turns toward the target and steps toward it. When moveToward
     * returns true and the target is within reach tiles on either axis, it switches to MODE_1 to
     * choose an action.
     */
    public void approach(int tx, int ty)
    {
        if (elapsed(waitFrames, false)) {
            updateFacing(tx, ty);
            boolean inReach = moveToward(tx, ty, speed);
            if (inReach && (Math.abs(originY - ty) < reach << 4 || Math.abs(originX - tx) < reach << 4)) {
                setMode(1);
            }
        }
    }

    public void idle() {
    }

    /**
     * Runs the attack in two animation cycles. The first end moves to phase 1 and replays the
     * frame facing the target; the second end releases the attack, resets phase and goes back to
     * stage 1.
     */
    public void updateAttack()
    {
        if (animationEnded) {
            if (phase == 0) {
                phase = 1;
                direction = getDirectionTo(targetX, targetY);
                setFrame(objectState, direction);
            } else {
                // Type 56 fires a MovingUnit of type 70 from an offset that depends on facing: 50
                // px above for DIR_0, 23 px above for DIR_2, and 18 px to the side and 10 up for
                // DIR_1 and DIR_3.
                if (sequenceIndex == 56) { // 按朝向发射
                    direction = getDirectionTo(targetX, targetY);
                    switch (direction) {
                    case DIR_0:
                        MovingUnit.spawnTyped(70, 6,
                                originX, originY - 50, DIR_0, 6, 20, LEVEL_1, false, 56);
                        break;
                    case DIR_1:
                        MovingUnit.spawnTyped(70, 8,
                                originX - 18, originY - 10, DIR_1, 6, 20, LEVEL_1, false, 56);
                        break;
                    case DIR_2:
                        MovingUnit.spawnTyped(70, 7,
                                originX, originY - 23, DIR_2, 6, 20, LEVEL_1, false, 56);
                        break;
                    case DIR_3:
                        MovingUnit.spawnTyped(70, 8,
                                originX + 18, originY - 10, DIR_3, 6, 20, LEVEL_1, true, 56);
                        break;
                    }
                    phase = 0;
                } else {
                    switch (sequenceIndex) {
                        case 57:
                        case 58:
                        case 59:
                            // The cooldown restarts only after skillTimer has gone below 0; it
                            // then starts again at 40 and counts down in tick.
                            if (skillTimer < 0) {
                                resetSkillTimer();
                            }
                            break;
                    }
                    phase = 0;
                }
                enterState(1);
            }
        }
    }

    /**
     * Ignores zero damage. Otherwise it shows a popup, lowers health with a floor of 0, and sends
     * the creature to stage 2 (hurt) or stage 4 (dying).
     */
    public void takeDamage(int dmg)
    {
        if (dmg == 0) return;
        // A type 58 with extraA 100 takes no damage unless hero.currentSlot is 13. The hit raises
        // startScriptBlock(57) instead.
        if (extraA == 100 && sequenceIndex == 58) {
            if (GameGraphics.screen.hero.currentSlot != 13) {
                GameGraphics.screen.startScriptBlock(57);
                return;
            }
        }
        setHitFlag(false);
        // The popup's boldness comes from atBase as tick last set it.
        setPopup(dmg, originX, originY, atBase);
        health = Math.max(0, health - dmg);
        if (health > 0) {
            getDirectionTo(targetX, targetY);
            // enterState(2) zeroes hurtSteps, which tick uses to count the hurt frames.
            previousStage = objectState;
            enterState(2);
        } else {
            enterState(4);
        }
    }

    /**
     * Adds one frame to timer and reports whether waitFrames has been reached. Without autoRepeat,
     * timer restarts on success, so elapsed(3, false) is true every third call; with autoRepeat,
     * every later call is true until something zeroes timer.
     */
    boolean elapsed(int waitFrames, boolean autoRepeat)
    {
        timer++;
        if (timer >= waitFrames) {
            if (!autoRepeat) timer = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to a stage after stage-specific setup: stage 1 restarts the choosing loop, stage 2
     * zeroes hurtSteps, and stage 3 becomes stage 1 while skillTimer is above 0. Stage 9 is
     * removal: instead of a frame it counts the dropped item, hides the object and clears its map
     * cell.
     */
    void enterState(int stage)
    {
        switch (stage) {
            case 1: // 选择步骤
                subState = 0;
                mode = MODE_5;
                break;
            case 2:
                hurtSteps = 0;
                break;
            case 3:
                if (skillTimer > 0) {
                    enterState(1);
                    return;
                }
                break;
        }
        setObjectState(stage);
        if (stage != 9) {
            setFrame(stage, direction);
        } else {
            // Items 10 and 12 count in hero slots 3 and 4. Their flag is set when the count
            // reaches that slot's itemWeights, and set again on each later drop.
            if (itemId == 10) {
                GameGraphics.screen.hero.itemCounts[3]++;
                if (GameGraphics.screen.hero.itemCounts[3] >= GameGraphics.screen.hero.itemWeights[3]) {
                    GameGraphics.screen.setFlagAt(flagTable, itemId, true);
                }
            } else if (itemId == 12) {
                GameGraphics.screen.hero.itemCounts[4]++;
                if (GameGraphics.screen.hero.itemCounts[4] >= GameGraphics.screen.hero.itemWeights[4]) {
                    GameGraphics.screen.setFlagAt(flagTable, itemId, true);
                }
            } else if (itemId == 26 || itemId == 27 || itemId == 28) {
                GameGraphics.screen.hero.itemCounts[2]++;
                switch (itemId) {
                case 26:
                    GameGraphics.screen.hero.itemCounts[0]++;
                    GameGraphics.screen.setFlagAt(flagTable, itemId, true);
                    break;
                case 27:
                    GameGraphics.screen.hero.itemCounts[1]++;
                    GameGraphics.screen.setFlagAt(flagTable, itemId, true);
                    break;
                }
                if (GameGraphics.screen.hero.itemCounts[2] >= GameGraphics.screen.hero.itemWeights[2]) {
                    GameGraphics.screen.setFlagAt(flagTable, FLAG_0, true);
                }
            }
            drawing = false;
            TileMap.clearCellAt(tileX, tileY, layer);
        }
    }

    /**
     * Faces the target first. For MODE_2 and MODE_3 it records one tile step toward the target in
     * moveDx and moveDy, and MODE_3 also makes the current position the new home; other modes only
     * store the value.
     */
    void setMode(int mode) {
        updateFacing(targetX, targetY);
        switch (mode) {
            case MODE_2:
            case MODE_3:
                if (mode == MODE_3) {
                    homeX = originX; // 中心位置
                    homeY = originY; // 中心位置
                }
                direction = getDirectionTo(targetX, targetY);
                // A negative direction leaves moveDx and moveDy as they were.
                if (direction >= 0) {
                    moveDx = 16 * TileMap.dirDx[direction];
                    moveDy = 16 * TileMap.dirDy[direction];
                }
                break;
        }
        this.mode = mode;
    }

    /**
     * Runs one frame. It refreshes the target, steps the current stage, then while drawing counts
     * timers down, moves, and tests the three hero collisions; the trail runs after that and the
     * popup last. An exception inside is printed with the type and stage, and updateMessage still
     * runs.
     */
    @Override
    void tick()
    {
        // Every stage below reads targetX and targetY, so the hero's position must be copied
        // before them.
        syncTarget();
        try {
            if (drawing) {
                switch (objectState) {
                    case 0:
                        // Stage 0 holds for 20 frames before choosing starts.
                        if (elapsed(20, false)) {
                            enterState(1);
                        }
                        break;
                    case 1: { // 活动的选择步骤
                        updateWander();
                    }
                    break;

                    case 2: {
                        // Hurt stage: 12 extra moveStep calls, then back to choosing. enterState(2)
                        // zeroes hurtSteps.
                        if (hurtSteps < 12) {
                            hurtSteps++;
                            moveStep();
                        } else {
                            enterState(1);
                        }
                    }
                    break;

                    case 3: {
                        updateAttack();
                    }
                    break;

                    // A dying object waits for animationEnded before removal.
                    case 4:
                        if (animationEnded) {
                            popTimer = 0;
                            // enterState(9) runs first, so drops are counted before the layer
                            // rewards below.
                            enterState(9);
                            // Per-map rewards for the defeat, keyed on loadedMap.
                            switch (GameGraphics.screen.level.loadedMap) {
                                case 0:
                                    break;
                                case 2: {
                                    // Without flags[63], a type 56 with extraA 100 raises
                                    // startScriptBlock(34).
                                    if (sequenceIndex == 56 && extraA == 100 && !GameGraphics.screen.flags[63]) {
                                        GameGraphics.screen.startScriptBlock(34);
                                    }
                                    // With flags[63] set, a defeat counts when randomBelow(10) is
                                    // under 6. It adds to hero slot 5 and screen count 46, and
                                    // reaching exactly itemWeights[5] ends scriptedMode and sets
                                    // flag 20 in table FLAG_0.
                                    if (GameGraphics.screen.flags[63] && GameGraphics.randomBelow(10) < 6) {
                                        GameGraphics.screen.hero.itemCounts[5]++;
                                        GameGraphics.screen.itemCounts[46]++;
                                        if (GameGraphics.screen.hero.itemCounts[5] == GameGraphics.screen.hero.itemWeights[5]) {
                                            GameGraphics.screen.level.scriptedMode = false;
                                            GameGraphics.screen.setFlagAt(FLAG_0, 20, true);
                                        }
                                    }
                                }
                                break;
                                case 3: {
                                    if (sequenceIndex == 59 && extraA == 100) {
                                        GameGraphics.screen.startScriptBlock(53);
                                    }
                                }
                                // 第 3 层同样执行下面的检查
                                case 4: {
                                    // Reached on map 4 and, by fall-through, on map 3: a boosted
                                    // type 58 sets flag 45 in table FLAG_0 and starts script block
                                    // 60.
                                    if (sequenceIndex == 58 && extraA == 100) {
                                        GameGraphics.screen.setFlagAt(FLAG_0, 45, true);
                                        GameGraphics.screen.startScriptBlock(60);
                                    }
                                }
                                break;
                                case 5: {
                                    // On map 5, a boosted type 57 gives item 14 through addItem.
                                    if (sequenceIndex == 57 && extraA == 100) {
                                        GameGraphics.screen.addItem(14, 1, true);
                                    }
                                }
                                break;
                            }
                        }
                        break;
                }
                actionTimer--;
                // After a cooldown runs out, skillTimer keeps falling below 0, which is the state
                // resetSkillTimer in updateAttack waits for.
                skillTimer--;
                if (actionTimer < 0) {
                    if (objectState != 4 && objectState != 9) {
                    }
                }
                // This moveStep runs on every drawn frame, on top of the extra calls in stage 2
                // and in updateTrail.
                moveStep();
                if (sprite != null && sprite.animationEnded) sprite = null;
                if (checkCollision(GameGraphics.screen.hero, 0)) { // 有人物存在 范围攻击
                    int heroDefense = GameGraphics.screen.hero.getDefense(false);
                    // Damage is contactDamage minus the hero's getDefense(false), floored at 0:
                    // contactDamage 5 against 2 gives 3, and anything from 5 up gives 0.
                    int dmg1 = Math.max(0, contactDamage - heroDefense);
                    // The hit lands only when the hero isInterruptible, and setHitFlag(true) runs
                    // only then.
                    if (GameGraphics.screen.hero.isInterruptible()) {
                        GameGraphics.screen.hero.takeDamage(dmg1);
                        setHitFlag(true);
                    }
                }
                if (checkCollision(GameGraphics.screen.hero, 2)) { // 有人物存在 碰撞掉血
                    // This return leaves tick() entirely. The range check, the trail handling
                    // and updateMessage are all skipped for this frame.
                    if (!isPathClear(GameGraphics.screen.hero,this))
                        return;
                    // dmg2 adds up the hero's hit from three parts: the slot bonus for a matching
                    // element, an attackRoll share for the active skill, and the hidden-and-riding
                    // bonus.
                    int dmg2 = 0;
                    // attackRoll feeds the skill bonus. atBase marks attackRoll equal to
                    // hero.attackMax and makes the popup bold.
                    int slotBonus = GameGraphics.screen.hero.getAttack(true);
                    int attackRoll = GameGraphics.screen.hero.getAttack(false);
                    atBase = attackRoll == GameGraphics.screen.hero.attackMax;
                    // slotBonus is added when the hero's slot matches this
                    // elementClass: 3 and 8 against KIND_1, 5 and 10 against KIND_2, 9 and 14
                    // against KIND_0.
                    switch (GameGraphics.screen.hero.currentSlot) {
                        case 3:
                            if (elementClass == KIND_1) {
                                dmg2 += slotBonus;
                            }
                            break;
                        case 5:
                            if (elementClass == KIND_2) {
                                dmg2 += slotBonus;
                            }
                            break;
                        case 8:
                            if (elementClass == KIND_1) {
                                dmg2 += slotBonus;
                            }
                            break;
                        case 9:
                            if (elementClass == KIND_0) {
                                dmg2 += slotBonus;
                            }
                            break;
                        case 10:
                            if (elementClass == KIND_2) {
                                dmg2 += slotBonus;
                            }
                            break;
                        case 14:
                            if (elementClass == KIND_0) {
                                dmg2 += slotBonus;
                            }
                            break;
                    }
                    // Skill damage counts only while the hero is in stage 3. Example: skill 12
                    // with attackRoll 4 adds 8, and skill 1 without riding adds 5.
                    if (GameGraphics.screen.hero.objectState == 3) {
                        switch (GameGraphics.screen.hero.skillType) {
                            case 0:
                                dmg2 += attackRoll;
                                break;
                            case 1:
                            case 2:
                                if (GameGraphics.screen.hero.isRiding) {
                                    // This is 1.5 times attackRoll, rounded down: 5 gives 7.
                                    dmg2 += (attackRoll * 3) >> 1;
                                } else {
                                    dmg2 += attackRoll + 1;
                                }
                                break;
                            case 3:
                                if (GameGraphics.screen.hero.isRiding) {
                                    dmg2 += attackRoll << 1;
                                }
                                break;
                            case 4:
                                dmg2 += attackRoll + GameGraphics.randomInRange(2, 5);
                                break;
                            case 12:
                                dmg2 += attackRoll << 1;
                                break;
                        }
                    }
                    if (GameGraphics.screen.hero.isHidden) {
                        if (GameGraphics.screen.hero.isRiding) {
                            dmg2 += 5;
                        }
                    }
                    // The floor of 1 means a landed hit deals at least 1 point: dmg2 7 against
                    // defense 15 gives 1, and so does dmg2 0 with no bonuses.
                    int dmg = Math.max(1, dmg2 - defense);
                    // A dying or removed creature, in stage 4 or 9, takes no further hits.
                    if (objectState != 4 && objectState != 9) {
                        if (sprite == null) {
                            // One hit effect at a time; tick drops it once it has ended.
                            sprite = new SpriteAnimator(78, 0);
                        }
                        takeDamage(dmg);
                        setHitFlag(false);
                        // Slot 7 heals the hero by 1 when randomBelow(2) returns 0, capped at
                        // PlayerCharacter.MAX_ENERGY.
                        if (GameGraphics.screen.hero.currentSlot == 7
                                && GameGraphics.randomBelow(2) == 0) {
                            GameGraphics.screen.hero.health = Math.min(PlayerCharacter.MAX_ENERGY, GameGraphics.screen.hero.health + 1);
                        }
                        // rideTimer grows by 1 per hit and stops at hero.rideTimerMax.
                        GameGraphics.screen.hero.rideTimer
                                = Math.min(GameGraphics.screen.hero.rideTimerMax, GameGraphics.screen.hero.rideTimer + 1);
                    }
                }
                // Collision type 1 deals a fixed 10 for type 57 and 15 for types 58 and 59, and 0
                // for others. It is reduced by the hero's defense with a floor of 0: 15 against 4
                // gives 11.
                if (checkCollision(GameGraphics.screen.hero, 1)) { // 有人物存在 远距离伤害
                    int heroDefense = GameGraphics.screen.hero.getDefense(false);
                    int dmg = 0;
                    switch (sequenceIndex) {
                        case 57:
                            dmg = 10;
                            break;
                        case 58:
                        case 59:
                            dmg = 15;
                            break;
                    }
                    int dmg1 = Math.max(0, dmg - heroDefense);
                    if (GameGraphics.screen.hero.isInterruptible()) {
                        GameGraphics.screen.hero.takeDamage(dmg1);
                        setHitFlag(true);
                    }
                }
            }
            // This runs even when the creature is not drawing. If isRunningDown clears while a
            // trail is active, trailTimer is zeroed here, so the next updateTrail ends the trail
            // and deals its 50 damage that frame.
            if (GameGraphics.screen.hero.isRunningDown) {
                trailing = true;
            } else {
                if (GameGraphics.screen.shakeKind == 0) {
                    GameGraphics.screen.shakeCount = 0;
                }
                trailTimer = 0;
            }
            if (trailing) updateTrail();
        } catch (Exception e) {
            System.out.println("敌人逻辑ERROR! ID:" + sequenceIndex + "; STATE:" + objectState);
            e.printStackTrace();
        }
        updateMessage();
    }

    /**
     * Draws relative to cursorRect, shifted by randomInRange(-2, 2) on each axis in stage 2, then
     * the trail, hit effect and damage number on top. An exception skips the rest of that frame's
     * drawing.
     */
    @Override
    void render()
    {
        try {
            if (objectState == 2) { // 受伤时抖动
                draw(originX + GameGraphics.randomInRange(-2, 2) - GameGraphics.screen.cursorRect.left,
                        originY + GameGraphics.randomInRange(-2, 2) - GameGraphics.screen.cursorRect.top);
            } else {
                draw(originX - GameGraphics.screen.cursorRect.left, originY - GameGraphics.screen.cursorRect.top);
            }

            if (trail != null) trail.render();

            if (sprite != null) sprite.draw(originX - GameGraphics.screen.cursorRect.left, originY - GameGraphics.screen.cursorRect.top);
            drawMessage();
        } catch (Exception e) {
        }
    }

    /**
     * Hides the object and clears paused. The stage and map cell are left as they are.
     */
    public void deactivate()
    {
        paused = false;
        drawing = false;
    }

    /**
     * The animation part comes from stage, sequenceIndex and direction. Unlisted types and directions
     * outside 0-3 leave part 0, and mirrored is cleared first so it applies only where set.
     */
    void setFrame(int stage, int direction) {
        if (stage == 9) {
            return;
        }
        this.direction = direction;
        int part = 0;
        mirrored = false;
        switch (stage) {
            case 0:
                switch(sequenceIndex) {
                    // Type 54 uses one three-part block per tier: tier * 3 for idle, walk and
                    // attack, +1 for hurt and +2 for dying. Tier 2 idle is part 6 and tier 2 dying
                    // is part 8.
                    case 54: part = tier * 3 + PART_0; break;
                    case 55:
                        // Type 55 mirrors the DIR_3 part for DIR_1, while types 57 to 59 mirror
                        // the DIR_1 part for DIR_3.
                        switch(this.direction) {
                    case DIR_0: part = 8; break;
                    case DIR_1: part = 4; mirrored = true; break;
                    case DIR_2: part = 0; break;
                    case DIR_3: part = 4; break;
                        }
                        break;
                    case 56: part = PART_0; break;
                    case 57:
                        switch(this.direction) {
                            case DIR_0: part = 12; break;
                            case DIR_1: part = 6; break;
                            case DIR_2: part = 0; break;
                            case DIR_3: part = 6; mirrored = true; break;
                        }
                        break;
                    case 58:
                        switch(this.direction) {
                            case DIR_0: part = 0; break;
                            case DIR_1: part = 6; break;
                            case DIR_2: part = 0; break;
                            case DIR_3: part = 6; mirrored = true; break;
                        }
                        break;
                    case 59:
                        switch(this.direction) {
                            case DIR_0: part = 8; break;
                            case DIR_1: part = 4; break;
                            case DIR_2: part = 0; break;
                            case DIR_3: part = 4; mirrored = true; break;
                        }
                        break;
                }

                break;
            case 1:
                switch(sequenceIndex) {
                    case 54: part = tier * 3 + PART_0; break;
                    case 55:
                        switch(this.direction) {
                            case DIR_0: part = 9; break;
                            case DIR_1: part = 5; mirrored = true; break;
                            case DIR_2: part = 1; break;
                            case DIR_3: part = 5; break;
                        }
                        break;
                    case 56: part = PART_0; break;
                    case 57:
                        switch(this.direction) {
                            case DIR_0: part = 13; break;
                            case DIR_1: part = 7; break;
                            case DIR_2: part = 1; break;
                            case DIR_3: part = 7; mirrored = true; break;
                        }
                        break;
                    case 58:
                        switch(this.direction) {
                            case DIR_0: part = 0; break;
                            case DIR_1: part = 6; break;
                            case DIR_2: part = 0; break;
                            case DIR_3: part = 6; mirrored = true; break;
                        }
                        break;
                    case 59:
                        switch(this.direction) {
                            case DIR_0: part = 8; break;
                            case DIR_1: part = 4; break;
                            case DIR_2: part = 0; break;
                            case DIR_3: part = 4; mirrored = true; break;
                        }
                        break;
                }
                break;
            case 2:
                switch(sequenceIndex) {
                    case 54: part = tier * 3 + PART_1; break;
                    case 55:
                        switch(this.direction) {
                        case DIR_0: part = 10; break;
                        case DIR_1: part = 6; mirrored = true; break;
                        case DIR_2: part = 2; break;
                        case DIR_3: part = 6; break;
                        }
                        break;
                    case 56: part = PART_1; break;
                    case 57:
                        switch(this.direction) {
                            case DIR_0: part = 16; break;
                            case DIR_1: part = 10; break;
                            case DIR_2: part = 4; break;
                            case DIR_3: part = 10; mirrored = true; break;
                        }
                        break;
                    case 58:
                        switch(this.direction) {
                            case DIR_0: part = 4; break;
                            case DIR_1: part = 9; break;
                            case DIR_2: part = 4; break;
                            case DIR_3: part = 9; mirrored = true; break;
                        }
                        break;
                    case 59:
                        switch(this.direction) {
                            case DIR_0: part = 11; break;
                            case DIR_1: part = 7; break;
                            case DIR_2: part = 3; break;
                            case DIR_3: part = 7; mirrored = true; break;
                        }
                        break;
                }
                break;
            case 3:
                // Only types 57, 58 and 59 show different parts in phase 0 and phase 1; the rest
                // repeat the same part. A phase other than 0 or 1 leaves part 0.
                switch(phase) {
                    case PHASE_0:
                        switch(sequenceIndex) {
                            case 54: part = tier * 3 + PART_0; break;
                            case 55:
                                switch(this.direction) {
                                    case DIR_0: part = 9; break;
                                    case DIR_1: part = 5; mirrored = true; break;
                                    case DIR_2: part = 1; break;
                                    case DIR_3: part = 5; break;
                                }
                                break;
                            case 56: part = PART_0; break;
                            case 57:
                                switch(this.direction) {
                                    case DIR_0: part = 14; break;
                                    case DIR_1: part = 8; break;
                                    case DIR_2: part = 2; break;
                                    case DIR_3: part = 8; mirrored = true; break;
                                }
                                break;
                            case 58:
                                switch(this.direction) {
                                    case DIR_0: part = 1; break;
                                    case DIR_1: part = 7; break;
                                    case DIR_2: part = 1; break;
                                    case DIR_3: part = 7; mirrored = true; break;
                                }
                                break;
                            case 59:
                                switch(this.direction) {
                                    case DIR_0: part = 9; break;
                                    case DIR_1: part = 5; break;
                                    case DIR_2: part = 1; break;
                                    case DIR_3: part = 5; mirrored = true; break;
                                }
                                break;
                        }
                        break;
                    case PHASE_1:
                        switch(sequenceIndex) {
                            case 54: part = tier * 3 + PART_0; break;
                            case 55:
                                switch(this.direction) {
                                    case DIR_0: part = 9; break;
                                    case DIR_1: part = 5; mirrored = true; break;
                                    case DIR_2: part = 1; break;
                                    case DIR_3: part = 5; break;
                                }
                                break;
                            case 56: part = PART_0; break;
                            case 57:
                                switch(this.direction) {
                                    case DIR_0: part = 15; break;
                                    case DIR_1: part = 9; break;
                                    case DIR_2: part = 3; break;
                                    case DIR_3: part = 9; mirrored = true; break;
                                }
                                break;
                            case 58:
                                switch(this.direction) {
                                    case DIR_0: part = 3; break;
                                    case DIR_1: part = 8; break;
                                    case DIR_2: part = 2; break;
                                    case DIR_3: part = 8; mirrored = true; break;
                                }
                                break;
                            case 59:
                                switch(this.direction) {
                                    case DIR_0: part = 10; break;
                                    case DIR_1: part = 6; break;
                                    case DIR_2: part = 2; break;
                                    case DIR_3: part = 6; mirrored = true; break;
                                }
                                break;
                        }
                        break;
                }
                break;
            case 4:
                switch(sequenceIndex) {
                    case 54: part = tier * 3 + PART_2; break;
                    case 55:
                        switch(this.direction) {
                            case DIR_0: part = 11; break;
                            case DIR_1: part = 7; mirrored = true; break;
                            case DIR_2: part = 3; break;
                            case DIR_3: part = 7; break;
                        }
                        break;
                    case 56:
                        part = PART_2;
                        break;
                    case 57:
                        switch(this.direction) {
                            case DIR_0: part = 17; break;
                            case DIR_1: part = 11; break;
                            case DIR_2: part = 5; break;
                            case DIR_3: part = 11; mirrored = true; break;
                        }
                        break;
                    case 58:
                        // Types 58 and 59 show one dying part for every direction.
                        part = 5;
                        break;
                    case 59:
                        part = 12;
                        break;
                }
                break;
        }
        setAnimation(part);
    }

    /**
     * Both result 0 and result 1 count as a target here.
     */
    public boolean hasTarget()
    {
        int distTiles = findTileDistance();
        if (distTiles >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Classifies the hero's tile offset from this creature. It returns 0 for near, 1 for the outer
     * ring of types 56 to 59, and NO_TARGET otherwise.
     */
    public int findTileDistance()
    {
        if (GameGraphics.screen.hero == null) return NO_TARGET;
        if (!GameGraphics.screen.hero.drawing) return NO_TARGET;
        // targetCol and targetRow hold the target's tile column and row; 40 px is tile 2.
        int targetCol = targetX / 16;
        int targetRow = targetY / 16;
        // Integer division truncates, so pixels 0 to 15 map to tile 0.
        int px = originX / 16;
        int py = originY / 16;
        int dX = px - targetCol;
        int dY = py - targetRow;
        switch (sequenceIndex) {
            case 54:
            case 55:
                // The two conditions together leave offsets -1 to 1 on each axis, a 3x3 block. Two
                // tiles away on either axis is out of range.
                if (Math.abs(dX) <= 2 && Math.abs(dY) <= 2 && Math.abs(dX) != 2 && Math.abs(dY) != 2) {
                    return 0;
                }
                break;
            case 56:
            case 57:
            case 58:
            case 59:
                // For these types the block is 7x7 less the tiles 3 away on one axis and 2 on the
                // other: 0 within -2..2 on both axes, 1 when 3 away on an axis.
                if (Math.abs(dX) <= 3 && Math.abs(dY) <= 3
                        && Math.abs(dX * dY) != 6) {
                    // Example: dX 3 with dY 1 returns 1, and dX 2 with dY -2 returns 0. dX 3 with
                    // dY -2 already failed the product test, since 3 * 2 is 6.
                    if (Math.abs(dX) != 3 && Math.abs(dY) != 3) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
                break;
        }
        return NO_TARGET;
    }

    /**
     * Calls setFrame only when the facing actually changes.
     */
    void updateFacing(int tx, int ty)
    {
        int nd = getDirectionTo(tx, ty);
        if (nd != direction) {
            direction = nd;
            setFrame(objectState, direction);
        }
    }

    public static void debug(String message)
    {
    }

    public void readFlags() {
        // Bit 0 is flagTable, bits 1-7 itemId (0-127), bits 8-15 itemAmount, bits 16-23 extraW
        // and bits 24-31 extraA. Example: param 0x64000015 gives flagTable 1, itemId 10, extraA
        // 100.
        flagTable = param & 0x1;
        itemId = (param >> 1) & 0x7F;
        itemAmount = (param >> 8) & 0xFF;
        extraW = (param >> 16) & 0xFF;
        extraA = (param >> 24) & 0xFF;

        // These overrides sit on top of setupByKind's stats and are lost if resetState runs
        // afterwards. On map 0, extraA 1 to 3 sets only health, so maxHp keeps the type's value.
        switch (GameGraphics.screen.level.loadedMap) {
            case 0:
                switch (extraA) {
                case 1:
                    health = 8;
                    break;
                case 2:
                    health = 65;
                    break;
                case 3:
                    health = 65;
                    break;
                }
                break;
            case 2:
                if (sequenceIndex == 56 && extraA == 100) {
                    maxHp = 40;
                    health = 40;
                    speedX = 4;
                    speedY = 4;
                    speed = 4;
                    defense = 4;
                    attack = 6;
                    contactDamage = 4;
                }
                break;
            case 3:
                if (sequenceIndex == 59 && extraA == 100) {
                    maxHp = 60;
                    health = 60;
                    speedX = 5;
                    speedY = 5;
                    speed = 5;
                    defense = 6;
                    attack = 8;
                    contactDamage = 6;
                }
                break;
            case 4:
                if (sequenceIndex == 58 && extraA == 100) {
                    maxHp = 80;
                    health = 80;
                    speedX = 5;
                    speedY = 5;
                    speed = 5;
                    defense = 10;
                    attack = 8;
                    contactDamage = 8;
                }
                break;
            case 5:
                if (sequenceIndex == 57 && extraA == 100) {
                    maxHp = 90;
                    health = 90;
                    speedX = 6;
                    speedY = 6;
                    speed = 6;
                    defense = 12;
                    attack = 10;
                    contactDamage = 10;
                }
                break;
        }

        // setBounds reads four 6-bit fields starting at bits 0, 6, 12 and 18, which share bits
        // with the fields above. Param 0x64000015 gives 21, 0, 0 and 0.
        setBounds(param & 0x3F, (param >> 6) & 0x3F, (param >> 12) & 0x3F, (param >> 18) & 0x3F);
    }


    // 属性
    int popValue;
    int popX;
    int popY;
    /**
     * Frames left on the popup. Stage 4 zeroes it when the creature dies.
     */
    int popTimer;
    boolean popBold;
    // 位置
    boolean atBase;
    // 移动
    int moveDx; // 正常移动X
    int moveDy; // 正常移动Y
    /**
     * Patrol anchor that resetState sets to the tile centre; every pattern leg is measured from
     * it.
     */
    int spawnX;
    int spawnY;
    /**
     * Set to the current position when MODE_3 starts, and MODE_2 backs off relative to it.
     */
    int homeX; // 中心位置
    int homeY; // 中心位置
    /**
     * Leg length for PART_0, and for PART_3 on the vertical axis, set by pickPattern.
     */
    int rangeX;
    int rangeY;
    /**
     * Leg lengths for PART_1. PART_1 replaces walkY in the middle of the pattern, and pickPattern
     * restores it.
     */
    int walkX;
    int walkY;
    /**
     * Counts tick's stage 2 frames; the creature returns to stage 1 after 12.
     */
    int hurtSteps; // 移动次数

    /**
     * Starts a damage number 3 px above y for MESSAGE_TIME frames. A value of 0 shows nothing.
     */
    void setPopup(int val, int x, int y, boolean bold)
    {
        if (val == 0) return;
        this.popValue = val;
        this.popX = x;
        this.popY = y - 3;
        this.popBold = bold;
        this.popTimer = MESSAGE_TIME;
    }

    // ----------------- hit popup -----------------
    void updateMessage()
    {
        if (popTimer <= 0) return;

        popTimer = Math.max(0, popTimer - 1);
        // Net rise per frame is 11 - popTimer while it is above 7, then 2 px. Starting from 10,
        // the number rises 2, then 3, then 2 px each frame, 21 px over 10 frames.
        if (popTimer > 7) {
            popY = popY - 10 + popTimer;
        } else {
            popY--;
        }
        popY--;
    }

    void drawMessage()
    {

        // The number is hidden while ScriptRunner.state is non-zero, but updateMessage keeps
        // counting down meanwhile.
        if (popTimer > 0 && ScriptRunner.state == 0) {
            GameGraphics.drawNumber(popValue, -1, popX - GameGraphics.screen.cursorRect.left,
                    popY - GameGraphics.screen.cursorRect.top, 2, popBold);
        }
    }

    // ------------------------- TRAIL -------------------------
    TrailDrawer trail;
    /**
     * Speed kept aside while the trail holds the creature at speed 0, and restored when the trail
     * ends.
     */
    int savedSpeed;
    /**
     * Frames left on the trail, from 60 down to 0.
     */
    int trailTimer;
    /**
     * Hero draw position, copied by syncTarget at the start of each tick.
     */
    int targetX;
    int targetY;

    /**
     * The first call saves the cursor position into the screen, sets shakeCount and trailTimer to
     * 60, holds the creature at speed 0 and builds a TrailDrawer at its tile. Each call then ticks
     * the trail; when the timer reaches 0 it clears the hero's isRunningDown, deals 50 damage and
     * restores speed.
     */
    void updateTrail()
    {
        if (trail == null) {
            GameGraphics.screen.savedX = GameGraphics.screen.cursorRect.left;
            GameGraphics.screen.savedY = GameGraphics.screen.cursorRect.top;
            GameGraphics.screen.shakeCount = 60;
            trailTimer = 60;
            savedSpeed = speed;
            speed = 0;
            // Shifting by 4 gives the tile column and row, as dividing by 16 does for non-negative
            // positions.
            trail = new TrailDrawer(originX >> 4, originY >> 4);
            trail.resetState();
            // tick calls updateTrail whether or not drawing is set, and this sets it again for
            // the length of the trail.
            drawing = true;
            trail.blocked = true;
            trail.useRouteMode = true;
            enterState(2);
        }
        if (trail != null) {
            trail.tick();
            --trailTimer;
            trailTimer = Math.max(0, trailTimer);
            // Entering stage 2 again each frame zeroes hurtSteps, so tick's hurt stage cannot
            // return to stage 1 while the trail runs.
            enterState(2);
            if (trailTimer == 0) {
                GameGraphics.screen.hero.isRunningDown = false;
                // The 50 damage goes through takeDamage, so it can send the creature to stage 4,
                // and a boosted type 58 can turn it away unless the hero's slot is 13.
                takeDamage(50);
                speed = savedSpeed;
                trailing = false;
                trail = null;
            } else if (objectState == 2) {
                moveStep();
            }
        }
    }

    void syncTarget()
    {
        // No null check is made on hero here, and tick calls this before its try block, so tick
        // needs a hero in place.
        targetX = GameGraphics.screen.hero.getDrawX();
        targetY = GameGraphics.screen.hero.getDrawY();
    }

}
