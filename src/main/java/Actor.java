/**
 * Behaviour is selected by type (60 to 64). tick drives each tick, and enterState maps state,
 * subState and nextAction to an animation. Many tuning fields, targetPos and the path table are
 * static, so all Actor instances share them and the last write wins.
 */
public class Actor extends Walker {

	final int tileSize = 16;
	final int zoneWidth = 48;
	final int zoneHeight = 64;

	/**
	 * Shared by every Actor. loadTargetPos copies the hero's draw position into it, and type 64
	 * writes a point two tiles above itself. atTarget, the type 60 and 62 charges, and moveMode 3
	 * read it. Index 0 is x and index 1 is y.
	 */
	static int[]	targetPos = new int[2];

	/**
	 * Filled in createActor from the placed origin. checkTarget walks back here in moveMode 6
	 * after a type 61 or 62 timer runs out, or after a type 64 night choice.
	 */
	int spawnX;
	int spawnY;
	/**
	 * Tick count for the current wait. tickWait adds one per call, and setWait and applyState
	 * reset it to 0, so waits count from the state that set them.
	 */
	int ticks;

	/**
	 * subState is the phase inside state 3, chosen with applyState's mode argument. moveMode is
	 * the kind of movement inside state 1: 0 to 2 are path kinds, 3 walks to targetPos, 4 walks to
	 * the hero and 6 returns to the spawn point.
	 */
	byte subState;
	byte moveMode;
	/**
	 * Set by computeAim: aimDir is the direction toward the hero, and aimX/aimY is the point shots
	 * start from.
	 */
	int aimX;
	int aimY;
	int aimDir;

	/**
	 * Waypoints stored as x,y pairs. Row 0 has four pairs for the square path, and rows 1 and 2
	 * have two pairs each for the back-and-forth paths. Being static, a path built by one actor
	 * replaces any other actor's path.
	 */
	private static final int[][] pathTable = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
	/**
	 * The row advancePath follows. randomAction also uses it briefly to hold its roll before
	 * mapping the roll to a row.
	 */
	private static int tableKind	= 0;
	/**
	 * Index of the next waypoint's x in the current row. It steps by 2, and reaching the row
	 * length means the path is done.
	 */
	private static int pathIndex	= 0;

	/**
	 * When set, type 60's hit reaction uses animation 6 in place of its position-based pair.
	 * resetState and the end of state 2 clear it.
	 */
	boolean hasRetreated;

// 模式ID常量
public static final byte modeIdMin = 60;
/**
 * Values compared with sequenceIndex to pick each type's behaviour. modeIdMin and modeIdMax equal
 * types 60 and 64.
 */
public static final byte modeId60 = 60;
public static final byte modeId61 = 61;
public static final byte modeId62 = 62;
public static final byte modeId63 = 63;
public static final byte modeIdMax = 64;

/**
 * flagA0 to flagA3 serve as directions, targetPos indices and subState values. Directions follow
 * the movement code: 0 toward smaller y, 1 toward smaller x, 2 toward larger y and 3 toward larger
 * x. The -1 values mark an unused applyState argument.
 */
public static final byte flagA1 = 1;
public static final byte flagA0 = 0;
public static final byte flagA2 = 2;
public static final byte flagA3 = 3;
public static final byte flagNeg1 = -1;
public static final byte flagNeg1Alt = -1;

public static final byte flagB2 = 2;
public static final byte flagB1 = 1;
public static final byte flagB0 = 0;

final byte cellA0 = 0;
final byte cellA1 = 1;
final byte cellA2 = 2;
final byte cellA3 = 3;
final byte cellA4 = 4;
final byte cellA5 = 5;
final byte cellA6 = 6;
final byte cellA7 = 7;
final byte cellA8 = 8;
final byte cellA9 = 9;
final byte cellA10 = 10;
final byte cellA11 = 11;
final byte cellA12 = 12;

final byte cellB0 = 0;
final byte cellB1 = 1;
final byte cellB2 = 2;
final byte cellB3 = 3;
final byte cellB4 = 4;
final byte cellB5 = 5;
final byte cellB6 = 6;
final byte cellB7 = 7;
final byte cellB8 = 8;
final byte cellB9 = 9;
final byte cellB10 = 10;
final byte cellB11 = 11;
final byte cellB12 = 12;
final byte cellB13 = 13;

final byte cellC0 = 0;
final byte cellC1 = 1;
final byte cellC2 = 2;
final byte cellC3 = 3;
final byte cellC4 = 4;
final byte cellC5 = 5;
final byte cellC6 = 6;
final byte cellC7 = 7;
final byte cellC8 = 8;
final byte cellC9 = 9;
final byte cellC10 = 10;
final byte cellC11 = 11;
final byte cellC12 = 12;

static final int gridA0 = 0;
static final int gridA1 = 1;
static final int gridA2 = 2;
static final int gridA3 = 3;
static final int gridA4 = 4;
static final int gridA5 = 5;
static final int gridA6 = 6;
static final int gridA7 = 7;
static final int gridA8 = 8;

static final int gridB0 = 0;
static final int gridB1 = 1;
static final int gridB2 = 2;
static final int gridB3 = 3;
static final int gridB4 = 4;
static final int gridB5 = 5;
static final int gridB6 = 6;
static final int gridB7 = 7;
static final int gridB8 = 8;
static final int gridB9 = 9;
static final int gridB10 = 10;
static final int gridB11 = 11;
static final int gridB12 = 12;
static final int gridB13 = 13;

static final byte shotKind = 70;
static final byte shotA0 = 0;
static final byte shotA1 = 1;
static final byte shotA2 = 2;
static final byte shotA3 = 3;
static final byte shotA4 = 4;
static final byte shotA5 = 5;
static final byte shotA6 = 6;
static final byte shotA7 = 7;
static final byte shotA8 = 8;
static final byte shotA9 = 9;
static final byte shotA10 = 10;
static final byte shotA11 = 11;
static final byte shotA12 = 12;
static final byte shotA13 = 13;
static final byte shotA14 = 14;

static final byte stateA0 = 0;
static final byte stateA1 = 1;
static final byte stateA2 = 2;
static final byte stateA3 = 3;
static final byte stateA4 = 4;
static final byte stateA5 = 5;
static final byte stateA6 = 6;
static final byte stateA7 = 7;
static final byte stateA8 = 8;
static final byte stateA9 = 9;

static final byte stateBAlt0 = 0;
static final byte stateB0 = 0;
static final byte stateB1 = 1;
static final byte stateB2 = 2;
static final byte stateB3 = 3;
static final byte stateB4 = 4;
static final byte stateB5 = 5;
static final byte stateB6 = 6;

static final byte dirC0 = 0;
static final byte dirC1 = 1;
static final byte dirC2 = 2;
static final byte dirC3 = 3;
static final byte dirC4 = 4;
static final byte dirC5 = 5;
static final byte dirC6 = 6;
static final byte dirC7 = 7;

	/**
	 * The attack queued for the end of the subState 6 wind-up. enterState also reads it during the
	 * wind-up to choose that wind-up's animation.
	 */
	static byte nextAction;
	/**
	 * speedLevel is restored to speed on type 60 and 62 movement actions, and chargeSpeed replaces
	 * speed during their charges.
	 */
	static byte speedLevel;
	static byte chargeSpeed;

public static byte immuneElement;
public static byte weakElement;
/**
 * Subtracted from each landed hero hit in updateCollisions. toggleLock and type 64's second phase
 * change it during a fight.
 */
public static byte armor;
public static byte hitCost;

// 布尔标志
public static boolean lockedMode;
/**
 * Type 64's second phase, set once in updateActor. It also selects the subState that walkToHero's
 * arrival enters for every type, and resetState clears it.
 */
public static boolean isNight;
/**
 * Set when type 64 enters its partner pose. The next hit that gets past takeDamage's checks resets
 * both partners and sends the actor back to state 6.
 */
public static boolean partnersActive;

/**
 * Type 64's companions. When it picks the partner pose they are moved onto its origin, then reset
 * through Creature.enterState(0) when the pose is chosen or ends. The pose is entered even when
 * either partner is null.
 */
SpriteAnimator	partnerA;
SpriteAnimator	partnerB;
int partnerFormation;

/**
 * A hit spark, created on a landed hero hit or at the start of type 61 subState 5. tick drops it
 * once its animation ends.
 */
SpriteAnimator	hitEffect;
/**
 * Created in resetState and drawn by render only while bossFightActive is set.
 */
SpriteAnimator	healthBar;

	/**
	 * While false, takeDamage ignores hits.
	 */
	boolean hittable;
	/**
	 * Read by type 61 subStates 2 and 5. Subtate 5 clears it once the hero's animation ends.
	 */
	boolean waitingFlag;
	/**
	 * Makes finishOnce act once. It also lets type 61 subState 5 count 20 ticks before unlocking.
	 * Type 61's actions 0, 1 and 6 clear it, as does the end of subState 3.
	 */
	boolean wasLocked;
	/**
	 * True when this actor's originY is at or below heroDrawY. It picks between the two animation
	 * banks of types 60 and 62.
	 */
	static boolean belowHero;
	/**
	 * isTimed and waitLimit belong to setWait and waitDone. waitLimit is in ticks, 12 per unit
	 * passed to startTimed.
	 */
	boolean isTimed;
	int waitLimit;
	/**
	 * Per-type countdown in ticks, counted down by tickCountdown while timerOn is set.
	 */
	int timerLeft;
	boolean timerOn;
	/**
	 * checkTarget moves the actor only while this is set and clears it on arrival. Every caller
	 * that sets moveMode 3 or 6 also sets it.
	 */
	boolean aimLocked;
	/**
	 * Damage number state. showPopup sets it, tickPopup moves it up each tick, and drawPopup shows
	 * it while popupTimer is above 0.
	 */
	int popupX;
	int popupY;
	int popupValue;
	int popupTimer;
	boolean popupAlternate;
	/**
	 * True when the hero's non-bonus attack equals PlayerCharacter.attackMax. It is passed to
	 * showPopup to select the alternate number style.
	 */
	boolean topRollHit;
	static final int popupFrames = 10;
	TrailDrawer trailEffect;
	/**
	 * Holds speed while updateTrailEffect freezes the actor with speed 0, and is restored when the
	 * trail ends.
	 */
	int savedSpeed;
	int trailTicks;
	/**
	 * The hero's draw position, refreshed each tick by syncPosition. Aiming, distance bands and
	 * belowHero all work from it.
	 */
	int heroDrawX;
	int heroDrawY;
	/**
	 * Flipped after each type 61 locked patrol, so consecutive back-and-forth paths alternate
	 * between larger-x-first and smaller-x-first.
	 */
	boolean flipFlag;
	/**
	 * While set, type 61 fires one extra shot each time the hero's tickCounter is a multiple of
	 * 15.
	 */
	boolean showRing;
	/**
	 * Tick counter for type 63 subState 2. It is reset to 0 when the wind-up ends and when the
	 * volley finishes.
	 */
	int dropCounter;
	/**
	 * Type 64's four beam end points. checkHit uses them only when all four are non-null and none
	 * is in state 9.
	 */
	MovingUnit[] pieces;
	int maxHealth;
	int extraState;
	/**
	 * Saved before a hit reaction.
	 */
	int savedDirection;
	boolean trailActive;
	boolean hasQuest;
	boolean busy;

	/**
	 * Snapshots the hero's current draw position, so a later movement heads to where the hero was,
	 * not where it moves to.
	 */
	void loadTargetPos() {
		targetPos[flagA0] = heroDrawX;
		targetPos[flagA1] = heroDrawY;
	}

	// 填充路径表: 0 为矩形绕行，1 为水平往返，2 为垂直往返
	void buildPath(int startX, int startY, int kind, boolean reverse) {
		// A kind outside 0 to 2 changes nothing. Every row ends with the start point, so a
		// finished path returns to where it began. Example for kind 0 from (100,200): forward
		// gives (100,248), (148,248), (148,200), (100,200); reverse gives (148,200), (148,248),
		// (100,248), (100,200).
		if (kind >= 0 && kind <= 2) {
			tableKind = kind;
			switch (tableKind) {
				case 0:
					if (reverse) {
						pathTable[tableKind][0] = startX + 48;
						pathTable[tableKind][1] = startY;
						pathTable[tableKind][2] = pathTable[tableKind][0];
						pathTable[tableKind][3] = pathTable[tableKind][1] + 48;
						pathTable[tableKind][4] = startX;
						pathTable[tableKind][5] = pathTable[tableKind][3];
						pathTable[tableKind][6] = startX;
						pathTable[tableKind][7] = startY;
						break;
					}
					pathTable[tableKind][0] = startX;
					pathTable[tableKind][1] = startY + 48;
					pathTable[tableKind][2] = pathTable[tableKind][0] + 48;
					pathTable[tableKind][3] = pathTable[tableKind][1];
					pathTable[tableKind][4] = pathTable[tableKind][2];
					pathTable[tableKind][5] = startY;
					pathTable[tableKind][6] = startX;
					pathTable[tableKind][7] = startY;
					break;
				case 1:
					// Kind 1 goes 64 pixels toward larger x when reversed and toward smaller x
					// otherwise, then comes back.
					if (reverse) {
						pathTable[tableKind][0] = startX + 64;
						pathTable[tableKind][1] = startY;
						pathTable[tableKind][2] = startX;
						pathTable[tableKind][3] = startY;
						break;
					}
					pathTable[tableKind][0] = startX - 64;
					pathTable[tableKind][1] = startY;
					pathTable[tableKind][2] = startX;
					pathTable[tableKind][3] = startY;
					break;
				case 2:
					// Kind 2 goes 64 pixels toward larger y when reversed and toward smaller y
					// otherwise, then comes back.
					if (reverse) {
						pathTable[tableKind][0] = startX;
						pathTable[tableKind][1] = startY + 64;
						pathTable[tableKind][2] = startX;
						pathTable[tableKind][3] = startY;
						break;
					}
					pathTable[tableKind][0] = startX;
					pathTable[tableKind][1] = startY - 64;
					pathTable[tableKind][2] = startX;
					pathTable[tableKind][3] = startY;
					break;
			}
			// Restarting at the first pair makes advancePath follow the new table from its start.
			pathIndex = 0;
		}
	}

	/**
	 * Returns true once the path is over. In updateActor a true result is followed by
	 * startTimed(2), which replaces the one-unit wait set here, so the actor then waits 24 ticks.
	 */
	boolean advancePath() {
		if (pathIndex == pathTable[tableKind].length) {
			startTimed(1);
			return true;
		}

		int nextX = pathTable[tableKind][pathIndex];
		int nextY = pathTable[tableKind][pathIndex + 1];

		// Direction changes only when the waypoint shares one axis with the actor, so diagonal
		// steps keep the previous facing. When both axes match, the x test runs last and sets 1.
		if (nextX == originX)
			direction = (nextY > originY) ? flagA2 : flagA0;
		if (nextY == originY)
			direction = (nextX > originX) ? flagA3 : flagA1;

		// A true result from moveToward with the actor off the exact waypoint ends the path early
		// with a wait. On the waypoint, pathIndex moves to the next pair and false keeps the walk
		// going on the next call.
		if (moveToward(nextX, nextY, speed)) {
			if (originX != pathTable[tableKind][pathIndex] || originY != pathTable[tableKind][pathIndex + 1]) {
				startTimed(1);
				return true;
			}
			pathIndex += 2;
		}
		return false;
	}

	/**
	 * Used by moveMode 4. Returns true when already on targetPos or when moveToward reports true;
	 * unlike advancePath, it does not recheck the position afterwards.
	 */
	boolean atTarget() {
		if (originX == targetPos[flagA0] && originY == targetPos[flagA1])
			return true;

		if (targetPos[flagA0] == originX)
			direction = (targetPos[flagA1] > originY) ? flagA2 : flagA0;
		if (targetPos[flagA1] == originY)
			direction = (targetPos[flagA0] > originX) ? flagA3 : flagA1;

		if (moveToward(targetPos[flagA0], targetPos[flagA1], speed))
			return true;

		return false;
	}

	/**
	 * Four beam slots, which checkHit needs all filled before it tests anything.
	 */
	public Actor() {
		super();
		pieces = new MovingUnit[4];
	}

	public Actor(int sequence, int animation) {
		super(sequence, animation);
		pieces = new MovingUnit[4];
	}

	/**
	 * Unpacks param: four 6-bit fields from the low bits up (each 0 to 63) go to setBounds, and
	 * bits 24 to 31 go to extraState. For example 3 + (2 << 6) + (1 << 12) + (4 << 18) + (1 << 24)
	 * gives setBounds(3, 2, 1, 4) and extraState 1.
	 */
	public void unpackState() {
		setBounds(param & 63, (param >> 6) & 63, (param >> 12) & 63, (param >> 18) & 63);
		extraState = (param >> 24) & 255;
	}

	public static Actor createActor(int type, int animId, int dir, int z, int initX, int initY) {
		Actor actor = new Actor(type, 0);
		actor.direction = dir;
		// enterState runs before resetState sets heroDrawY, so belowHero is computed against 0 here.
		// Types 60 and 62, which have two animation banks, are reset to animation 0 afterwards.
		actor.enterState(animId);
		actor.layer = z;
		// Placement sets originX/originY, which become the spawn point, and tileX/tileY, which
		// select the layer 2 cell read next.
		TileMap.initObjectAt(actor, initX, initY);
		actor.spawnX = actor.originX; // where types 61 and 62 walk back to when their timer runs out
		actor.spawnY = actor.originY;
		actor.cell = TileMap.getCell(actor.tileX, actor.tileY, 2);
		actor.resetState();

		if (actor.sequenceIndex == modeId60 || actor.sequenceIndex == modeId62)
			actor.setAnimation(0);

		return actor;
	}

	/**
	 * Resets per-type stats. Health by type: 60 and 61 get 600, 62 and 63 get 800 (50 * 16), and
	 * 64 gets 4000. Timers start at 480 ticks for 61, 240 for 62 and 120 for 63; 60 and 64 get
	 * none. Types 63 and 64 leave speedLevel and chargeSpeed as the previous write left them.
	 */
	void resetState() {
		healthBar = new SpriteAnimator(48, 0);

		switch (sequenceIndex) {
			case modeId60:
				isNight = false;
				lockedMode = false;
				immuneElement = flagB0;
				weakElement = flagB1;
				armor = 4;
				hitCost = 6;
				health = 600;
				maxHealth = 600;
				speedLevel = 1;
				speed = 1;
				chargeSpeed = 8;
				break;
			case modeId61:
				isNight = false;
				lockedMode = true;
				immuneElement = 3;
				weakElement = 2;
				armor = 15;
				hitCost = 6;
				health = 600;
				maxHealth = 600;
				speedLevel = 2;
				speed = 2;
				chargeSpeed = 2;
				timerOn = true;
				timerLeft = 40 * 12;
				break;
			case modeId62:
				isNight = false;
				lockedMode = false;
				immuneElement = flagNeg1Alt;
				weakElement = flagNeg1;
				armor = 5 * 2;
				hitCost = 6;
				health = 50 * tileSize;
				maxHealth = 50 * tileSize;
				speedLevel = 2;
				speed = 2;
				chargeSpeed = 8;
				timerOn = true;
				timerLeft = 20 * 12;
				break;
			case modeId63:
				isNight = false;
				lockedMode = false;
				immuneElement = flagA1;
				weakElement = flagB0;
				armor = 5;
				hitCost = 6;
				health = 50 * tileSize;
				maxHealth = 50 * tileSize;
				speed = flagA1;
				timerOn = true;
				timerLeft = 10 * 12;
				break;
			case modeIdMax:
				isNight = false;
				lockedMode = false;
				immuneElement = 3;
				weakElement = 2;
				armor = 5;
				hitCost = 8;
				health = 250 * tileSize;
				maxHealth = 250 * tileSize;
				speed = 4;
				break;
		}

		hittable = true;
		hasRetreated = false;
		// Starting values only; tick refreshes heroDrawX/heroDrawY from the hero each tick
		// (initial heroDrawY 15*16 = 240).
		heroDrawX = GameGraphics.screen.hero.originX;
		heroDrawY = 15 * tileSize;
	}

	/**
	 * Only type 61 locks. Entering raises armor to 15. Leaving drops it to 3, stops ring shots
	 * and plays subState 7, whose end queues nextAction 3.
	 */
	void toggleLock() {
		if (sequenceIndex != 61)
			return;

		if (!lockedMode) {
			lockedMode = true;
			armor = 15;
			return;
		}

		lockedMode = false;
		armor = 3;
		showRing = false;
		applyState(3, true, (byte) 7, false, (byte) -1, true);
	}

	/**
	 * A hit while lockedMode is set and the actor is outside state 3 enters subState 2 and clears
	 * hittable. takeDamage's later hittable check then drops that same hit.
	 */
	void refreshLock() {
		if (objectState == 3)
			return;

		if (!lockedMode)
			return;

		if (objectState == 3 && subState == flagA2)
			return;

		applyState(3, true, flagA2, false, flagNeg1, true);
		hittable = false;
	}

	/**
	 * While lockedMode is set, the first call enters subState 5. Later calls do nothing until
	 * wasLocked is cleared again.
	 */
	void finishOnce() {
		if (wasLocked)
			return;

		if (lockedMode)
			applyState(3, true, (byte) 5, false, flagNeg1, true);

		wasLocked = true;
	}

	/**
	 * r is one roll shared by every branch and split by cumulative thresholds. For example, type
	 * 60 at close range gives action 0 below 20, action 1 from 20 to 64, a two-second wait from 65
	 * to 84, and a random path for the rest. Band -1 walks to the hero's position via walkToHero.
	 */
	void chooseAction(int cellX, int cellY) {
		int r = GameGraphics.randomInRange(0, 100);

		switch (distanceBand(cellX, cellY)) {
			case -1:
				walkToHero();
				break;
			case 0:
				switch (sequenceIndex) {
					case modeId60:
						if (r < 20) {
							nextAction = 0;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						} else if (r < 65) {
							nextAction = 1;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						} else if (r < 85)
							startTimed(2);
						else
							randomAction();
						break;
					case modeId61:
						if (r < 20) {
							nextAction = 0;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						} else if (r < 65) {
							nextAction = 1;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						} else if (r < 85)
							startTimed(2);
						else
							randomAction();
						break;
					case modeId62:
						// For type 62, a hero using the ghost overrides the roll in every band:
						// action 1 is queued and the method returns at once.
						if (GameGraphics.screen.hero.usingGhost) {
							nextAction = 1;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
							return;
						}
						if (r < 20)
							walkToHero();
						else if (r < 65) {
							nextAction = 0;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						} else if (r < 85)
							startTimed(2);
						else
							randomAction();
						break;
					case modeId63:
						if (r < 20)
							walkToHero();
						else if (r < 65) {
							nextAction = 0;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						} else if (r < 85)
							startTimed(2);
						else
							randomAction();
						break;
					case modeIdMax:
						// Type 64 uses a different table after its second phase starts. At night,
						// ranged action 2 replaces the partner pose and the random path.
						if (!isNight) {
							if (r < 20)
								walkToHero();
							else if (r < 55) {
								nextAction = 0;
								applyState(3, true, (byte) 6, false, flagNeg1, true);
							} else if (r < 75)
								startTimed(2);
							else if (r < 85) {
								// The partners are moved and reset only when both exist. SubState
								// 1 is entered either way, and enterState then marks
								// partnersActive.
								if (partnerA != null && partnerB != null) {
									partnerA.originX = originX;
									partnerB.originX = originX;
									partnerA.originY = originY;
									partnerB.originY = originY;
									((Creature) partnerA).enterState(0);
									((Creature) partnerB).enterState(0);
								}
								applyState(3, true, flagA1, false, flagNeg1, true);
							} else {
								nextAction = 0;
								applyState(3, true, (byte) 6, false, flagNeg1, true);
							}
						} else if (r < 20)
							walkToHero();
						else if (r < 65) {
							nextAction = 2;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						} else if (r < 85)
							startTimed(1);
						else {
							nextAction = 2;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						}
						break;
				}
				break;
			case 1:
				switch (sequenceIndex) {
					case modeId60:
						if (r < 45) {
							nextAction = 0;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						} else if (r < 60)
							walkToHero();
						else if (r < 85)
							startTimed(2);
						else
							randomAction();
						break;
					case modeId61:
						if (r < 45) {
							nextAction = 1;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						} else if (r < 60)
							walkToHero();
						else if (r < 85)
							startTimed(2);
						else
							randomAction();
						break;
					case 62:
						if (GameGraphics.screen.hero.usingGhost) {
							nextAction = 1;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
							return;
						}
						if (r < 45) {
							nextAction = 0;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						} else if (r < 60)
							walkToHero();
						else if (r < 85)
							startTimed(2);
						else
							randomAction();
						break;
					case modeId63:
						if (r < 35) {
							nextAction = 1;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						} else if (r < 45)
							walkToHero();
						else if (r < 70)
							startTimed(2);
						else if (r < 85)
							randomAction();
						else {
							nextAction = 2;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						}
						break;
					case modeIdMax:
						if (!isNight) {
							if (r < 15) {
								nextAction = 3;
								applyState(3, true, (byte) 6, false, flagNeg1, true);
							} else if (r < 30) {
								walkToHero();
							} else if (r < 55) {
								startTimed(1);
							} else if (r < 70) {
								nextAction = 3;
								applyState(3, true, (byte) 6, false, flagNeg1, true);
							} else if (r < 85) {
								applyState(3, true, flagA1, false, flagNeg1, true);
							} else {
								// Type 64 picks a point two tiles (32 pixels) above itself and
								// walks there in moveMode 3. checkTarget starts its next attack on
								// arrival.
								targetPos[0] = originX;
								targetPos[1] = originY - (2 * tileSize);
								aimLocked = true;
								applyState(1, false, flagNeg1, true, flagA3, true);
							}
						} else {
							if (r < 25) {
								aimLocked = true;
								// moveMode 6 walks back to spawnX/spawnY. aimLocked must be set
								// first, or checkTarget would not move the actor.
								applyState(1, false, flagNeg1, true, (byte) 6, true);
							} else if (r < 40) {
								walkToHero();
							} else if (r < 65) {
								startTimed(flagA1);
							} else if (r < 80) {
								aimLocked = true;
								applyState(1, false, flagNeg1, true, (byte) 6, true);
							} else {
								targetPos[0] = originX;
								targetPos[1] = originY - (2 * tileSize);
								aimLocked = true;
								applyState(1, false, flagNeg1, true, flagA3, true);
							}
						}
						break;

				}
				break;
			case flagA2:
				switch (sequenceIndex) {
					case modeId60:
						if (r < 20) {
							walkToHero();
						} else if (r < 45) {
							startTimed(2);
						} else if (r < 65) {
							nextAction = 2;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						} else {
							randomAction();
						}
						break;
					case modeId61:
						// Type 61 always walks toward the hero at this range.
						walkToHero();
						break;
					case modeId62:

						if (GameGraphics.screen.hero.usingGhost) {
							nextAction = 1;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
							return;
						}
						if (r < 20)
							walkToHero();
						else if (r < 45)
							startTimed(flagA2);
						else if (r < 85) {
							nextAction = 1;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						} else
							randomAction();
						break;
					case modeId63:
						if (r < 20) {
							walkToHero();
						} else if (r < 40) {
							randomAction();
						} else if (r < 70) {
							nextAction = 1;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						} else if (r < 85) {
							nextAction = 3;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						} else {
							nextAction = 2;
							applyState(3, true, (byte) 6, false, flagNeg1, true);
						}
						break;
					case modeIdMax:
						if (!isNight) {
							if (r < 20) {
								walkToHero();
							} else if (r < 40) {
								startTimed(1);
							} else if (r < 70) {
								nextAction = 3;
								applyState(3, true, (byte) 6, false, flagNeg1, true);
							} else if (r < 85) {
								applyState(3, true, flagA1, false, flagNeg1, true);
							} else
								applyState(3, true, flagA1, false, flagNeg1, true);
						} else {
							if (r < 20) {
								walkToHero();
							} else if (r < 40) {
								startTimed(1);
							} else if (r < 80) {
								aimLocked = true;
								applyState(1, false, flagNeg1, true, (byte) 6, true);
							} else {
								aimLocked = true;
								applyState(1, false, flagNeg1, true, (byte) 6, true);
							}
						}
						break;
				}
				break;
		}
	}

	/**
	 * Compares this actor's tile with the hero's tile. Examples with actor tile (10,10): hero
	 * (9,11) gives 0; (8,10) gives dx 2, dy 0 and so 0; (7,10) gives 1; (8,9) gives 1; (7,7) gives
	 * dx*dy 9 and so -1; (10,6) gives 2; (10,8) matches no band and gives -1.
	 */
	int distanceBand(int cellX, int cellY) {
		int tx = originX / 16;
		int ty = originY / 16;
		int dx = tx - cellX;
		int dy = ty - cellY;

		if (GameGraphics.abs(dx) <= 1) {
			if (GameGraphics.abs(dy) <= 1)
				return 0;
			if (GameGraphics.abs(dy) == 4)
				return flagA2;
		} else if (GameGraphics.abs(dx) <= 3) {
			if (GameGraphics.abs(dy) <= 3) {
				if (GameGraphics.abs(dx * dy) == 9)
					return flagNeg1;
				if (dx != 0 && dy != 0)
					return flagA1;
				if (GameGraphics.abs(dx + dy) == 2)
					return 0;
				return flagA1;
			}
		} else if (GameGraphics.abs(dx) == 4 && GameGraphics.abs(dy) <= 1)
			return flagA2;

		return -1;
	}

	/**
	 * Maps the requested state, plus subState, nextAction, belowHero and lockedMode, to an
	 * animation. anim starts as the current animation, so a combination no case covers passes the
	 * current animation to setAnimation. State 9 is final: once set, further calls return
	 * immediately.
	 */
	void enterState(int act) {
		if (objectState == 9)
			return;

		int anim = animationId;
		int k = act;

		// Recomputed on every call, so the bank chosen matches the hero's current height.
		belowHero = originY >= heroDrawY;

		switch (sequenceIndex) {
			case modeId60:
				// Type 60 has two banks: animations 0 to 5 when above the hero and the same pose
				// plus 7 (7 to 12) when below it. Animation 6 has a single bank.
				switch (act) {
					case 0:
					case 1:
					case 6:
					case 8:
						speed = speedLevel;
						if (belowHero) {
							anim = 7;
						} else
							anim = 0;
						break;
					case flagA2:
					case 7:
						if (belowHero) {
							anim = 12;
						} else
							anim = 5;
						// Checked after the bank choice, so a set hasRetreated replaces either
						// bank with animation 6.
						if (hasRetreated)
							anim = 6;
						break;
					case flagA3:
						switch (subState) {
							case flagA0:
							case flagA1:
								if (belowHero) {
									anim = 9;
								} else
									anim = flagA2;
								break;
							case flagA2:
								// Charges use chargeSpeed; actions 0, 1, 6 and 8 restore speedLevel.
								speed = chargeSpeed;
								if (belowHero) {
									anim = 11;
								} else
									anim = 4;
								break;
							case 6:
								switch (nextAction) {
									case 0:
									case 1:
										if (belowHero) {
											anim = 8;
										} else
											anim = flagA1;
										break;
									case 2:
										// The charge target is taken as the wind-up starts, so the
										// later charge (subState 2) heads to where the hero was
										// then.
										loadTargetPos();
										if (belowHero) {
											anim = 10;
										} else
											anim = flagA3;
										break;
								}
								break;
						}
						break;
					case 4:
						anim = 6;
						break;
					case 5:
						anim = 0;
						break;
				}
				break;
			case modeId61:
				// Type 61 chooses by lockedMode, not by the hero's position. Unlocked poses use
				// the higher numbers, for example 12 against 0 for idle.
				switch (k) {
					case flagA0:
					case flagA1:
					case 6:
						wasLocked = false;
						if (!lockedMode)
							anim = 12;
						else
							anim = 0;
						break;
					case flagA2:
						if (!lockedMode)
							anim = 9;
						else
							anim = 8;
						break;
					case flagA3:
						switch (subState) {
							case 0:
								if (!lockedMode)
									anim = 4;
								else
									anim = flagA3;
								break;
							case 7:
								anim = 11;
								break;
							case 5:
								anim = 10;
								break;
							case 2:
								anim = 7;
								break;
							case flagA1:
							case flagA3:
							case 4:
								// This branch is shared with subStates 1 and 4. SubState 3 always
								// gets 12, and the other two depend on lockedMode.
								if (subState == flagA3) {
									anim = 12;
								} else {
									if (!lockedMode)
										anim = 6;
									else
										anim = 5;
								}
								break;
							case 6:
								switch (nextAction) {
									case 3:
										anim = 12;
										break;
									case 0:
										if (!lockedMode)
											anim = flagA2;
										else
											anim = flagA1;
										break;
									case flagA1:
									case 4:
										if (!lockedMode)
											anim = 6;
										else
											anim = 5;
										break;
								}
								break;
						}
						break;
					case 4:
						anim = 13;
						break;
				}
				break;
			case modeId62:
				// Type 62's banks are 0 to 4 above the hero and 5 to 9 below. The hit reaction
				// uses 9 either way, and animations 10 and up have one bank.
				switch (act) {
					case flagA0:
					case flagA1:
					case 6:
						speed = speedLevel;
						if (belowHero)
							anim = 5;
						else
							anim = 0;
						break;
					case flagA2:
					case 7:
						if (belowHero) {
							anim = 9;
						} else
							anim = 9;
						break;
					case flagA3:
						switch (subState) {
							case 0:
								if (belowHero) {
									anim = 7;
								} else
									anim = flagA2;
								break;
							case 1:
								loadTargetPos();
								speed = chargeSpeed;
								if (belowHero) {
									anim = 8;
								} else
									anim = flagA3;
								break;
							case flagA2:
								anim = 11;
								// The 36-tick wait set here is what type 62 subState 2 waits for
								// in updateActor before dropping its shots.
								setWait(3 * 12);
								break;
							case 6:
								if (belowHero) {
									anim = 5;
								} else
									anim = 0;
								break;
						}
						break;
					case 4:
						anim = 12;
						break;
					case 5:
						anim = 10;
						timerOn = true;
						// Type 62's act 5 restarts its countdown at 360 ticks.
						timerLeft = 30 * 12;
						break;
				}
				break;
			case modeId63:
				switch (act) {
					case 0:
					case 6:
						anim = 0;
						break;
					case flagA1:
						anim = flagA1;
						break;
					case flagA2:
						anim = 8;
						break;
					case flagA3:
						switch (subState) {
							case 6:
								anim = flagA3;
								break;
							case flagA1:
							case flagA2:
							case flagA3:
								anim = 0;
								break;
							case 0:
								// Type 63 picks its charge pose from its facing: directions 0 to 3
								// give animations 4 to 7, and any other value keeps the current
								// animation.
								switch (direction) {
									case 0:
										anim = 4;
										break;
									case flagA1:
										anim = 5;
										break;
									case flagA2:
										anim = 6;
										break;
									case flagA3:
										anim = 7;
										break;
								}
								break;
						}
						break;
					case 4:
						anim = flagA2;
						break;
				}
				break;
			case modeIdMax:
				switch (act) {
					case 0:
					case 6:
						if (!isNight) {
							anim = 0;
						} else
							anim = 9;
						break;
					case flagA1:
						if (!isNight) {
							anim = 0;
						} else
							anim = 10;
						break;
					case flagA3:
						switch (subState) {
							case 0:
								anim = flagA2;
								break;
							case flagA1:
								anim = 0;
								// partnersActive is static: the next hit ends this pose (see
								// takeDamage). partnerFormation is rolled only on first entry.
								if (!partnersActive) {
									partnersActive = true;
									partnerFormation = GameGraphics.randomBelow(3);
								}
								break;
							case 4:
								anim = 8;
								break;
							case 3:
								if (!isNight)
									anim = 3;
								else
									anim = 9;
								break;
							case 6:
								if (!isNight) {
									if (nextAction == flagA1) {
										anim = 4;
									} else
										anim = flagA1;
								} else
									anim = 11;
								break;
							case flagA2:
								anim = 12;
								break;
						}
						break;
					case 4:
						anim = 13;
						break;
				}
				break;
		}

		// The state is stored before the animation is set, so both reflect the same request.
		setObjectState(k);

		// Entering state 9 sets no animation. It frees this actor's map cell on its layer and
		// resumes the script runner, and tick repeats both on every later tick.
		if (k != 9) {
			if (k == 4) {
				setAnimation(anim + gridA0);
			} else
				setAnimation(anim);
		} else {
			TileMap.clearCellAt(tileX, tileY, layer);
			ScriptRunner.resume();
		}
	}

	/**
	 * Counts one tick per call and keeps counting past the limit. After setWait(24), ticks runs 1,
	 * 2 and so on, and the call that reaches 24 returns true.
	 */
	boolean tickWait(int count) {
		ticks = ticks + 1;

		if (ticks >= count)
			return true;

		return false;
	}

	/**
	 * moveMode and subState must be written before enterState, which reads them (and nextAction) to
	 * choose the animation. ticks is reset afterwards, so any wait counts from this state.
	 */
	void applyState(int state, boolean hasMode, byte mode, boolean hasSub, byte sub, boolean drawExtra) {
		// A false flag leaves its field unchanged, so the -1 passed with it is never stored.
		if (hasSub)
			moveMode = sub;
		if (hasMode)
			subState = mode;

		enterState(state);

		if (drawExtra)
			ticks = 0;
	}

	/**
	 * One tick of behaviour, in order: a death check, the animation-bank swap, the step for the
	 * current state, the per-type timers, type 64's phase check, then moveStep. The opening check
	 * sends a zero-health actor to state 4 even if takeDamage did not.
	 */
	void updateActor() {
		boolean prevBelowHero;

		if (health == 0 && objectState != 4 && objectState != 9) {
			enterState(4);
			return;
		}

		prevBelowHero = belowHero;
		belowHero = originY >= heroDrawY;

		// When the hero crosses this actor's y, swap to the matching animation bank and keep the
		// current frame if the new animation is long enough. Type 60 animation 6 and type 62
		// animations 10 and up have only one bank. For example, type 60 at animation 3 becoming
		// belowHero moves to 10.
		if (prevBelowHero != belowHero)
			switch (sequenceIndex) {
				case modeId60:
				case 62:
					if (sequenceIndex == 60 && animationId == 6)
						break;
					else if (sequenceIndex == 62 && animationId >= 10)
						break;

					// The frame is kept so the swap does not restart the pose, but only if the new
					// animation has that many frames.
					int tmpFrameIndex = frameNumber;

					if (sequenceIndex == 60) {
						if (prevBelowHero) {
							if (animationId > 6)
								animationId -= 7;
						} else if (animationId < 6)
							animationId += 7;
					} else if (prevBelowHero) {
						if (animationId > 4)
							animationId -= 5;
					} else if (animationId < 5)
						animationId += 5;

					setAnimation(animationId);

					if (tmpFrameIndex < frameCount)
						setFrameIndex(tmpFrameIndex);
					break;
			}

		switch (objectState) {
			case stateA0:
				// State 0 is the wait set by startTimed. With no wait pending, waitDone returns
				// true at once and the actor goes straight to state 6 to choose again.
				if (waitDone())
					enterState(6);
				break;
			case stateA1:
				// State 1 is movement, dispatched on moveMode.
				switch (moveMode) {
					case flagA0:
					case flagA1:
					case flagA2:
						if (advancePath()) {
							startTimed(flagA2);
						}
						break;
					case flagA3:
						checkTarget(targetPos[flagA0], targetPos[flagA1]);
						break;
					case 4:
						// On reaching the hero's snapshot, the daytime subState is randomBelow(2).
						// At night it is subState 2.
						if (atTarget()) {
							if (!isNight) {
								applyState(3, true, (byte) GameGraphics.randomBelow(flagA2), false, flagNeg1, true);
							} else
								applyState(3, true, flagA2, false, flagNeg1, true);
						}
						break;
					case 6:
						checkTarget(spawnX, spawnY);
						break;
				}
				break;
			case flagA2:
				// State 2 is the hit reaction, which ends with its animation.
				if (animationEnded) {
					if (sequenceIndex == 62) {
						// For type 62, an expired or unset timer is refilled to 240 ticks, and a
						// remaining time above 120 turns it back on.
						if (timerLeft <= 0)
							timerLeft = 80 * 3;
						if (timerLeft > 30 * 4)
							timerOn = true;
					}

					hasRetreated = false;
					// When randomBelow(5) is under 3, the actor counterattacks through the wind-up
					// with a queued action of randomBelow(3). Types 61 and 62 use randomBelow(2)
					// instead. Otherwise it waits 12 ticks.
					if (GameGraphics.randomBelow(5) < 3) {
						int r = GameGraphics.randomBelow(flagA3);
						nextAction = (byte) r;
						if ((sequenceIndex == modeId61) || (sequenceIndex == 62))
							nextAction = (byte) GameGraphics.randomBelow(flagA2);
						applyState(3, true, (byte) 6, false, flagNeg1, true);
					} else
						startTimed(1);
				}
				break;
			case flagA3:

				// subState 6 is the shared wind-up. hittable stays false during it, so takeDamage
				// ignores hits, and at its end the queued nextAction becomes the subState.
				if (subState == 6) {
					hittable = false;
					if (animationEnded) {
						// Type 63 turns toward the hero before its attack. Its charge animation in
						// enterState is chosen from this direction.
						if (sequenceIndex == 63)
							direction = getDirectionTo(heroDrawX, heroDrawY);
						applyState(3, true, nextAction, false, flagNeg1, true);
						hittable = true;
						// Resetting here starts type 63's subState 2 volley from count 0.
						dropCounter = 0;
					}
					break;
				}

				switch (sequenceIndex) {
					case modeId60:
						switch (subState) {
							case flagA0:
								if (!animationEnded)
									break;

								// aimDir -1 matches no case below, so no shots fire, but the wait
								// still starts.
								computeAim();

								switch (aimDir) {
									case flagA0:
										// Each aim direction fires three kind 70 shots from the
										// aim point. The second argument differs per direction,
										// and the fifth argument fans out the three.
										MovingUnit.spawnTyped(70, 6, aimX, aimY, 4, 5, 10, flagA1, false, 60);
										MovingUnit.spawnTyped(70, 6, aimX, aimY, 0, 5, 10, flagA1, false, 60);
										MovingUnit.spawnTyped(70, 6, aimX, aimY, 7, 5, 10, flagA1, false, 60);
										break;
									case flagA1:
										MovingUnit.spawnTyped(70, 8, aimX, aimY, 4, 5, 10, flagA1, false, 60);
										MovingUnit.spawnTyped(70, 8, aimX, aimY, 1, 5, 10, flagA1, false, 60);
										MovingUnit.spawnTyped(70, 8, aimX, aimY, 5, 5, 10, flagA1, false, 60);
										break;
									case flagA2:
										MovingUnit.spawnTyped(70, 7, aimX, aimY, 5, 5, 10, flagA1, false, 60);
										MovingUnit.spawnTyped(70, 7, aimX, aimY, flagA2, 5, 10, flagA1, false, 60);
										MovingUnit.spawnTyped(70, 7, aimX, aimY, 6, 5, 10, flagA1, false, 60);
										break;
									case flagA3:
										MovingUnit.spawnTyped(70, 8, aimX, aimY, 7, 5, 10, flagA1, true, 60);
										MovingUnit.spawnTyped(70, 8, aimX, aimY, flagA3, 5, 10, flagA1, true, 60);
										MovingUnit.spawnTyped(70, 8, aimX, aimY, 6, 5, 10, flagA1, true, 60);
										break;
								}
								startTimed(flagA1);
								break;
							case flagA1:
								if (animationEnded) {
									startTimed(flagA1);
								}
								break;
							case flagA2:
								// Type 60's charge toward the snapshot taken at wind-up. It ends
								// with a 24-tick wait on arrival or when moveToward reports true.
								if (originX == targetPos[flagA0] && originY == targetPos[flagA1]) {
									startTimed(flagA2);
								} else {
									if (targetPos[flagA0] == originX)
										direction = (targetPos[flagA1] > originY) ? flagA2 : flagA0;
									if (targetPos[flagA1] == originY)
										direction = (targetPos[flagA0] > originX) ? flagA3 : flagA1;

									boolean overr = moveToward(targetPos[flagA0], targetPos[flagA1], speed);
									if (overr) {
										startTimed(flagA2);
									}
								}
								break;
						}

						break;
					case modeId61:
						switch (subState) {
							case flagA0:
								if (animationEnded) {
									startTimed(flagA1);
								}
								break;
							case flagA1:
								if (animationEnded) {
									computeAim();

									switch (aimDir) {
										case flagA0:
											MovingUnit.spawnTyped(70, 12, aimX, aimY, 4, 5, 25, flagA1, false, modeId61);
											MovingUnit.spawnTyped(70, 12, aimX, aimY, 0, 5, 25, flagA1, false, modeId61);
											MovingUnit.spawnTyped(70, 12, aimX, aimY, 7, 5, 25, flagA1, false, modeId61);
											break;
										case flagA1:
											MovingUnit.spawnTyped(70, 14, aimX, aimY, 4, 5, 25, flagA1, false, modeId61);
											MovingUnit.spawnTyped(70, 14, aimX, aimY, 1, 5, 25, flagA1, false, modeId61);
											MovingUnit.spawnTyped(70, 14, aimX, aimY, 5, 5, 25, flagA1, false, modeId61);
											break;
										case flagA2:
											MovingUnit.spawnTyped(70, 13, aimX, aimY, 5, 5, 25, flagA1, false, modeId61);
											MovingUnit.spawnTyped(70, 13, aimX, aimY, flagA2, 5, 25, flagA1, false, modeId61);
											MovingUnit.spawnTyped(70, 13, aimX, aimY, 6, 5, 25, flagA1, false, modeId61);
											break;
										case flagA3:
											MovingUnit.spawnTyped(70, 14, aimX, aimY, 7, 5, 25, flagA1, true, modeId61);
											MovingUnit.spawnTyped(70, 14, aimX, aimY, flagA3, 5, 25, flagA1, true, modeId61);
											MovingUnit.spawnTyped(70, 14, aimX, aimY, 6, 5, 25, flagA1, true, modeId61);
											break;
									}
									startTimed(flagA1);
								}
								break;
							case flagA2:
								if (animationEnded) {
									// Type 61's guard from refreshLock. Once it ends, either
									// hittable is restored with a 12-tick wait, or, while
									// waitingFlag is set, subState 5 follows.
									if (!waitingFlag) {
										hittable = true;
										startTimed(flagA1);
									} else {
										applyState(3, true, (byte) 5, false, flagNeg1, true);
									}
								}
								break;
							case flagA3:
								if (animationEnded) {
									// The view corner is saved and a 36-tick shake starts. A
									// non-zero shakeKind keeps tick from cancelling the shake.
									GameGraphics.screen.savedX = GameGraphics.screen.cursorRect.left;
									GameGraphics.screen.savedY = GameGraphics.screen.cursorRect.top;
									GameGraphics.screen.shakeCount = 3 * 12;
									GameGraphics.screen.shakeKind = modeId61;
									wasLocked = false;
									startTimed(flagA1);
								}
								break;
							case 4:
								if (animationEnded) {
									GameGraphics.screen.startScriptBlock(46);

									// 16 shots stepping across the view: x = left + 16i and y =
									// top + 2i, so the last one (i = 15) starts at left + 240, top
									// + 30. The timer then restarts at 480.
									for (int i = 0; i < 16; i++)
										MovingUnit.spawnTyped(70, 13, GameGraphics.screen.cursorRect.left + (i << 4), GameGraphics.screen.cursorRect.top + (i << 1), flagA2, 5, 25, flagA1, false, modeId61);

									timerLeft = 40 * 12;
									timerOn = true;
									startTimed(4);
								}
								break;
							case 5:
								if (hitEffect == null) {
									hitEffect = new SpriteAnimator(78, 0);
									hitEffect.setOrigin(originX + GameGraphics.randomInRange(-5, 6), originY + GameGraphics.randomInRange(-5, 6));
								}
								// After a lock release, 20 ticks pass before the actor becomes
								// hittable and toggleLock runs again.
								if (wasLocked) {
									boolean b = tickWait(20);

									if (b) {
										hittable = true;
										toggleLock();
									}

									break;
								}
								if (GameGraphics.screen.hero.animationEnded)
									waitingFlag = false;
								if (!waitingFlag) {
									hittable = true;
									startTimed(flagA1);
								}
								break;
							case 7:
								if (animationEnded) {
									lockedMode = false;
									nextAction = flagA3;
									applyState(3, true, (byte) 6, false, flagNeg1, true);
								}
								break;
						}
						break;
					case modeId62:
						switch (subState) {
							case flagA0:
								if (animationEnded) {
									startTimed(flagA2);
								}
								break;
							case flagA1:
								if (originX == targetPos[flagA0] && originY == targetPos[flagA1]) {
									startTimed(flagA2);
								} else {

									if (targetPos[flagA0] == originX)
										direction = (targetPos[flagA1] > originY) ? flagA2 : 0;
									if (targetPos[flagA1] == originY)
										direction = (targetPos[flagA0] > originX) ? flagA3 : flagA1;

									boolean overr = moveToward(targetPos[flagA0], targetPos[flagA1], speed);
									if (overr) {
										startTimed(flagA2);
									}
								}

								break;
							case flagA2:
								// Waits out the 36 ticks set in enterState. Then, for each level
								// object whose sequenceIndex is 43, it drops a type 50 shot 20
								// pixels above the view top at that object's x and sends the
								// object to state 1.
								boolean b = waitDone();
								if (b) {
									for (int i = 0; i < GameGraphics.screen.level.objects.length; i++) {
										if (GameGraphics.screen.level.objects[i].sequenceIndex == 43) {

											MovingUnit.spawnTyped(50, 0, GameGraphics.screen.level.objects[i].originX, GameGraphics.screen.cursorRect.top - 20, flagA2, 10, 30, flagA1, false, flagNeg1);

											GameGraphics.screen.level.objects[i].enterState(flagA1);
										}
									}
									startTimed(flagA3);
								}

								break;
						}

						break;
					case modeId63:
						switch (subState) {
							case flagA0:
								if (animationEnded) {
									startTimed(flagA2);
								}
								break;
							case flagA1:
								if (animationEnded) {
									computeAim();

									switch (aimDir) {
										case flagA0:
											MovingUnit.spawnTyped(70, 9, aimX, aimY, 4, 5, 25, flagA1, false, modeId63);
											MovingUnit.spawnTyped(70, 9, aimX, aimY, 0, 5, 25, flagA1, false, modeId63);
											MovingUnit.spawnTyped(70, 9, aimX, aimY, 7, 5, 25, flagA1, false, modeId63);
											break;
										case flagA1:
											MovingUnit.spawnTyped(70, 11, aimX, aimY, 4, 5, 25, flagA1, false, modeId63);
											MovingUnit.spawnTyped(70, 11, aimX, aimY, 1, 5, 25, flagA1, false, modeId63);
											MovingUnit.spawnTyped(70, 11, aimX, aimY, 5, 5, 25, flagA1, false, modeId63);
											break;
										case flagA2:
											MovingUnit.spawnTyped(70, 10, aimX, aimY, 5, 5, 25, flagA1, false, modeId63);
											MovingUnit.spawnTyped(70, 10, aimX, aimY, flagA2, 5, 25, flagA1, false, modeId63);
											MovingUnit.spawnTyped(70, 10, aimX, aimY, 6, 5, 25, flagA1, false, modeId63);
											break;
										case flagA3:
											MovingUnit.spawnTyped(70, 11, aimX, aimY, 7, 5, 25, flagA1, true, modeId63);
											MovingUnit.spawnTyped(70, 11, aimX, aimY, flagA3, 5, 25, flagA1, true, modeId63);
											MovingUnit.spawnTyped(70, 11, aimX, aimY, 6, 5, 25, flagA1, true, modeId63);
											break;
									}
									startTimed(flagA1);
								}
								break;
							case flagA2:
								// Ticks 0, 7 and 14 each fire one shot along the current facing.
								// Tick 15 leaves for state 6 when the hero's isDead flag is set
								// and for state 5 otherwise. Every other tick just counts.
								switch (dropCounter) {
									case flagA0:
									case 7:
									case 14:
										computeAim();
										MovingUnit.spawnTyped(34, direction, aimX, aimY, direction, flagA2, 30, flagA1, false, modeId63);
										dropCounter = dropCounter + 1;
										break;
									case 15:

										enterState(GameGraphics.screen.hero.isDead ? 6 : 5);

										dropCounter = 0;
										break;
									default:
										dropCounter = dropCounter + 1;
										break;
								}
								break;
							case flagA3:
								// The angle loop includes both 0 and 360, so one call spawns 19
								// shots.
								for (int angle = 0; angle <= 360; angle += 20)
									MovingUnit.spawn(0, 70, originX, originY, angle, flagA3, 20, modeId63);

								startTimed(flagA1);
								break;
						}
						break;
					case modeIdMax:
						switch (subState) {
							case flagA0:
							case flagA2:
							case 4:
								// SubStates 0, 2 and 4 simply return to the decision state once
								// their animation ends.
								if (animationEnded) {
									enterState(6);
								}
								break;
							case flagA3:
								if (animationEnded) {
									if (!isNight) {
										MovingUnit.spawn(40, 0, originX, originY, 45, 10, 35, modeIdMax);
										MovingUnit.spawn(40, 0, originX, originY, 135, 10, 35, modeIdMax);
										MovingUnit.spawn(40, 0, originX, originY, 225, 10, 35, modeIdMax);
										MovingUnit.spawn(40, 0, originX, originY, 315, 10, 35, modeIdMax);
									} else {
										// At night a single shot starts 60 pixels right of and 80
										// pixels below the actor, at angle 180, in place of the
										// four diagonal shots.
										MovingUnit.spawn(40, 0, originX + 60, originY + 80, 180, 3 << 1, 40, modeIdMax);
									}
									enterState(5);
								}
								break;
						}
						break;

				}

				break;
			case 4:
				// After the death animation, the actor becomes final (state 9), hero control and
				// the fight display are switched off, the type's event and script block are set,
				// and the hero's health and mana are refilled to 200 and 150.
				if (animationEnded) {
					enterState(9);
					GameGraphics.screen.bossFightActive = false;
					GameGraphics.screen.hero.inputEnabled = false;
					GameGraphics.screen.hero.sprite = null;
					GameGraphics.screen.hero.isSkillMode = false;
					switch (sequenceIndex) {
						case modeId60:
							GameGraphics.screen.itemCounts[40] = 0;
							GameGraphics.screen.events[5] = true;
							GameGraphics.screen.itemCounts[45] = 0;
							break;
						case modeId61:
							GameGraphics.screen.events[6] = true;
							GameGraphics.screen.startScriptBlock(47);
							break;
						case modeId62:

							GameGraphics.screen.events[7] = true;
							GameGraphics.screen.startScriptBlock(66);
							break;
						case modeId63:

							GameGraphics.screen.events[8] = true;
							GameGraphics.screen.startScriptBlock(75);
							break;
						case modeIdMax:

							GameGraphics.screen.events[9] = true;
							GameGraphics.screen.startScriptBlock(78);
							break;
					}

					GameGraphics.screen.hero.health = 200;
					GameGraphics.screen.hero.mana = 150;
				}

				break;
			case 6:
				// The distance band uses the hero's tile from heroDrawX/heroDrawY.
				int cellX = heroDrawX / 16;
				int cellY = heroDrawY / 16;

				// A locked type 61 patrols back and forth with toggleFlip instead of rolling an
				// action.
				if (sequenceIndex == 61 && lockedMode) {
					toggleFlip();
				} else {
					chooseAction(cellX, cellY);
				}
				break;
			case 8:
				// State 8 is a scripted walk to targetX/targetY. On arrival it waits 24 ticks and
				// resumes the script.
				if (targetX == originX && targetY == originY) {
					startTimed(2);
					ScriptRunner.resume();
				} else {
					TileMap.moveObjectPixels(this, targetX, targetY, 1024);
					// Velocity is fixed point with 8 fraction bits, so for example velocityX 384
					// adds 1 pixel.
					originX = (originX + (velocityX >> 8));
					originY = (originY + (velocityY >> 8));
				}
				break;
		}

		if (sequenceIndex == modeId61) {
			// The ring shot fires on ticks where the hero's tickCounter is a multiple of 15.
			if (GameGraphics.screen.hero.tickCounter % 15 == 0) {
				if (showRing)
					MovingUnit.spawnTyped(70, 13, originX, originY, flagA2, 5, 25, flagA1, false, modeId61);
			}
			tickCountdown();
		}

		if (sequenceIndex == 62 || sequenceIndex == 63) {
			tickCountdown();
		}

		if (sequenceIndex == modeIdMax) {
			// Type 64 enters its second phase once, at or below half health (2000 of 4000):
			// armor 15, speed 6, then subState 4.
			if (!isNight && health <= (maxHealth >> flagA1)) {
				armor = 5 * 3;
				hitCost = 8;
				speed = 6;
				isNight = true;
				GameGraphics.screen.startScriptBlock(77);
				applyState(3, true, (byte) 4, false, flagNeg1, true);
			}
		}

		// Dying actors are not moved.
		if (objectState != 4)
			moveStep();
	}

	/**
	 * Waits are in ticks. isTimed makes waitDone count instead of returning true at once.
	 */
	void setWait(int count) {
		waitLimit = count;
		isTimed = true;
		ticks = flagA0;
	}

	boolean waitDone() {
		if (isTimed) {
			if (tickWait(waitLimit)) {
				isTimed = false;
				return true;
			}
			return false;
		} else
			return true;
	}

	/**
	 * Counts one tick per call while timerOn is set, and stops counting during type 61's subState
	 * 3. The test uses the value before the decrement, so 480 expires on the 482nd counted call.
	 * On expiry, types 61 and 62 walk back to their spawn point and type 63 starts its radial
	 * burst.
	 */
	void tickCountdown() {
		if (!timerOn)
			return;

		if (sequenceIndex == modeId61 && objectState == 3 && subState == 3)
			return;

		if (timerLeft-- < 0) {
			timerLeft = 0;
			timerOn = false;

			if ((sequenceIndex == modeId61) || (sequenceIndex == 62)) {
				aimLocked = true;
				applyState(1, false, flagNeg1, true, (byte) 6, true);
			} else if (sequenceIndex == 63) {
				applyState(3, true, flagA3, false, flagNeg1, true);
			}
		}
	}

	/**
	 * Walks toward (tx, ty) only while aimLocked is set. On arrival type 61 queues the screen-wide
	 * drop (action 4) and type 62 the shot drop (action 2). Type 64 returns to the decision state
	 * by day and queues its shot burst (action 3) at night.
	 */
	void checkTarget(int tx, int ty) {
		if (!aimLocked) {
			return;
		}

		if (tx == originX)
			direction = (ty > originY) ? flagA2 : flagA0;
		if (ty == originY)
			direction = (tx > originX) ? flagA3 : flagA1;
		boolean overr = moveToward(tx, ty, speed);
		if (overr) {

			aimLocked = false;
			switch (sequenceIndex) {
				case modeId61:
					computeAim();
					nextAction = 4;
					applyState(3, true, (byte) 6, false, flagNeg1, true);
					break;
				case 62:
					nextAction = flagA2;
					applyState(3, true, (byte) 6, false, flagNeg1, true);
					break;
				case modeIdMax:
					if (!isNight)
						enterState(6);
					else {
						nextAction = flagA3;
						applyState(3, true, (byte) 6, false, flagNeg1, true);
					}
					break;
			}
		}
	}

	/**
	 * The roll picks the path: below 25 horizontal, below 50 vertical, below 80 the square,
	 * otherwise a 24-tick wait. In that last case tableKind still holds the roll (80 or more), so
	 * it is reset to row 0.
	 */
	void randomAction() {
		tableKind = GameGraphics.randomInRange(flagA0, 100);
		if (tableKind < 25) {
			tableKind = flagA1;
		} else if (tableKind < 50) {
			tableKind = flagA2;
		} else if (tableKind < 80) {
			tableKind = flagA0;
		} else {
			startTimed(2);
		}

		if (tableKind < 3) {
			moveMode = (byte) tableKind;

			// A roll of 0 from randomBelow(2) builds the reversed path.
			int r = GameGraphics.randomBelow(flagA2);
			buildPath(originX, originY, tableKind, (r == flagA0));
			enterState(flagA1);
		} else
			tableKind = flagA0;
	}

	/**
	 * Waits seconds * 12 ticks in state 0. For example startTimed(2) waits 24 ticks, then state 6
	 * chooses the next action.
	 */
	void startTimed(int seconds) {
		setWait(seconds * 12);
		enterState(flagA0);
	}

	/**
	 * Sets the shared targetPos to the hero's current position, then walks there in moveMode 4.
	 */
	void walkToHero() {
		loadTargetPos();
		applyState(1, false, flagNeg1, true, (byte) 4, true);
	}

	/**
	 * Hits are dropped while walking home (state 1, moveMode 6), during type 64's subState 4, when
	 * zero, or while not hittable. Type 61 first calls refreshLock, which can clear hittable and
	 * so drop this same hit. A hit that lands shows a popup and lowers health, never below 0.
	 */
	void takeDamage(int dmg) {
		if (objectState == 1 && moveMode == 6)
			return;
		if (sequenceIndex == 64 && subState == 4 && objectState == 3) {
			return;
		}

		if (dmg == 0)
			return;

		if (sequenceIndex == 61) {
			refreshLock();
		}

		// hittable is false during wind-ups and the type 61 guard, so hits then do nothing.
		if (!hittable)
			return;

		showPopup(dmg, originX, originY - 15, topRollHit);

		health = Math.max(0, health - dmg);

		// Any landed hit ends type 64's partner pose, resets both partners if present, and returns
		// the actor to the decision state.
		if (partnersActive) {
			if (partnerA != null && partnerB != null) {
				((Creature) partnerA).enterState(0);
				((Creature) partnerB).enterState(0);
			}
			partnersActive = false;
			enterState(6);
		}

		// While alive, the actor flinches (state 2) only outside state 3 and never as type 64. At
		// 0 health it enters the death state; type 60 also starts script block 50.
		if (health > 0) {
			if (objectState == 3)
				return;
			if (sequenceIndex == 64)
				return;
			savedDirection = direction;
			applyState(2, false, flagNeg1, false, flagNeg1, true);
		} else {
			if (sequenceIndex == 60)
				GameGraphics.screen.startScriptBlock(50);
			applyState(4, false, flagNeg1, false, flagNeg1, true);
		}
	}

	void render() {
		// The tile position is refreshed here from the pixel origin, so it follows the last
		// movement.
		tileX = originX >> 4;
		tileY = originY >> 4;
		try {

			// During the hit reaction the sprite is drawn up to 2 pixels off in each axis, which
			// makes it shake.
			if (objectState == flagA2) {
				draw(
						originX + GameGraphics.randomInRange(-2, 2) - GameGraphics.screen.cursorRect.left,
						originY + GameGraphics.randomInRange(-2, 2) - GameGraphics.screen.cursorRect.top);
			} else {
				draw(originX - GameGraphics.screen.cursorRect.left, originY - GameGraphics.screen.cursorRect.top);
			}
			if (hitEffect != null) {

				hitEffect.draw(hitEffect.originX - GameGraphics.screen.cursorRect.left, hitEffect.originY - GameGraphics.screen.cursorRect.top);
			}
			if (healthBar != null && GameGraphics.screen.bossFightActive) {
				healthBar.draw(0, 0);
				// The bar is 130 pixels wide. For health 300 of 600, len is 65, and the fill with
				// colour 0 from x 69 blanks the rest up to the clip's right edge at 134.
				int len = 130 * health / maxHealth;
				int x = 4;
				int y = 5;
				GameGraphics.screen.currentGraphics.setClip(x, y, 130, 3);
				GameGraphics.fillRect(x + len, y, 134 - len, 3, 0);
			}
			if (trailEffect != null) {
				trailEffect.render();
			}
			drawPopup();
		} catch (Exception err) {
		}
	}

	/**
	 * Nothing runs until the type's screen flag is set. After the flag check, the hero's position
	 * is synced before updateActor so all decisions use this tick's position.
	 */
	void tick() {
		switch (sequenceIndex) {
			case modeId60:
				if (!GameGraphics.screen.flags[23])
					return;
				break;
			case modeId61:
				if (!GameGraphics.screen.flags[40])
					return;
				break;
			case modeId62:
				if (!GameGraphics.screen.flags[59])
					return;
				break;
			case modeId63:
				if (!GameGraphics.screen.flags[70])
					return;
				break;
			case modeIdMax:
				// Type 64 sets the hero's rideTimer to 400 on every call, even before its flag
				// check.
				GameGraphics.screen.hero.rideTimer = 1000 * 2 / 5;
				if (!GameGraphics.screen.flags[76])
					return;
		}

		GameGraphics.screen.bossFightActive = true;

		syncPosition();

		// A finished actor only frees its cell and resumes the script on each tick.
		if (objectState == 9) {
			TileMap.clearCellAt(tileX, tileY, layer);
			ScriptRunner.resume();
			return;
		}

		updateActor();

		// trailActive stays set after isRunningDown clears; updateTrailEffect clears it.
		if (GameGraphics.screen.hero.isRunningDown) {
			trailActive = true;
		} else {
			// Shakes started with shakeKind 0 are cancelled as soon as the hero stops running
			// down.
			if (GameGraphics.screen.shakeKind == 0)
				GameGraphics.screen.shakeCount = 0;
			trailTicks = 0;
		}

		if (trailActive) {
			updateTrailEffect();
		}

		// Collisions are checked after this tick's movement.
		updateCollisions();

		if (hitEffect != null && hitEffect.animationEnded) {
			hitEffect = null;
		}

		tickPopup();
	}

	/**
	 * Three collision slots are checked against the hero: 0 is contact, 2 is the hero's attack on
	 * this actor, and 1 is this actor's attack. Type 64 also tests its beams.
	 */
	void updateCollisions() {
		int dmg;
		int bonusDmg;
		int hitDmg;

		// Slot 0 is contact damage: 10, or 25 during type 62's subState 1, minus
		// getDefense(false), never below 0.
		if (checkCollision(GameGraphics.screen.hero, flagA0) && !GameGraphics.screen.hero.isDead) {
			bonusDmg = 0;
			int defense = GameGraphics.screen.hero.getDefense(false);
			switch (sequenceIndex) {
				case modeId60:
				case modeId61:
				case modeId63:
				case modeIdMax:
					bonusDmg = 10;
					break;
				case modeId62:
					if (objectState == 3 && subState == flagA1)
						bonusDmg = 25;
					else
						bonusDmg = 10;
					break;
			}

			// Example: base 10 against defense 4 deals 6; defense 12 deals 0.
			bonusDmg = Math.max(0, bonusDmg - defense);

			// Damage and the move(true) call apply only when the hero is interruptible.
			if (GameGraphics.screen.hero.isInterruptible()) {
				GameGraphics.screen.hero.takeDamage(bonusDmg);
				move(true);
			}
		}
		if (checkCollision(GameGraphics.screen.hero, flagA2)) {
			// This returns from the whole method, so slot 1 and the type 64 beam test are also
			// skipped while the actor walks home.
			if (objectState == 1 && moveMode == 6)
				return;

			bonusDmg = 0;
			hitDmg = GameGraphics.screen.hero.getAttack(true);
			int baseDmg = GameGraphics.screen.hero.getAttack(false);
			topRollHit = baseDmg == PlayerCharacter.attackMax;

			// Some equipped slots add the bonus attack against particular types, for example slot
			// 3 or 8 against type 60, and slot 5 or 10 against types 61 and 64.
			switch (PlayerCharacter.currentSlot) {
				case 3:
					if (sequenceIndex == modeId60)
						bonusDmg = bonusDmg + hitDmg;
					break;
				case 5:
					if (sequenceIndex == modeId61 || sequenceIndex == modeIdMax)
						bonusDmg = bonusDmg + hitDmg;
					break;
				case 8:
					if (sequenceIndex == modeId60)
						bonusDmg = bonusDmg + hitDmg;
					break;
				case 9:
					if (sequenceIndex == modeId63)
						bonusDmg = bonusDmg + hitDmg;
					break;
				case 10:
					if (sequenceIndex == modeId61 || sequenceIndex == modeIdMax)
						bonusDmg = bonusDmg + hitDmg;
					break;
				case 14:
					if (sequenceIndex == modeId63)
						bonusDmg = bonusDmg + hitDmg;
					break;
			}

			// During the hero's state 3, the skill adds more. With baseDmg 10: skill 0 adds 10;
			// skills 1 and 2 add 15 when riding and 11 otherwise; skill 3 adds 20 only when
			// riding; skill 12 adds 20; skill 4 adds 12 to 15.
			if (GameGraphics.screen.hero.objectState == 3) {
				switch (PlayerCharacter.skillType) {
					case 0:
						bonusDmg = bonusDmg + baseDmg;
						break;
					case 2:
					case 1:
						if (GameGraphics.screen.hero.isRiding)
							bonusDmg = bonusDmg + (baseDmg * 3 >> 1);
						else {
							bonusDmg = bonusDmg + (baseDmg + 1);
						}
						break;
					case 3:
						if (GameGraphics.screen.hero.isRiding)
							bonusDmg = bonusDmg + (baseDmg << 1);
						break;
					case 12:
						bonusDmg = bonusDmg + (baseDmg << 1);
						break;
					case 4:
						bonusDmg = bonusDmg + baseDmg + GameGraphics.randomInRange(2, 5);
						break;
				}
			}

			if (GameGraphics.screen.hero.isHidden && GameGraphics.screen.hero.isRiding)
				bonusDmg += 5;

			// armor is taken off each landed hit, which always does at least 1. For example, 20
			// against armor 15 does 5, and 10 does 1.
			bonusDmg = Math.max(1, bonusDmg - (int) armor);

			if (sequenceIndex == modeId61) {
				refreshLock();
			}

			// Dying or finished actors take no further hits, and the hero's heal and rideTimer
			// gain are skipped too.
			if (objectState != 4 && objectState != 9) {
				if (hitEffect == null) {
					hitEffect = new SpriteAnimator(78, 0);
					hitEffect.setOrigin(originX, originY);
				}
				takeDamage(bonusDmg);

				// With slot 7, each landed hit heals the hero by 1 when randomBelow(2) is 0, up to
				// 200.
				if (PlayerCharacter.currentSlot == 7 && GameGraphics.randomBelow(flagA2) == 0) {
					GameGraphics.screen.hero.health = Math.min(200, GameGraphics.screen.hero.health + 1);
				}

				// Each landed hit raises the hero's rideTimer by 1, up to rideTimerMax.
				GameGraphics.screen.hero.rideTimer = Math.min(GameGraphics.screen.hero.rideTimerMax, GameGraphics.screen.hero.rideTimer + 1);
			}

		}

		// Slot 1 is this actor's attack, set by subState and reduced by getDefense(false).
		if (checkCollision(GameGraphics.screen.hero, flagA1)) {
			dmg = 0;

			// bonusDmg holds the hero's defense here.
			bonusDmg = GameGraphics.screen.hero.getDefense(false);

			switch (sequenceIndex) {
				case modeId60:
					switch (subState) {
						case flagA2:
							dmg = 25;
							break;
						case flagA1:
							dmg = 22;
							break;
					}
					break;
				case modeId61:
					switch (subState) {
						case flagA0:
							dmg = 22;
							break;
					}
					break;
				case modeId62:
					dmg = 22;
					break;
				case modeId63:
					switch (subState) {
						case flagA0:
							dmg = 22;
					}
					break;
				case modeIdMax:
					switch (subState) {
						case flagA0:
							dmg = 22;
							break;
						case flagA2:
							dmg = 30;
							break;
					}
					break;
			}
			dmg = Math.max(0, dmg - bonusDmg);

			if (GameGraphics.screen.hero.isInterruptible()) {
				// When the hero's isDead flag is set, it is cleared and the damage doubles, for
				// example 22 minus defense 5 gives 17, then 34.
				hitDmg = GameGraphics.screen.hero.isDead ? 1 : 0;
				if (hitDmg != 0) {
					GameGraphics.screen.hero.isDead = false;
					dmg = dmg << 1;
				}
				GameGraphics.screen.hero.takeDamage(dmg);
			}
		}

		if (sequenceIndex == modeIdMax) {
			boolean hit = checkHit();
			if (hit) {
				if (isNight) {
					GameGraphics.screen.hero.takeDamage(30);
				} else {
					// By day, a hero whose tile row is 10 or more is spared when its tile column
					// is 7, 8, 16 or 17.
					if (GameGraphics.screen.hero.originY >> 4 >= 10) {
						dmg = GameGraphics.screen.hero.originX >> 4;
						if (dmg != 7 && dmg != 8 && dmg != 16 && dmg != 17)
							GameGraphics.screen.hero.takeDamage(25);
					} else {
						GameGraphics.screen.hero.takeDamage(25);
					}
				}
			}
		}
	}

	/**
	 * Sets the shot origin from the direction to the hero: 32 pixels up for 0, 20 left and 20 up
	 * for 1, 5 up for 2, and 20 right and 20 up for 3. For -1 the shot origin is the actor's own
	 * position.
	 */
	void computeAim() {
		aimDir = getDirectionTo(heroDrawX, heroDrawY);

		switch (aimDir) {
			case -1:
				aimX = originX;
				aimY = originY;
				break;
			case 0:
				aimX = originX;
				aimY = originY - 32;
				break;
			case 1:
				aimX = originX - 20;
				aimY = originY - 20;
				break;
			case 2:
				aimX = originX;
				aimY = originY - 5;
				break;
			case 3:
				aimX = originX + 20;
				aimY = originY - 20;
				break;
		}
	}

	/**
	 * Zero damage shows nothing. A new hit replaces the popup on screen and restarts its 10 ticks.
	 */
	void showPopup(int damage, int x, int y, boolean alternate) {
		if (damage == 0)
			return;

		popupValue = damage;
		popupX = x;
		popupY = y;
		popupAlternate = alternate;
		popupTimer = 10;
	}

	void tickPopup() {
		if (popupTimer <= 0)
			return;

		popupTimer = Math.max(0, popupTimer - 1);
		// The rise grows each tick by 1, 2, up to 10 pixels, so a popup climbs 55 pixels over its
		// 10 ticks.
		popupY = popupY - (10 - popupTimer);
	}

	void drawPopup() {
		// Hidden while the script runner is in any state other than 0.
		if (popupTimer <= 0 || ScriptRunner.state != 0)
			return;

		GameGraphics.drawNumber(popupValue, -1, popupX - GameGraphics.screen.cursorRect.left, popupY - GameGraphics.screen.cursorRect.top, flagA2, popupAlternate);
	}

	/**
	 * The first call saves the view, shakes for 60 ticks, stops movement with speed saved, and
	 * builds the trail. Later calls count trailTicks down; at 0 the actor takes 50 damage and
	 * speed is restored.
	 */
	void updateTrailEffect() {
		if (trailEffect == null) {
			GameGraphics.screen.savedX = GameGraphics.screen.cursorRect.left;
			GameGraphics.screen.savedY = GameGraphics.screen.cursorRect.top;
			GameGraphics.screen.shakeCount = 5 * 12;
			trailTicks = GameGraphics.screen.shakeCount;

			savedSpeed = speed;
			speed = 0;

			trailEffect = new TrailDrawer(originX >> 4, originY >> 4);
			trailEffect.resetState();
			collisionEnabled = true;
			trailEffect.blocked = true;
			trailEffect.useRouteMode = true;

			// Both the first call and each later call force the hit-reaction state, so moveStep
			// below runs while the trail lasts.
			enterState(flagA2);
		}

		if (trailEffect != null) {
			trailEffect.tick();
			trailTicks = Math.max(0, trailTicks - 1);
			enterState(flagA2);
			// tick zeroes trailTicks whenever the hero is not running down, which ends this in the
			// same call.
			if (trailTicks != 0) {
				if (objectState == flagA2)
					moveStep();
			} else {
				GameGraphics.screen.hero.isRunningDown = false;
				// The 50 damage still goes through takeDamage's checks, so it is dropped if the
				// actor is not hittable at that moment.
				takeDamage(50);
				speed = savedSpeed;

				trailActive = false;
				trailEffect = null;
			}
		}
	}

	/**
	 * Reads the hero's draw position once per tick. Everything that aims or measures distance uses
	 * this copy.
	 */
	void syncPosition() {
		heroDrawX = GameGraphics.screen.hero.getDrawX();
		heroDrawY = GameGraphics.screen.hero.getDrawY();
	}

	/**
	 * Builds a horizontal back-and-forth path from the current position and walks it, alternating
	 * direction on each call, and turns on the ring shots.
	 */
	void toggleFlip() {
		if (!GameGraphics.screen.flags[40])
			return;

		tableKind = flagA1;
		moveMode = flagA1;
		buildPath(originX, originY, flagA1, flipFlag);
		enterState(flagA1);
		flipFlag = !flipFlag;

		showRing = true;
		// Below half health, for example under 300 of 600, toggleLock runs while lockedMode is
		// set, which unlocks the actor and clears the ring just turned on.
		if (health < (maxHealth >> flagA1)) {
			toggleLock();
		}
	}

	/**
	 * Tests the hero's hurtboxes against type 64's beams. By day the four pieces form a closed
	 * loop of segments 2-3, 3-0, 0-1 and 1-2. At night one segment runs from piece 0 to a point 3
	 * pixels right of and 11 pixels above this actor's origin.
	 */
	boolean checkHit() {
		for (int i = 0; i < 4; i++)
			if (pieces[i] == null)
				return false;
			else if (pieces[i].objectState == 9)
				return false;

		int piece3X = pieces[3].originX;
		int piece3Y = pieces[3].originY;

		int piece0X = pieces[0].originX;
		int piece0Y = pieces[0].originY;

		int piece2X = pieces[2].originX;
		int piece2Y = pieces[2].originY;

		int piece1X = pieces[1].originX;
		int piece1Y = pieces[1].originY;

		for (int i = 0; i < GameGraphics.screen.hero.hurtboxCount; i++) {
			// Four shorts per hurtbox: x offset, y offset, width, height. When mirrored, x is
			// reflected to originX - (offset + width).
			short heroX = GameGraphics.screen.hero.hurtboxes[i * 4];
			// The hurtbox is written into the hero's hurtX, hurtY, hurtWidth and hurtHeight fields
			// as it is tested, so they hold the last box checked.
			GameGraphics.screen.hero.hurtY = GameGraphics.screen.hero.originY + GameGraphics.screen.hero.hurtboxes[i * 4 + 1];
			GameGraphics.screen.hero.hurtWidth = GameGraphics.screen.hero.hurtboxes[i * 4 + 2];
			GameGraphics.screen.hero.hurtHeight = GameGraphics.screen.hero.hurtboxes[i * 4 + 3];
			GameGraphics.screen.hero.hurtX = GameGraphics.screen.hero.mirrored
					? GameGraphics.screen.hero.originX - (heroX + GameGraphics.screen.hero.hurtWidth)
					: GameGraphics.screen.hero.originX + heroX;

			if (!isNight) {
				if (segmentsOverlap(piece2X, piece2Y, piece3X, piece3Y, GameGraphics.screen.hero.hurtX, GameGraphics.screen.hero.hurtY, GameGraphics.screen.hero.hurtWidth, GameGraphics.screen.hero.hurtHeight)) {
					return true;
				} else if (segmentsOverlap(piece3X, piece3Y, piece0X, piece0Y, GameGraphics.screen.hero.hurtX, GameGraphics.screen.hero.hurtY, GameGraphics.screen.hero.hurtWidth, GameGraphics.screen.hero.hurtHeight)) {
					return true;
				} else if (segmentsOverlap(piece1X, piece1Y, piece0X, piece0Y, GameGraphics.screen.hero.hurtX, GameGraphics.screen.hero.hurtY, GameGraphics.screen.hero.hurtWidth, GameGraphics.screen.hero.hurtHeight)) {
					return true;
				} else if (segmentsOverlap(piece2X, piece2Y, piece1X, piece1Y, GameGraphics.screen.hero.hurtX, GameGraphics.screen.hero.hurtY, GameGraphics.screen.hero.hurtWidth, GameGraphics.screen.hero.hurtHeight)) {
					return true;
				}
			} else if (segmentsOverlap(piece0X, piece0Y, originX + 3, originY - (tileSize / 2 + 3), GameGraphics.screen.hero.hurtX, GameGraphics.screen.hero.hurtY, GameGraphics.screen.hero.hurtWidth, GameGraphics.screen.hero.hurtHeight))
				return true;

		}

		return false;
	}

	/**
	 * Tests a segment against a box from (blowX, blowY) with size bw by bh, edges included. It
	 * first rejects when both end points lie past the same box edge. For a diagonal segment it
	 * then rejects when the box lies wholly on one side of the line at both the box's left and
	 * right edges. Example: segment (0,0)-(10,10) against box (6,0,2,2) has line y 6 and 8 at
	 * those edges, both past the box's 0 to 2, so it returns false.
	 */
	public static boolean segmentsOverlap(int alowX, int alowY, int ahighX, int ahighY, int blowX, int blowY, int bw, int bh) {
		if (alowX < blowX && ahighX < blowX)
			return false;
		if (alowX > blowX + bw && ahighX > blowX + bw)
			return false;
		if (alowY < blowY && ahighY < blowY)
			return false;
		if (alowY > blowY + bh && ahighY > blowY + bh)
			return false;
		// 到这里的时候，线段可能在矩形的内部，也可能线段与矩形的边相交

		if (alowX != ahighX && alowY != ahighY) { // 线段既不水平也不垂直
			// End points are ordered by x so lineY interpolates from left to right. The y values
			// follow their x partners.
			int lowX = Math.min(alowX, ahighX);
			int highX = (lowX == alowX) ? ahighX : alowX;
			int lowY = (lowX == alowX) ? alowY : ahighY;
			int highY = (lowX == alowX) ? ahighY : alowY;

			int lowXY = lineY(lowX, lowY, highX, highY, blowX);
			int highXXY = lineY(lowX, lowY, highX, highY, blowX + bw);

			if ((blowY < lowXY && blowY < highXXY) && blowY + bh < lowXY && blowY + bh < highXXY) // y<lowXY, y < highXXY
				return false;
			if ((blowY > lowXY && blowY > highXXY) && blowY + bh > lowXY && blowY + bh > highXXY) // y>lowXY, y > highXXY
				return false;
		}

		return true;
	}

	/**
	 * Integer line interpolation, rearranged into a single division that truncates toward zero.
	 * Example: (0,0)-(10,5) at x 3 gives (3 * 5 + 0) / 10 = 1. highX must differ from lowX, which
	 * segmentsOverlap ensures by calling it only for non-vertical segments.
	 */
	public static int lineY(int lowX, int lowY, int highX, int highY, int x) { // y = (x - lowX)*(highY - lowY)/(highX - lowX) + lowY
		return ((x - lowX) * (highY - lowY) + lowY * (highX - lowX)) / (highX - lowX);
	}

	/**
	 * The same interpolation for x at a given y. It needs highY different from lowY.
	 */
	public static int lineX(int lowX, int lowY, int highX, int highY, int y) { // x = (y - lowY)*(highX - lowX)/(highY - lowY) + lowX
		return ((y - lowY) * (highX - lowX) + lowX * (highY - lowY)) / (highY - lowY);
	}
}
