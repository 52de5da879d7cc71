/**
 * Drives the player character once per frame and draws it. tick updates its timers and checks the
 * tile underfoot, then runs a switch on objectState, and on skillType for attacks, that reads held
 * and just-pressed keys. After that it applies velocity, regenerates health and mana, and moves
 * the optional companion sprite. State changes go through setState and enterState, which choose an
 * animation from direction, riding and skill. moveStep and moveByDelta probe the tile map ahead
 * through TileMap's shared cell fields and decide whether a step is allowed, a push starts, or a
 * tile script fires. Equipment stats, skills, the selected skill and the map bounds are static
 * fields, so all instances share them.
 */
public class PlayerCharacter extends Walker {
	boolean isCharging;
	boolean canCast;
	boolean canDefend;
	boolean isStunned;
	boolean isHidden;
	boolean isInvincible;
	boolean isDead;
	boolean isRunningDown;
	boolean onLadder;

	final int maxItems = 6;
	/**
	 * One weight for each of the six item slots, the same count as maxItems.
	 */
	final int[] itemWeights = { 3, 3, 11, 6, 4, 10 };
	public int[] itemCounts = new int[maxItems];

	/**
	 * Of these frame constants, FRAME_1 serves as the starting frame of the skill 4 effect sprite
	 * in enterState.
	 */
	static final int FRAME_0 = 0;
	static final int FRAME_1 = 1;
	static final int FRAME_2 = 2;
	static final int FRAME_3 = 3;
	static final int FRAME_4 = 4;
	static final int FRAME_5 = 5;
	static final int FRAME_6 = 6;
	static final int FRAME_7 = 7;
	static final int FRAME_8 = 8;
	static final int FRAME_9 = 9;
	static final int FRAME_10 = 10;
	static final int FRAME_11 = 11;
	static final int FRAME_12 = 12;
	static final int FRAME_13 = 13;
	static final int FRAME_14 = 14;
	static final int FRAME_15 = 15;
	static final int FRAME_16 = 16;
	static final int FRAME_17 = 17;
	static final int FRAME_18 = 18;
	static final int FRAME_19 = 19;
	static final int FRAME_20 = 20;
	static final int FRAME_21 = 21;
	static final int FRAME_22 = 22;
	static final int FRAME_23 = 23;
	static final int FRAME_24 = 24;
	static final int FRAME_25 = 25;
	static final int FRAME_26 = 26;
	static final int FRAME_27 = 27;
	static final int FRAME_28 = 28;
	static final int FRAME_29 = 29;
	static final int FRAME_30 = 30;
	static final int FRAME_31 = 31;
	static final int FRAME_32 = 32;
	static final int FRAME_33 = 33;
	static final int FRAME_34 = 34;
	static final int FRAME_35 = 35;
	static final int FRAME_36 = 36;
	static final int FRAME_37 = 37;
	static final int FRAME_38 = 38;
	static final int FRAME_39 = 39;
	static final int FRAME_40 = 40;
	static final int FRAME_41 = 41;
	static final int FRAME_42 = 42;
	static final int FRAME_43 = 43;
	static final int FRAME_44 = 44;
	static final int FRAME_45 = 45;
	static final int FRAME_46 = 46;
	static final int FRAME_47 = 47;
	static final int FRAME_48 = 48;
	static final int FRAME_49 = 49;
	static final int FRAME_50 = 50;
	static final int FRAME_51 = 51;
	static final int FRAME_52 = 52;
	static final int FRAME_53 = 53;
	static final int FRAME_54 = 54;
	static final int FRAME_55 = 55;
	static final int FRAME_56 = 56;
	static final int FRAME_57 = 57;
	static final int FRAME_58 = 58;
	static final int FRAME_59 = 59;
	static final int FRAME_60 = 60;
	static final int FRAME_61 = 61;
	static final int FRAME_62 = 62;
	static final int FRAME_63 = 63;
	static final int FRAME_64 = 64;
	static final int FRAME_65 = 65;
	static final int FRAME_66 = 66;
	static final int FRAME_67 = 67;
	static final int FRAME_68 = 68;
	static final int FRAME_69 = 69;

	boolean isSkillMode;
	boolean inputEnabled;

	/**
	 * MAX_ENERGY caps health and MAX_STAMINA caps mana in every heal, regeneration and reset
	 * below.
	 */
	public static final int MAX_ENERGY = 200;
	public static final int MAX_STAMINA = 150;

	/**
	 * Values of skillType. In tick, 0 to 3 chain into each other while the action key is held, 4
	 * and 8 dash the player forward, and 5 to 7 spawn a moving unit on animation frame 4.
	 */
	static final byte SKILL_0 = 0;
	static final byte SKILL_1 = 1;
	static final byte SKILL_3 = 3;
	static final byte SKILL_2 = 2;
	static final byte SKILL_4 = 4;
	static final byte SKILL_5 = 5;
	static final byte SKILL_8 = 8;
	static final byte SKILL_7 = 7;
	static final byte SKILL_6 = 6;

	/**
	 * Shared by all instances. Besides the named SKILL values it takes 9, 10, 12 (the riding
	 * charge) and 13 (the step after skill 8).
	 */
	static byte skillType;
	public static final byte ACTION_0 = (byte) (0);
	public static final byte ACTION_1 = (byte) (1);
	public static final byte ACTION_2 = (byte) (2);
	public static final byte ACTION_3 = (byte) (3);
	public static final byte ACTION_4 = (byte) (4);
	public static final byte ACTION_5 = (byte) (5);
	public static final byte ACTION_6 = (byte) (6);
	public static final byte ACTION_7 = (byte) (7);
	public static final byte ACTION_8 = (byte) (8);
	public static final byte ACTION_9 = (byte) (9);
	public static final byte ACTION_10 = (byte) (10);
	public static final byte ACTION_11 = (byte) (11);
	public static final byte ACTION_12 = (byte) (12);
	public static final byte ACTION_13 = (byte) (13);

	/**
	 * Pixel bounds that clamp probe targets in moveByDelta and canCompanionMove, and positions in
	 * moveClamped when the player is off the visible map.
	 */
	static int mapMinX = 8;
	static int mapMinY = 10;
	static int mapMaxX;
	static int mapMaxY;
	/**
	 * The position the player is snapped to when a push starts. moveByDelta fills it in, and
	 * moveStep passes it to beginInteraction.
	 */
	int pushStandX;
	int pushStandY;
	/**
	 * Seven entries. A value above 4 counts as owned when cycling with the skill-select key, and a
	 * value v costs skillCosts[v - 5]. For example v = 5 costs 10, v = 8 costs 5 and v = 9 costs
	 * 120.
	 */
	static byte[] skills;
	static final short[] skillCosts = new short[] {
		10, 15, 20, 5, 120, 80
	};
	static byte selectedSkill;
	final byte moveSpeed = 6;

	/**
	 * rideTimer counts down in regenerate while riding. At 0 it forces state 5, which toggles
	 * riding off.
	 */
	int rideTimerMax = 400;
	int rideTimer=0;

	SpriteAnimator sprite, effectSprite;

	/**
	 * Equipment slot. itemStats holds three entries per slot: [slot * 3] is the minimum attack and
	 * [slot * 3 + 1] the maximum, so slot 0 reads entries 0 and 1.
	 */
	static int currentSlot;
	static int previousSlot;
	static int resistSide;
	static int resistAmount;
	static int armorResistSide;
	static int armorResistAmount;
	static int shield;
	static int slotAttackBonus;
	static int attackMax;
	static int attackMin;
	static int defenseMax;
	static int defenseMin;
	boolean isRiding;
	/**
	 * Frames spent in the riding charge (skillType 12). When it reaches maxChargeTicks, tick
	 * returns the player to idle.
	 */
	int chargeTicks;
	final byte maxChargeTicks = 12;

	static final byte MODE_0 = 0;
	static final byte MODE_1 = 1;
	static final byte MODE_2 = 2;

	/**
	 * Spent when casting a skill from skills[selectedSkill], and regained by 1 every 60 ticks in
	 * regenerate.
	 */
	int mana;
	/**
	 * Wraps from 65535 to 0. regenerate applies its bonus when the value is a multiple of 60.
	 */
	int tickCounter=0;

	int pendingCount;
	/**
	 * Counts frames of invincibility. After 60 frames, tick clears isInvincible and restores
	 * speed.
	 */
	int invincibleTimer;
	/**
	 * Consecutive frames the push direction has been held. States 6 and 7 compare it with their
	 * thresholds before calling finishInteraction.
	 */
	int repeatCount;
	/**
	 * Set to 12 after a hit or a pit fall. While isBlocked is set, drawSprites draws the player
	 * only on odd values, and takeDamage ignores hits.
	 */
	int blinkTimer;

	int lastTileX; /* checkpoint tile col */
	int lastTileY; /* checkpoint tile row */
	int lastDirection; /* saved facing dir */
	int checkpointX;
	int checkpointY;

	boolean canMoveFlag;
	boolean onPlatform;
	boolean carriedByPlatform;
	boolean isBlocked;
	boolean moveBlocked;
	int experience;
	int rank;
	boolean canJump;
	boolean actionLocked;

	/**
	 * Tile waypoints from findPath, each packed as (x << 8) | y. pathIndex is the waypoint
	 * currently being walked toward.
	 */
	short[] path;
	int pathIndex;
	boolean pathFound;

	Creature interactTarget;

	int previousState;
	int mode;
	boolean changed;

	static final int PHASE_0 = 0;
	static final int PHASE_1 = 1;

	int moveResult;

	boolean isGameOver;

	/**
	 * While usingGhost is set, getDrawX and getDrawY report ghostSprite's position instead of the
	 * player's.
	 */
	SpriteAnimator ghostSprite;
	int ghostTimer;
	boolean usingGhost;
	/**
	 * Eight slots of three ints each: the animation frame (-1 marks a free slot), then x, then y.
	 */
	int trail[];
	int trailCount;
	SpriteAnimator trailSprite;

	boolean onSpecialTile;

	/**
	 * One flag per combo step 0 to 3. stepTimer counts frames since the last step, and a new press
	 * within 13 frames continues the chain.
	 */
	boolean[] phaseDone;
	int stepTimer;

	// moves the companion sprite and picks its walk animation
	void updateMovement() {
		// Runs only while input is enabled and the companion sprite is drawn.
		if (inputEnabled && sprite.drawing) {
			// In skill mode the movement keys steer the companion directly, 5 pixels per frame,
			// clamped to the visible cursorRect. Otherwise it follows the player.
			if (isSkillMode) {
				if (GameGraphics.screen.noKeysHeld()) {
					if (sprite.objectState == 2) {
						applyWalkFrame(0, direction);
					}
				} else if (GameGraphics.screen.isHeld(32784) && canCompanionMove(sprite.originX, sprite.originY, 1, 5)) {
					// sequenceIndex 76 has its own animation. Otherwise the ladder variant is used
					// when onLadder is set. Here that gives 6, 11 or 5.
					int anim = sprite.sequenceIndex != 76 ? (!onLadder ? 5 : 11) : 6;
					// An idle companion first switches to walking state 2, which sets no
					// animation, so one is set right after.
					if (sprite.objectState == 0) {
						applyWalkFrame(2, 1);
						sprite.mirrored = false;
						sprite.setAnimation(anim);
					} else if (sprite.objectState == 2) {
						// The animation is restarted only when it or the facing changes, so a held
						// key doesn't reset it every frame.
						if (sprite.animationId != anim || sprite.mirrored) {
							sprite.mirrored = false;
							sprite.setAnimation(anim);
						}
						sprite.originX = Math.max(sprite.originX - 5, GameGraphics.screen.cursorRect.left);
					}
				} else if (GameGraphics.screen.isHeld(8256) && canCompanionMove(sprite.originX, sprite.originY, 3, 5)) {
					int anim = sprite.sequenceIndex != 76 ? (!onLadder ? 5 : 11) : 6;
					if (sprite.objectState == 0) {
						applyWalkFrame(2, 3);
						sprite.mirrored = true;
						sprite.setAnimation(anim);
					} else if (sprite.objectState == 2) {
						if (sprite.animationId != anim || !sprite.mirrored) {
							sprite.mirrored = true;
							sprite.setAnimation(anim);
						}
						sprite.originX = Math.min(GameGraphics.screen.cursorRect.left + GameGraphics.screen.cursorRect.width, sprite.originX + 5);
					}
				} else if (GameGraphics.screen.isHeld(4100) && canCompanionMove(sprite.originX, sprite.originY, 0, 5)) {
					int anim = sprite.sequenceIndex != 76 ? (!onLadder ? 1 : 7) : 8;
					if (sprite.objectState == 0) {
						applyWalkFrame(2, 0);
						sprite.mirrored = false;
						sprite.setAnimation(anim);
					} else if (sprite.objectState == 2) {
						if (sprite.animationId != anim) {
							sprite.mirrored = false;
							sprite.setAnimation(anim);
						}
						sprite.originY = Math.max(GameGraphics.screen.cursorRect.top, sprite.originY - 5);
					}
				} else if (GameGraphics.screen.isHeld(16640) && canCompanionMove(sprite.originX, sprite.originY, 2, 5)) {
					int anim = sprite.sequenceIndex != 76 ? (!onLadder ? 3 : 9) : 4;
					if (sprite.objectState == 0) {
						applyWalkFrame(2, 2);
						sprite.mirrored = false;
						sprite.setAnimation(anim);
					} else if (sprite.objectState == 2) {
						if (sprite.animationId != anim) {
							sprite.mirrored = false;
							sprite.setAnimation(anim);
						}
						sprite.originY = Math.min(sprite.originY + 5, GameGraphics.screen.cursorRect.top + GameGraphics.screen.cursorRect.height);
					}
				}
				sprite.rewindIfLooping();
			} else {
				// Follow mode: the companion walks toward the player's tile.
				if (onLadder) {
					// The ladder flag clears once the companion's tile no longer has cellGround 4.
					TileMap.loadCellInfo(sprite.originX >> 4, sprite.originY >> 4);
					if (TileMap.cellGround != 4) {
						onLadder = false;
					}
				}
				switch (sprite.objectState) {
				case 0:
					// An idle companion starts walking once the player is in the walking state.
					if (objectState == 1) {
						applyWalkFrame(1, direction);
					}
					break;
				case 1: {
					int spriteTileX = sprite.originX >> 4;
					int spriteTileY = sprite.originY >> 4;
					int ownTileX = originX >> 4;
					int ownTileY = originY >> 4;
					// Within one tile on both axes the companion stops. A companion on tile (5,7)
					// with the player on (6,8) goes idle.
					if (Math.abs(spriteTileX - ownTileX) <= 1 && Math.abs(spriteTileY - ownTileY) <= 1) {
						applyWalkFrame(0, direction);
						break;
					}
					// On the same column or row it faces straight along it. Otherwise the axis
					// with the larger gap wins.
					if (spriteTileX == ownTileX) {
						if (spriteTileY > ownTileY) {
							int anim = sprite.sequenceIndex != 76 ? (!onLadder ? 1 : 7) : 8;
							if (sprite.animationId != anim) {
								sprite.mirrored = false;
								sprite.setAnimation(anim);
							}
						} else {
							int anim = sprite.sequenceIndex != 76 ? (!onLadder ? 3 : 9) : 4;
							if (sprite.animationId != anim) {
								sprite.mirrored = false;
								sprite.setAnimation(anim);
							}
						}
					} else if (spriteTileY == ownTileY) {
						if (spriteTileX > ownTileX) {
							int anim = sprite.sequenceIndex != 76 ? (!onLadder ? 5 : 11) : 6;
							if (sprite.animationId != anim || sprite.mirrored) {
								sprite.mirrored = false;
								sprite.setAnimation(anim);
							}
						} else {
							int anim = sprite.sequenceIndex != 76 ? (!onLadder ? 5 : 11) : 6;
							if (sprite.animationId != anim || !sprite.mirrored) {
								sprite.mirrored = true;
								sprite.setAnimation(anim);
							}
						}
					} else if (Math.abs(spriteTileX - ownTileX) < Math.abs(spriteTileY - ownTileY)) {
						if (spriteTileY > ownTileY) {
							int anim = sprite.sequenceIndex != 76 ? (!onLadder ? 1 : 7) : 8;
							if (sprite.animationId != anim) {
								sprite.mirrored = false;
								sprite.setAnimation(anim);
							}
						} else {
							int anim = sprite.sequenceIndex != 76 ? (!onLadder ? 3 : 9) : 4;
							if (sprite.animationId != anim) {
								sprite.mirrored = false;
								sprite.setAnimation(anim);
							}
						}
					} else if (spriteTileX > ownTileX) {
						int anim = sprite.sequenceIndex != 76 ? (!onLadder ? 5 : 11) : 6;
						if (sprite.animationId != anim || sprite.mirrored) {
							sprite.mirrored = false;
							sprite.setAnimation(anim);
						}
					} else {
						int anim = sprite.sequenceIndex != 76 ? (!onLadder ? 5 : 11) : 6;
						if (sprite.animationId != anim || !sprite.mirrored) {
							sprite.mirrored = true;
							sprite.setAnimation(anim);
						}
					}
					// Clamping to originX and originY keeps the companion from overshooting the
					// player's position.
					sprite.originX = spriteTileX < ownTileX ? Math.min(originX, sprite.originX + 3) : Math.max(originX, sprite.originX - 3);
					// Both axes move by at most 3 pixels per frame, so diagonal gaps close on both
					// at once.
					sprite.originY = spriteTileY < ownTileY ? Math.min(originY, sprite.originY + 3) : Math.max(originY, sprite.originY - 3);
					break;
				}
				default:
					break;
				}
			}
			sprite.rewindIfLooping();
			return;
		}
	}

	/**
	 * phaseDone must exist before resetState, because the state changes made there lead into code
	 * that uses it.
	 */
	public PlayerCharacter(int sequence, int animation) {
		super(sequence, animation);
		phaseDone = new boolean[4];
		resetState();
	}

	public PlayerCharacter(int sequence, int animation, int startX, int startY) {
		this(sequence, animation);
		setOrigin(startX, startY);
		// resetState left speed at 0, so this step only probes the start cell: it sets
		// onSpecialTile, fires any tile trigger, and moves state 0 to state 1.
		moveStep();
	}

	/**
	 * Restores the starting condition: full health and mana, no skills, slot 0 equipped, facing 2
	 * and idle.
	 */
	public void resetState() {
		rideTimer=400;
		inputEnabled = false;
		isGameOver = false;
		skills = new byte[7];
		// The player starts with one of item 0.
		GameGraphics.screen.itemCounts[0] = 1;
		currentSlot = 0;
		previousSlot = -1;
		// The attack range comes from slot 0's two stat entries.
		attackMax = GameGraphics.screen.itemStats[(currentSlot * 3) + 1];
		attackMin = GameGraphics.screen.itemStats[(currentSlot * 3)];
		defenseMin = 0;
		defenseMax = 0;
		ghostSprite = null;
		sprite = effectSprite = trailSprite = null;
		isInvincible = false;
		isDead = false;
		// The switches the script turns on through setOption are off again, and the hero is drawn.
		canDefend = canCast = isCharging = canJump = isRiding = false;
		setDrawing(1);
		health = MAX_ENERGY;
		mana = MAX_STAMINA;
		velocityY = 0;
		velocityX = 0;
		speed = 0;
		mode = 1;
		setState(2, 0);
	}

	/**
	 * Does nothing when both direction and state already match, so calling it every frame doesn't
	 * restart the animation.
	 */
	public void setState(int dir, int state) {
		if (direction == dir && this.objectState == state)
			return;
		setDirection(dir);
		enterState(state);
	}

	/**
	 * Picks the animation for newState from direction, riding, stun and skillType, then records
	 * previousState and sets the new state.
	 */
	public void enterState(int newState) {
		final int dir = direction;
		int anim = animationId;
		mirrored = false;
		int dirIndex = 0;
		// Maps direction to an animation row: 2 gives 0, 1 and 3 give 1 (3 mirrored), and 0 gives
		// 2. Walking animations lie 10 apart per row.
		switch (dir) {
		case 0:
			dirIndex = 2;
			break;
		case 1:
		case 3:
			dirIndex = 1;
			break;
		case 2:
			dirIndex = 0;
			break;
		}
		if (direction == 3) {
			mirrored = true;
		}
		changed = false;
		speed = 0;

		switch (newState) {
		case 0:
			if (effectSprite != null) {
				effectSprite = null;
			}
			resetOffset();
			if (isRiding)
				anim = 2 * dirIndex + 32;
			else if (isStunned)
				anim = 68;
			else
				anim = 10 * dirIndex + 0;
			break;
		case 1:
		case 8:
			// 1024 >> 8 = 4 pixels per moveStep.
			speed = 1024;
			if (isRiding)
				anim = 2 * dirIndex + 33;
			else
				anim = 10 * dirIndex + 1;
			break;
		case 2:
			resetOffset();
			// When riding, the hurt state keeps the current animation.
			if (!isRiding)
				anim = 58 + dirIndex;
			break;
		case 3:
			resetOffset();
			// On foot the attack animation is 3 to 9 plus 10 per row. Riding uses 40 to 42 plus 3
			// per row.
			switch (skillType) {
			case SKILL_0:
				if (isRiding)
					anim = 40 + dirIndex * 3;
				else
					anim = 3 + dirIndex * 10;
				break;
			case SKILL_1:
				if (isRiding)
					anim = 41 + dirIndex * 3;
				else
					anim = 4 + dirIndex * 10;
				break;
			case SKILL_2:
				if (isRiding)
					anim = 42 + dirIndex * 3;
				else
					anim = 5 + dirIndex * 10;
				break;
			case SKILL_3:
				if (isRiding) {
					anim = 38;
				}
				else
					anim = 6 + dirIndex * 10;
				break;
			case SKILL_4:
				if (!isRiding) {
					anim = 7 + dirIndex * 10;
					// The effect sprite is made once, at the player's position. tick drops it when
					// skill 4's animation ends.
					if (effectSprite == null) {
						effectSprite = new SpriteAnimator(70, FRAME_1);
						effectSprite.setOrigin(originX, originY);
					}
				}
				break;
			case SKILL_5:
			case SKILL_7:
				anim = 9 + dirIndex * 10;
				break;
			case SKILL_6:
				anim = 8 + dirIndex * 10;
				break;
			// Starts the ghost dash. ghostSprite must already be assigned here, since it is used
			// without a check.
			case SKILL_8:
				anim = 49 + dirIndex * 3;
				usingGhost = true;
				ghostSprite.setAnimation(50 + dirIndex * 3);
				if (direction == 3) {
					ghostSprite.mirrored = true;
				} else {
					ghostSprite.mirrored = false;
				}
				ghostSprite.sequenceIndex = 80;
				ghostSprite.setOrigin(originX, originY);
				break;
			// Skill 9 and 10 share animation 61. Skill 10 also sets isRunningDown until tick ends
			// it.
			case 9:
			case 10:
				anim = 61;
				if (skillType == 10) {
					isRunningDown = true;
					GameGraphics.screen.shakeKind = 0;
				}
				break;
			case 12:
				anim = 39;
				break;
			// The ghost stays active for 60 frames. decrementGhostTimer then clears usingGhost.
			case 13:
				ghostTimer = 60;
				anim = 51 + dirIndex * 3;
				break;
			default:
				break;
			}
			break;
		case 4:
			resetOffset();
			anim = 62;
			break;
		case 5:
			// If the condition fails, state 5 is refused. The return skips previousState,
			// setObjectState and the animation change, so the state stays as it was.
			if (GameGraphics.screen.events[5] || !GameGraphics.screen.flags[23] || GameGraphics.screen.flags[52]) {
				resetOffset();
				if (isStunned) {
					anim = 69;
					isStunned = false;
				} else {
					isRiding = !isRiding;
					if (isRiding)
						anim = 30;
					else
						anim = 31;
				}
			} else {
				return;
			}
			break;
		case 6:
		case 7:
			anim = dirIndex * 10 + 2;
			break;
		}
		// previousState must be read before setObjectState overwrites objectState.
		previousState = objectState;
		setObjectState(newState);
		// State 9 keeps whatever animation is playing.
		if (newState != 9)
			setAnimation(anim);
	}

	public void tick() {
		// Blink countdown. isBlocked, which stops damage and makes the sprite flicker, clears when
		// it reaches 0.
		if (blinkTimer > 0) {
			blinkTimer = Math.max(0, blinkTimer - 1);
			if (blinkTimer == 0) {
				isBlocked = false;
			}
		}
		if (tickCounter < 65535) {
			tickCounter++;
		} else {
			tickCounter = 0;
		}
		if(isInvincible){
			invincibleTimer++;
			// Movement slows to 0x200 (2 pixels per step) during invincibility, and returns to
			// 0x400 (4 pixels) after 60 frames.
			speed = (isRiding ? 0x200 : 0x200);
			if (invincibleTimer >= 60) {
				isInvincible = false;
				invincibleTimer = 0;
				speed = (isRiding ? 0x400 : 0x400);
			}
		}
		if(stepTimer< 65535){
			stepTimer++;
		}else{
			stepTimer= 0;
		}
		// Order matters: timers and the tile check run first, then state logic, then velocity,
		// regeneration and the companion.
		decrementGhostTimer();
		checkTile();
		if(onSpecialTile){
			updateTrail();
		}else{
			resetTrail();
		}
		switch (objectState) {
		case 0:
		case 1:
			// With no key held, a walking player goes back to idle.
			if (GameGraphics.screen.noKeysHeld()) {
				if (1 == objectState || 0 == objectState)
					setState(direction, 0);
				else
					resetOffset();
			} else if (GameGraphics.screen.isHeld(32784)) {
				// The first press only turns the player. A later frame with the same facing moves.
				// Facing 2 and holding the key for direction 1 turns on frame one and steps on
				// frame two.
				if (!isSkillMode) {
					if (direction != 1) {
						setState(1, objectState);
					} else {
						if (isDead)
							return;
						moveStep();
					}
				}
			} else if (GameGraphics.screen.isHeld(8256)) {
				if (!isSkillMode) {
					if (direction != 3) {
						setState(3, objectState);
					} else {
						if (isDead)
							return;
						moveStep();
					}
				}
			} else if (GameGraphics.screen.isHeld(4100)) {
				if (!isSkillMode) {
					if (direction != 0) {
						setState(0, objectState);
					} else {
						if (isDead)
							return;
						moveStep();
					}
				}
			} else if (GameGraphics.screen.isHeld(16640)) {
				if (!isSkillMode) {
					if (direction != 2) {
						setState(2, objectState);
					} else {
						if (isDead)
							return;
						moveStep();
					}
				}
			} else if (GameGraphics.screen.isJustPressed(32) || GameGraphics.screen.isJustPressed(262176)) {
				if (isDead)
					return;
				if (objectState == 0 || objectState == 1) {
					Walker obj = TileMap.getObjectAt(tileX + TileMap.dirDx[direction], tileY + TileMap.dirDy[direction], 1);
					if (obj != null && obj.sequenceIndex == 18 && (obj.animationId == 0 || obj.animationId == 3)) {
						GameGraphics.screen.level.activateObject(obj);
						break;
					}else if (obj != null && obj.sequenceIndex == 29){
						if(obj.objectState==0){
							if(TileMap.loadedMap==3)
								GameGraphics.screen.startScriptBlock(45);
							obj.enterState(2);
						}
						break;
					}
					// A press within 13 frames of the last combo step while isCharging picks the
					// first unfinished phase. With phaseDone [true,false,false,false], skillType
					// becomes 1. Otherwise the chain restarts at 0.
					if(stepTimer< 13 && isCharging){//phase skills
						for(byte i=0;i<phaseDone.length;i++){
							if(!phaseDone[i]){
								phaseDone[i]= true;
								skillType= i;
								stepTimer=0;
								break;
							}
						}
					}else{
						skillType= 0;
						stepTimer=0;
						phaseDone[3]= phaseDone[2]= phaseDone[1]= phaseDone[0]= false;
					}
					enterState(3);
				}
			}else if (GameGraphics.screen.isJustPressed(8)){
				if (isDead)
					return;
				boolean has= false;
				for(int i=0;i<6;i++){
					if(skills[i]>4)
					{
						has=true;break;
					}
				}
				if(!has)
					return;
				// Starting from 5 resets to -1, so the search begins at index 0.
				if(selectedSkill==5)
					selectedSkill=-1;
				for(int i=selectedSkill+1;i<6;i++){
					if(skills[i]>4){
						selectedSkill= (byte)i;
						return;
					}else{
						if(i==5)
							i=-1;
					}
				}
			} else if (GameGraphics.screen.isJustPressed(1024)) {
				if (objectState == 0 && inputEnabled && sprite != null && sprite.drawing) {
					isSkillMode = !isSkillMode;
					applyWalkFrame(0, direction);
				}
			} else if (GameGraphics.screen.isJustPressed(2048)) {
				if (isDead)
					return;
				// Riding casts the charge (skillType 12). On foot the selected skill is cast if
				// mana covers its cost. With skill value 6 and 20 mana, mana drops to 5.
				if (objectState == 0 && canCast) {
					if (isRiding) {
						skillType = 12;
						enterState(3);
					} else {
						if (skills[selectedSkill] > 0) {
							if (mana >= skillCosts[skills[selectedSkill] - 5]) {
								skillType = skills[selectedSkill];
								enterState(3);
								mana -= skillCosts[skills[selectedSkill] - 5];
							}
						}
					}
				}
			} else if (GameGraphics.screen.isJustPressed(1) && canDefend) {
				if (isDead)
					return;
				enterState(5);
			} else if (GameGraphics.screen.isJustPressed(2)) {
				if (isDead)
					return;
				GameGraphics.screen.openEquipMenu();
			} else if (GameGraphics.screen.isJustPressed(128)) {
				if (isDead)
					return;
				if (GameGraphics.screen.level.loadedMap != 1)
					GameGraphics.screen.setupGrid();
			}
			break;
		case 2:
			// When the hurt animation ends, the player blinks for 12 frames and goes idle.
			if (animationEnded) {
				isBlocked = true;
				blinkTimer = 12;
				enterState(0);
			}
			break;
		case 3:
			switch (skillType) {
			// Combo steps: when each animation ends, the next step starts if the action key is
			// still held. Step 0 also needs isCharging.
			case SKILL_0:
				if (animationEnded) {
					if(isCharging && (GameGraphics.screen.isHeld(262176) || GameGraphics.screen.isHeld(32))){
						skillType= 1;
						enterState(3);
					}else{
						enterState(0);
					}
					phaseDone[0]= true;
					stepTimer=0;
				}
				break;

			case SKILL_1:
				if (animationEnded) {
					if(!GameGraphics.screen.isHeld(262176) && !GameGraphics.screen.isHeld(32)){
						enterState(0);
					}else{
						skillType=2;
						enterState(3);
					}
					phaseDone[1]= true;
					stepTimer=0;
				}
				break;
			case SKILL_2:
				if (animationEnded) {
					if(!GameGraphics.screen.isHeld(262176) && !GameGraphics.screen.isHeld(32)){
						enterState(0);
					}else{
						skillType=3;
						enterState(3);
						
					}
					stepTimer=0;
					// When riding the chain ends after step 2, so the phases are cleared here.
					if(isRiding)
						phaseDone[3]= phaseDone[2]= phaseDone[1]= phaseDone[0]= false;
				}
				break;
			case SKILL_3:
				if (animationEnded) {
					if(isRiding){
						enterState(0);
					}else{
						skillType=4;
						enterState(3);
					}
					stepTimer=0;
					// Step 3 always clears all phases. On foot it then goes into the skill 4 dash.
					phaseDone[3]= phaseDone[2]= phaseDone[1]= phaseDone[0]= false;
				}
				break;
			case SKILL_4:
				if (animationEnded) {
					if (effectSprite != null) {
						effectSprite = null;
					}
					enterState(0);
					stepTimer=0;
				} else {
					// The dash moves 5 pixels per frame through the state 3 branch of moveByDelta.
					moveByDelta(originX,originY,direction,5);
				}
				break;
			case SKILL_5:
			case SKILL_6:
			case SKILL_7:
				// On frame 4 the skill spawns a moving unit. Skill 5 lasts 15 to 20, skill 6 lasts
				// 25 to 30 and skill 7 lasts 40. The unit's effect id and offset depend on facing,
				// with direction 3 mirrored.
				if (frameNumber == 4) {
					
					int ox = 0,oy = 0;
					boolean mirror=false;
					int effect = 0;
					int duration;
					
					duration = ((skillType == SKILL_5) ? GameGraphics.randomInRange(15, 20) : (skillType == SKILL_6) ? GameGraphics.randomInRange(25, 30) : 40);
					switch (direction) {
					case 0:
						ox = originX;
						oy = originY - 40;
						effect =skillType== SKILL_5?9:skillType== SKILL_6? 6:12;
						break;
					case 3:
						ox = originX + 28;
						oy = originY - 15;
						effect = skillType== SKILL_5?11:skillType== SKILL_6? 8:14;
						mirror= true;
						break;
					case 1:
						ox = originX - 24;
						oy = originY - 15;
						effect = skillType== SKILL_5?11:skillType== SKILL_6? 8:14;
						break;
					case 2:
						ox = originX;
						oy = originY;
						effect =skillType== SKILL_5?10:skillType== SKILL_6? 7:13;
						break;
					}
					
					MovingUnit.spawnTyped(70, effect, ox, oy, this.direction, 5, duration, 1, mirror, 0);
				}
				if (animationEnded) {
					setState(direction, 0);
				}
				break;
			case SKILL_8:
				if (animationEnded) {
					skillType = 13;
					enterState(3);
				} else {
					moveByDelta(originX,originY,direction,15);
				}
				break;
			// Riding charge: after 12 ticks the player returns to idle facing 2. Until then, each
			// movement key turns the player, or moves 4 pixels if already facing that way.
			case 12:
				if (chargeTicks >= maxChargeTicks)
				{
					chargeTicks = 0;
					setState(2, 0);
					break;
				}
				chargeTicks++;
				rewindIfLooping();
				if (GameGraphics.screen.isHeld(4100))
				{
					if(direction != 0)
						direction = 0;
					else
						moveByDelta(originX,originY,direction,4);
				}
				else if (GameGraphics.screen.isHeld(16640))
				{
					if(direction != 2)
						direction = 2;
					else
						moveByDelta(originX,originY,direction,4);
				}
				else if (GameGraphics.screen.isHeld(32784))
				{
					if(direction != 1)
						direction = 1;
					else
						moveByDelta(originX,originY,direction,4);
				}
				else if (GameGraphics.screen.isHeld(8256))
				{
					if(direction != 3)
						direction = 3;
					else
						moveByDelta(originX,originY,direction,4);
				}
				break;
			default:
				if (animationEnded) {
					if (skillType == 9) {
						setState(2, 0);
						// Skill 9 heals 100, capped, so 150 health becomes 200.
						health = Math.min(MAX_ENERGY, health + 100);
					} else {
						if (skillType == 10) {
							isRunningDown = false;
						}
						setState(direction, 0);
					}
				}
				break;
			}
			break;
		case 4:
			// At the end of the death animation the scene switches.
			if (animationEnded)
				GameGraphics.screen.switchScene(1, 2);
			break;
		case 5:
			// When the dismount animation ends, a script is resumed, unless the game is over, in
			// which case the death state follows.
			if (animationEnded) {
				if (!isGameOver) {
					setState(2, 0);
					ScriptRunner.resume();
				} else
					enterState(4);
			}
			break;
		case 6:
			// Pushing, state 6. Holding the push direction while the target is idle calls
			// finishInteraction on the third frame, since repeatCount goes 0, 1, 2. Releasing or
			// changing direction cancels the push.
			if (interactTarget != null) {
				if (interactTarget.objectState == 0) {
					if (GameGraphics.screen.isDirection(direction)) {
						if (repeatCount > 1) {
							finishInteraction(direction);
						} else
							repeatCount++;
					} else {
						int curDir = GameGraphics.screen.currentDirection();
						setState(curDir < 0 ? direction : curDir, 0);
						cancelInteraction();
					}
				} else if (interactTarget.objectState != 5)
					cancelInteraction();
			}
			else
				cancelInteraction();
			break;
		case 7:
			// Starting a push, state 7. It needs more than 4 counts, so the sixth held frame calls
			// finishInteraction.
			if (GameGraphics.screen.isDirection(direction)) {
				if (repeatCount > 4) {
					finishInteraction(direction);
				} else
					repeatCount++;
			} else {
				int curDir2 = GameGraphics.screen.currentDirection();
				setState(curDir2 < 0 ? direction : curDir2, 0);
				cancelInteraction();
			}
			break;
		case 8:
			// Path walking: on reaching the target pixel the next waypoint is taken. After the
			// last one the player idles and the waiting script resumes.
			if (originX == targetX && originY == targetY)
				if (advancePath())
					TileMap.moveObjectPixels(this, targetX, targetY, speed);
				else {
					pathFound = false;
					enterState(0);
					ScriptRunner.resume();
				}
			else
				TileMap.moveObjectPixels(this, targetX, targetY, speed);
			break;
		}
		// A dead player is forced to idle with no motion, whatever the switch above did.
		if (isDead) {
			objectState = 0;
			velocityY = 0;
			velocityX = 0;
			speed = 0;
		}
		applyVelocity();
		if(objectState!=4)
			rewindIfLooping();
		regenerate();
		if(sprite!=null)
			updateMovement();
	}

	/**
	 * Any exception thrown while drawing is caught, which ends that frame's drawing.
	 */
	public void render() {
		try {
			if (onSpecialTile) {
				drawTrail();
			}
			drawSprites();
		} catch (Exception e) {
		}
	}

	void drawSprites() {
		// The effect sprite is drawn first, so the player appears over it. All positions are
		// converted to screen coordinates by subtracting the cursorRect origin.
		if (effectSprite != null) {
			effectSprite.draw(effectSprite.originX - GameGraphics.screen.cursorRect.left, effectSprite.originY - GameGraphics.screen.cursorRect.top);
			effectSprite.rewindIfLooping();
		}
		if (isBlocked) {
			if ((blinkTimer & 1) == 1)
				draw(originX - GameGraphics.screen.cursorRect.left, originY - GameGraphics.screen.cursorRect.top);
		} else {
			draw(originX - GameGraphics.screen.cursorRect.left, originY - GameGraphics.screen.cursorRect.top);
		}
	}

	public void applyVelocity() {
		moveClamped(velocityX, velocityY);
	}

	/**
	 * Velocities are 8.8 fixed point, so 640 moves 2 pixels. On the visible map the result is
	 * clamped to cursorRect. Otherwise it is clamped to the map bounds.
	 */
	public void moveClamped(int dx8, int dy8) {
		boolean reachable= GameGraphics.screen.isOnMap(originX, originY);
		if(reachable)
			TileMap.setObjectPosition(this,
					Math.max(GameGraphics.screen.cursorRect.left, Math.min(GameGraphics.screen.cursorRect.left + GameGraphics.screen.cursorRect.width,
					originX + (dx8 >> 8))),
					Math.max(GameGraphics.screen.cursorRect.top, Math.min(GameGraphics.screen.cursorRect.top + GameGraphics.screen.cursorRect.height,
					originY + (dy8 >> 8))));
		else
			TileMap.setObjectPosition(this,
					Math.max(mapMinX, Math.min(mapMaxX,
					originX + (dx8 >> 8))),
					Math.max(mapMinY, Math.min(mapMaxY,
					originY + (dy8 >> 8))));
	}

	/**
	 * Steps speed >> 8 pixels in the current direction. moveByDelta decides whether the cell is
	 * free (canMoveFlag) and whether a push starts (result 1).
	 */
	public void moveStep() {
		canMoveFlag = false;
		moveResult = moveByDelta(originX,originY,direction,speed >> 8);
		if (!canMoveFlag) {
			resetOffset();
		}
		switch (moveResult) {
		case 0:
			switch (objectState) {
			// From idle, any free-or-blocked result 0 switches to walking.
			case 0:
				enterState(1);
				break;
			case 1:

				if (canMoveFlag) {
					if(onSpecialTile){
						// On a cellGround 6 tile, a trail point is stored on odd frames.
						if((GameGraphics.frameCounter & 1L) == 1L)
							recordTrail(originX,originY);
					}
					setOffsetForDirection(direction);

				}
				break;
			case 3:
				if (skillType == 12 && canMoveFlag) {
					if(onSpecialTile){
					if((GameGraphics.frameCounter & 1L) == 1L)
						recordTrail(originX,originY);
					}
					setOffsetForDirection(direction);
				}
				break;
			}
			break;
		case 1:
			// This relies on cellObjectIds still holding the cell that moveByDelta probed last.
			if (!isRiding)
				beginInteraction((Creature) TileMap.getObjectById(TileMap.cellObjectIds[1]), pushStandX,
						pushStandY);
			break;
		}
	}

	/**
	 * Probes the cell ahead of (fromX, fromY) and sets canMoveFlag. It returns 1 when a push
	 * should start and 0 otherwise. It also sets onSpecialTile and fires tile triggers.
	 */
	int moveByDelta(int fromX,int fromY,int dir,int pixels) {
		canMoveFlag = false;
		int moveDy = 0;
		int moveDx = 0;
		int extraX = 0;
		int dirScratch = 0;
		int moveResult2 = 0;
		
		// The step offsets push the probe ahead of the body in the direction of travel.
		int stepY = getStepY(dir);
		int stepX = getStepX(dir);

		switch (dir) {
		case 0:
			moveDy = -pixels;
			break;
		case 1:
			moveDx = -pixels;
			break;
		case 2:
			moveDy = pixels;
			break;
		case 3:
			moveDx = pixels;
			break;
		}

		int nextX = Math.max(mapMinX, Math.min(mapMaxX,
				fromX + stepX + moveDx));
		int nextY = Math.max(mapMinY, Math.min(mapMaxY,
				fromY + stepY + moveDy));
		int cellX = nextX >> 4;
		int cellY = nextY >> 4;
		// On an exact tile boundary, an object in the cell to the left takes precedence. nextX 64
		// gives cellX 4, checks cell 3, and uses it if occupied.
		if (nextX % 16 == 0) {
			TileMap.loadCellInfo(cellX - 1, cellY);
			if (TileMap.cellObjectIds[1] != 0)
				cellX--;
		}
		TileMap.loadCellInfo(cellX, cellY);
		// cellGround 6 marks trail tiles. On map 4 the trail storage of 8 three-int slots is made
		// the first time.
		onSpecialTile =  TileMap.cellGround == 6;
		if(onSpecialTile){
			if(TileMap.loadedMap == 4 && trailSprite==null){
				trailSprite= new SpriteAnimator(52,0);
				trail= new int[24];
				resetTrail();
			}
		}
		if (TileMap.cellTrigger != 0)
			triggerTile(TileMap.cellTrigger);
		// cellCollision 0, 3, 4 and 5 are passable. Objects checked below can override this.
		switch (TileMap.cellCollision) {
		case 0:
		case 3:
		case 4:
		case 5:
			canMoveFlag = true;
			break;
		}
		switch (objectState) {
		case 0:
		case 1:
			// Layer 1 object: the listed kinds block, kind 23 blocks until its event is set, and
			// other kinds pass.
			if (TileMap.cellObjectIds[1] != 0) {
				Walker itemAtTile = TileMap.getObjectById(TileMap.cellObjectIds[1]);
				switch (itemAtTile.sequenceIndex) {
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 16:
				case 18:
				case 29:
				case 36:
				case 45:
				case 46:
				case 53:
					canMoveFlag = false;
					break;
				case 13:
				case 15:
				case 42:
				case 76:
					break;
				case 23:
					if (!GameGraphics.screen.events[itemAtTile.subtype])
						canMoveFlag = false;
					break;
				// Kinds 41 and 50 block. If not riding and the object is in state 0 or 6, the
				// method returns 1. The stand position is centered on the object's column for
				// vertical pushes and on its row for horizontal ones.
				case 41:
				case 50:
					canMoveFlag = false;
					if (!isRiding && (itemAtTile.objectState == 0 || itemAtTile.objectState == 6)) {
						moveResult2 = 1;
						this.pushStandX = originX;
						this.pushStandY = originY;
						switch (direction) {
						case 0:
						case 2:
							this.pushStandX = TileMap.centerOfTileX(itemAtTile.originX);
							break;
						case 1:
						case 3:
							this.pushStandY = TileMap.centerOfTile(itemAtTile.originY);
							break;
						}
					}
					break;
				default:
					canMoveFlag = true;
					break;
				}
				// A hidden object, or one in state 9, never blocks.
				if (itemAtTile.objectState == 9 || !itemAtTile.drawing)
					canMoveFlag = true;
			}
			// Layer 0 objects with sequenceIndex up to 53 can block or clear the way. For kind 33,
			// the way clears only in state 1.
			if (TileMap.cellObjectIds[0] != 0) {
				SpriteAnimator obj = TileMap.getObjectById(TileMap.cellObjectIds[0]);
				if (obj.sequenceIndex <= 53) {
					if (obj.objectState == 9 || !obj.drawing) {
						canMoveFlag = true;
					} else {
						switch (obj.sequenceIndex) {
						case 16:
						case 36:
							canMoveFlag = false;
							break;
						case 19:
						case 24:
						case 25:
						case 26:
						case 27:
						case 44:
						case 51:
							canMoveFlag = true;
							break;
						case 21:
							canMoveFlag = true;
							break;
						case 33:
							if (obj.objectState == 1)
								canMoveFlag = true;
							break;
						}
					}
				}
			}
			// A target off the visible map always blocks.
			if (!GameGraphics.screen.isOnMap(nextX, nextY)) {
				canMoveFlag = false;
			}
			break;
		case 3:
			canMoveFlag = TileMap.cellGround == 0 || TileMap.cellGround == 6
					|| TileMap.cellGround == 5;
			// While attacking, only cellCollision 0 or 5 is passable, and pushable kinds 41 and 50
			// just block.
			switch (TileMap.cellCollision) {
			case 0:
			case 5:
				canMoveFlag = true;
				break;
			default:
				canMoveFlag = false;
			}
			if (TileMap.cellObjectIds[1] != 0) {
				Walker item = TileMap.getObjectById(TileMap.cellObjectIds[1]);
				switch (item.sequenceIndex) {
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 16:
				case 18:
				case 29:
				case 36:
				case 41:
				case 45:
				case 46:
				case 50:
				case 53:
					canMoveFlag = false;
					break;
				case 13:
				case 15:
				case 42:
				case 76:
					break;
				case 23:
					if (!GameGraphics.screen.events[item.subtype])
						canMoveFlag = false;
					break;
				default:
					canMoveFlag = true;
					break;
				}
				if (item.objectState == 9 || !item.drawing)
					canMoveFlag = true;
			}
			if (TileMap.cellObjectIds[0] != 0) {
				SpriteAnimator item = TileMap.getObjectById(TileMap.cellObjectIds[0]);
				if (item.sequenceIndex <= 53) {
					if (item.objectState == 9 || !item.drawing)
						canMoveFlag = true;
					else {
						switch (item.sequenceIndex) {
						case 16:
						case 36:
							canMoveFlag = false;
							break;
						case 19:
						case 24:
						case 25:
						case 26:
						case 27:
						case 44:
						case 51:
							canMoveFlag = true;
							break;
						case 21:
							canMoveFlag = true;
							break;
						case 33:
							if (item.objectState == 1)
								canMoveFlag = true;
							break;

						}
					}
				}
			}
			if (!GameGraphics.screen.isOnMap(nextX, nextY)) {
				canMoveFlag = false;
			}
			// Only in state 3 does the probe itself move originX and originY. In states 0 and 1 it
			// only sets canMoveFlag.
			switch (skillType) {
			case 12:
				if (!isRiding || !canMoveFlag)
					break;
				if(onSpecialTile){
					if((GameGraphics.frameCounter & 1L) == 1L){
						recordTrail(originX,originY);
					}
				}
				// A riding charge moves only while chargeTicks is under the cap and the cell has
				// cellCollision 0.
				if (chargeTicks < maxChargeTicks && TileMap.cellCollision == 0) {
					originX += moveDx;
					originY += moveDy;
				}
				break;
			case SKILL_4:
			case SKILL_8:
				if (!canMoveFlag)
					break;
				if(onSpecialTile){
					// During dashes a trail point is stored when frameCounter % 3 is 1.
					if((GameGraphics.frameCounter % 3L) == 1L){
						recordTrail(originX,originY);
					}
				}
				originX += moveDx;
				originY += moveDy;
				break;
				
			}
			break;
		}
		return moveResult2;
	}

	/**
	 * Snaps the player to the stand position and enters the push-start state 7. On map 3, pushing
	 * kind 41 also starts script block 44.
	 */
	void beginInteraction(Creature target, int standX, int standY) {
		this.pushStandX = standX;
		this.pushStandY = standY;
		TileMap.setObjectPosition(this, this.pushStandX, this.pushStandY);
		this.interactTarget = target;
		if (this.interactTarget.sequenceIndex == 41 ){
			if (TileMap.loadedMap == 3)
				GameGraphics.screen.startScriptBlock(44);
		}
		enterState(7);
		moveResult = 0;
	}

	/**
	 * Returns whether findPath gave a path. The first waypoint is started at once, and tick
	 * advances the rest in state 8.
	 */
	boolean beginPath(int pathX, int pathY) {
		pathIndex = 0;
		pathFound = false;
		isBlocked = false;
		enterState(0);
		path = GameGraphics.screen.level.findPath(this, tileX, tileY, pathX, pathY);
		if (path != null) {
			advancePath();
			pathFound = true;
		}
		return pathFound;
	}

	/**
	 * Returns false once the last waypoint is reached. Waypoint 0x0507 gives tile (5, 7), and the
	 * & 0xFF keeps x correct even when the short is negative.
	 */
	boolean advancePath() {
		int length = path.length;
		if (pathIndex >= length - 1)
			return false;
		pathIndex++;
		short waypoint = path[pathIndex];
		int nextX = (waypoint >> 8) & 0xFF;
		int nextY = waypoint & 0xFF;
		int nextDir;
		// Same row means a horizontal move: 3 when x grows, 1 otherwise. Otherwise 2 when y grows,
		// 0 otherwise.
		if (nextY == tileY) {
			nextDir = (nextX > tileX) ? 3 : 1;
		} else {
			nextDir = (nextY > tileY) ? 2 : 0;
		}
		TileMap.scrollObject(this, originX, this.originY, nextDir);
		setState(nextDir, 8);
		return true;
	}

	/**
	 * The offset's low nibble selects the action. Value 1 starts the script block stored in bits
	 * 16 to 31. Other values do nothing.
	 */
	void triggerTile(int scriptOffset) {
		int off = TileMap.getExtraOffset(scriptOffset);
		switch (TileMap.getLowNibble(off)) {
		case 1:
			GameGraphics.screen.startScriptBlock(TileMap.getBits16to31(off));
			break;
		default:
			break;
		}
	}

	/**
	 * A negative amount refills health completely. Otherwise health rises and is capped, so 180
	 * plus 50 gives 200.
	 */
	void addEnergy(int amount) {
		if (amount < 0) {
			health = MAX_ENERGY;
		} else {
			health = Math.min(MAX_ENERGY, health + amount);
		}
	}

	/**
	 * Does nothing in the death state. While riding, the ride timer drains only when events[0] is
	 * set and flags[76] is clear. At 0 it requests a dismount.
	 */
	void regenerate() {
		if (objectState != 4) {
			if (isRiding) {
				if (GameGraphics.screen.events[0] && !GameGraphics.screen.flags[76])
					rideTimer = Math.max(0,rideTimer-1);
				if (rideTimer == 0)
					setState(2, 5);
			}
			// Every 60 ticks, health and mana each gain 1, capped at their maxima.
			if (tickCounter % 60 == 0) {
				health = Math.min(MAX_ENERGY, health + 1);
				mana = Math.min(MAX_STAMINA, mana + 1);
			}
		}
	}

	/**
	 * Clears the push counter, releases the target (returning it to idle if it was sliding) and
	 * sets the player idle.
	 */
	void cancelInteraction() {
		repeatCount = 0;
		if (interactTarget != null) {
			interactTarget.resetOffset();
			if (interactTarget.objectState == 5)
				interactTarget.enterState(0);
			interactTarget = null;
		}
		enterState(0);
	}

	/**
	 * Tries to push the target one cell in the given direction. TileMap.moveCursorLoad loads the
	 * destination cell that the checks below read.
	 */
	void finishInteraction(int direction) {
		repeatCount = 0;
		if (interactTarget != null) {
			switch (interactTarget.sequenceIndex) {
			case 41:
			case 50:
				TileMap.moveCursorLoad(interactTarget.originX, interactTarget.originY, direction);
				// A push is allowed only onto a free cell or a kind 43 object. The cell's
				// cellGround must be 0 or 5, and cellCollision must be 0 or 5.
				if (interactTarget.objectState != 0 || TileMap.cellObjectIds[1] != 0
						|| TileMap.cellGround != cell) {
					if (TileMap.cellObjectIds[1] != 0) {
						if (TileMap.getObjectById(TileMap.cellObjectIds[1]).sequenceIndex != 43) {
							cancelInteraction();
							return;
						}
					} else {
						if (TileMap.cellGround == cell) {
							cancelInteraction();
							return;
						}
						if (TileMap.cellGround != 5 && TileMap.cellGround != 0) {
							cancelInteraction();
							return;
						}
					}
				}
				// cellCollision 0 or 5 lets the block slide at speed 512 (2 pixels per step) while
				// the player follows in state 6. Anything else cancels.
				switch (TileMap.cellCollision) {
				case 0:
				case 5:
					interactTarget.direction = direction;
					TileMap.scrollObject(interactTarget, interactTarget.originX, interactTarget.originY,
							interactTarget.direction);
					interactTarget.enterState(5);
					interactTarget.speed = 512;
					enterState(6);
					break;
				default:
					cancelInteraction();
					break;
				}
				break;
			default:
				break;
			}
		} else
			enterState(0);
	}

	/**
	 * fixedValue returns resistAmount without rolling.
	 */
	public int getDefense(boolean fixedValue) {
		if (fixedValue)
			return resistAmount;
		// Usually picks a random value between defenseMin and defenseMax, and sometimes returns
		// the limit itself.
		return (GameGraphics.randomBelow(4) == 1) ? defenseMax : GameGraphics.randomInRange(defenseMin, defenseMax);
	}

	/**
	 * Same pattern as getDefense: fixedValue returns slotAttackBonus, otherwise the value is
	 * either attackMax or a roll between attackMin and attackMax.
	 */
	public int getAttack(boolean fixedValue) {
		if (fixedValue)
			return slotAttackBonus;
		return (GameGraphics.randomBelow(4) == 1) ? attackMax : GameGraphics.randomInRange(attackMin, attackMax);
	}

	/**
	 * False while blinking, hurt, dead or dismounting. It is also false for combo step 3, for the
	 * dash on foot, and for the charge when riding.
	 */
	public boolean isInterruptible() {
		boolean result = true;
		if (isBlocked)
			return false;
		switch (objectState) {
		case 4:
		case 2:
		case 5:
			result = false;
			break;
		case 3:
			if (isRiding)
				switch (skillType) {
				case SKILL_3:
				case 12:
					result = false;
					break;
				}
			else
				switch (skillType) {
				case SKILL_3:
				case SKILL_4:
					result = false;
					break;
				}
			break;
		}
		return result;
	}

	void takeDamage(int damage) {
		// Damage is ignored while path-walking, while hurt, or while blinking. A zero hit still
		// clears dropHeldKeys.
		if (objectState == 8 || objectState == 2 || this.isBlocked)
			return;
		if (GameGraphics.screen.dropHeldKeys)
			GameGraphics.screen.dropHeldKeys = false;
		if (damage == 0)
			return;
		this.stepTimer=0;
		phaseDone[3]= phaseDone[2]= phaseDone[1]= phaseDone[0]= false;
		// On map 0 damage applies only while health is above 100. Health 150 hit for 200 drops to
		// 0, but the player is only hurt, with no game over.
		if (TileMap.loadedMap == 0) {
			if (health > 100)
				health = Math.max(0, health - damage);
		} else {
			health = Math.max(0, health - damage);
		}
		if (health > 0)
			setState(direction, 2);
		else {
			// Elsewhere, zero health ends the game. A riding player dismounts first, and tick then
			// moves state 5 to state 4.
			if (TileMap.loadedMap != 0) {
				isGameOver = true;
				if (isRiding)
					enterState(5);
				else
					enterState(4);
			} else {
				setState(direction, 2);
			}
		}
		if (usingGhost)
			usingGhost = false;
	}

	/**
	 * The companion's version of the movement probe, for the cell 5 pixels ahead. Unlike
	 * moveByDelta it also treats cellCollision 2 as passable.
	 */
	boolean canCompanionMove(int fromX, int fromY, int dir, int pixels) {
		boolean canMove = false;
		// Every probe resets onLadder. It is set again only for kind 15 on a cellCollision 2 cell.
		onLadder = false;
		int moveDy = 0;
		int moveDx = 0;
		int stepY = getStepY(dir);
		int stepX = getStepX(dir);
		switch (dir) {
		case 0:
			moveDy = -pixels;
			break;
		case 1:
			moveDx = -pixels;
			break;
		case 2:
			moveDy = pixels;
			break;
		case 3:
			moveDx = pixels;
			break;
		}
		TileMap.loadCellInfo(Math.max(mapMinX, Math.min(mapMaxX, fromX + stepX + moveDx)) >> 4,
				Math.max(mapMinY, Math.min(mapMaxY, fromY + stepY + moveDy)) >> 4);
		switch (TileMap.cellCollision) {
		case 0:
		case 3:
		case 4:
		case 5:
			canMove = true;
			break;
		case 2:
			if (sprite.sequenceIndex == 15) {
				onLadder = true;
			}
			canMove = true;
			break;
		}
		if (TileMap.cellObjectIds[1] != 0) {
			Walker obj = TileMap.getObjectById(TileMap.cellObjectIds[1]);
			if (obj.objectState != 9 && obj.drawing) {
				switch (obj.sequenceIndex) {
				// Kind 18 blocks only a companion of sequenceIndex 15 or 76 in skill mode. That
				// companion also activates it when it shows animation 0 or 3.
				case 18:
					if (sprite.sequenceIndex != 15 && sprite.sequenceIndex != 76 || !isSkillMode)
						break;
					canMove = false;
					if (obj.animationId != 0 && obj.animationId != 3)
						break;
					GameGraphics.screen.level.activateObject(obj);
					break;
				case 23:
					if (!GameGraphics.screen.events[obj.subtype])
						canMove = false;
					break;
				default:
					canMove = true;
					break;
				}
			} else {
				canMove = true;
			}
		}
		return canMove;
	}

	void applyWalkFrame(int companionState, int dir) {
		// Direction 3 is drawn as mirrored direction 1.
		sprite.mirrored = (dir == 3);
		// State 2 sets no animation here, so callers set one right after.
		switch (companionState) {
		// Companion state 0 uses idle animations and state 1 uses walking ones. sequenceIndex 76
		// has its own set, and ladders select the ladder set.
		case 0:
			switch (dir) {
			case 0:
				if (sprite.sequenceIndex == 76)
					sprite.setAnimation(7);
				else
					sprite.setAnimation(onLadder ? 6 : 0);
				break;
			case 1:
			case 3:
				if (sprite.sequenceIndex == 76)
					sprite.setAnimation(5);
				else
					sprite.setAnimation(onLadder ? 10 : 4);
				break;
			case 2:
				if (sprite.sequenceIndex == 76)
					sprite.setAnimation(3);
				else
					sprite.setAnimation(onLadder ? 8 : 2);
				break;
			}
			break;
		case 1:
			switch (dir) {
			case 0:
				if (sprite.sequenceIndex == 76)
					sprite.setAnimation(8);
				else
					sprite.setAnimation(onLadder ? 7 : 1);
				break;
			case 1:
			case 3:
				if (sprite.sequenceIndex == 76)
					sprite.setAnimation(6);
				else
					sprite.setAnimation(onLadder ? 11 : 5);
				break;
			case 2:
				if (sprite.sequenceIndex == 76)
					sprite.setAnimation(4);
				else
					sprite.setAnimation(onLadder ? 9 : 3);
				break;
			}
			break;
		}
		sprite.setObjectState(companionState);
	}

	void checkTile() {
		TileMap.loadCellInfo(tileX, tileY);
		
		// Reaching a cellCollision 4 cell costs 10 energy and respawns the player at the last
		// cellCollision 5 tile.
		if (TileMap.cellCollision == 4 && !onPlatform ) {
			fallIntoPit();
		}
		// A cellCollision 5 tile becomes the return point that fallIntoPit uses.
		if (TileMap.cellCollision == 5) {
			onPlatform = false;
			carriedByPlatform = false;
			lastTileX = tileX;
			lastTileY = tileY;
			lastDirection = direction;
			if (checkpointX != tileX || checkpointY != tileY) {
				checkpointX = tileX;
				checkpointY = tileY;
			}
		}
		// A layer 3 value of 3 under the player deals 10 damage.
		if (TileMap.getCell(originX >> 4, originY >> 4, 3) == 3) {
			takeDamage(10);
			move(false);
		}
	}

	/**
	 * Costs 10 health. Above 0, the player respawns facing the saved direction, the view
	 * recenters, and the player blinks for 12 frames. Health 8 drops to 0 and switches the scene
	 * instead.
	 */
	void fallIntoPit() {
		usingGhost = false;
		onPlatform = false;
		carriedByPlatform = false;
		health = Math.max(0, health - 10);
		if (health > 0) {
			TileMap.initObjectAt(this, lastTileX, lastTileY);
			setState(lastDirection, 0);
			GameGraphics.screen.level.redrawAll = true;
			GameGraphics.screen.moveCursor(originX, originY);
			GameGraphics.screen.clearEdges();
			isBlocked= true;
			blinkTimer= 12;
		} else {
			GameGraphics.screen.switchScene(1, 2);
		}
	}
	
	/**
	 * Reports the ghost's position during the ghost dash and the player's otherwise.
	 */
	int getDrawX(){
		return !usingGhost? originX: ghostSprite.originX;
	}

	int getDrawY(){
		return !usingGhost? originY: ghostSprite.originY;
	}

	/**
	 * Counts the ghost timer down from 60. At 0, usingGhost is cleared.
	 */
	void decrementGhostTimer(){
		if(ghostTimer==0)
			return;
		ghostTimer= Math.max(0,ghostTimer-1);
		if(ghostTimer==0)
			usingGhost= false;
	}
	
	/**
	 * Frees all eight slots by setting frame -1.
	 */
	void resetTrail(){
		if(trail==null)
			return;
		for(int i=0;i<8;i++){
			trail[i*3] = -1;
			trail[i*3+1] = 0;
			trail[i*3+2] = 0;
		}
		trailCount=0;
	}
	/**
	 * Fills the first free slot at frame 0. When all eight are in use, the point is not stored.
	 */
	void recordTrail(int tx,int ty){
		if(trail==null)
			return;
		for(int i=0;i<8;i++){
			if(trail[i*3]==-1){
				trail[i*3] = (0  );
				trail[i*3+1] = tx;
				trail[i*3+2] = ty;
				return;
			}
		}
	}
	/**
	 * Each tick advances every slot's frame. A slot is freed once its frame reaches trailSprite's
	 * frameCount, so with 4 frames a point shows frames 0 to 3.
	 */
	void updateTrail(){
		if(trailSprite==null)
			return;
		int c= trailSprite.frameCount;
		for(int i=0;i<8;i++){
			if(trail[i*3]!=-1){
				trail[i*3]++;
				if(trail[i*3]>=c){
					trail[i*3] = -1;
					trail[i*3+1] = 0;
					trail[i*3+2] = 0;
					trailCount= Math.max(0,trailCount-1);
				}
			}
		}
	}
	/**
	 * Draws each used slot at its stored position and frame, relative to the visible cursorRect.
	 */
	void drawTrail() throws Exception{
		if(trail==null)
			return;
		for(int i=0;i<8;i++){
			if(trail[i*3]!=-1){
				trailSprite.setOrigin(trail[i*3+1],trail[i*3+2]);
				trailSprite.setFrameIndex(trail[i*3]);
				trailSprite.draw(trailSprite.originX - GameGraphics.screen.cursorRect.left, trailSprite.originY - GameGraphics.screen.cursorRect.top);
			}
		}
	}
}
