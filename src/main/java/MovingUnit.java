/*
 * Advances a moving unit each tick in 16.16 fixed point, tests it against level objects or the
 * hero, and draws it relative to the screen's cursorRect. spawn and spawnTyped build units and
 * append them to screen.worldItems. tick steers type 34, moves the boss pieces for type 40, calls
 * handleInteraction, and retires units that leave the widened view. Every hit stores the impact
 * point in savedX/savedY and calls enterState(4), which snaps the unit there and picks an impact
 * animation; tick turns state 4 into 9 once that animation ends. render skips ended units and, for
 * type 40, draws bars between the boss's four pieces with drawBar's lazily built pixel patterns.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A Walker that flies straight, or steers toward the hero when it is type 34. On a hit it waits in
 * state 4 until animationEnded and then ends in state 9. Type 40 moves the boss's corner pieces.
 */
public class MovingUnit extends Walker {
  /**
   * Set only by the seven-argument constructor, from type == 0.
   */
  boolean isTypeZero;
  /**
   * Base damage: doubled on an element match, otherwise reduced by the target's defense or armor,
   * or by the hero's resistance.
   */
  int hitPower;
  /**
   * Position in 16.16 fixed point; each moving tick recomputes originX/originY from it, so
   * clampPosition's changes to originX last only until the next tick.
   */
  int fixedX;
  int fixedY;
  boolean active;
  /**
   * Zero makes handleInteraction scan level objects; any other value makes the unit test the hero,
   * with 38, 61 and 63 adding special cases.
   */
  int ownerKind;
  /**
   * Element class from spawnTyped (-1, 0, 1 or 2), compared with item and actor elements and
   * PlayerCharacter.resistSide.
   */
  int side;
  /**
   * Impact point: enterState(4) copies savedX/savedY into originX/originY, so every caller sets
   * them first.
   */
  int savedX;
  int savedY;
  /**
   * Hero draw position, with y 12 pixels higher, refreshed by updateTarget before each steer.
   */
  int targetX;
  int targetY;
  /**
   * Tile (coordinate >> 4) of the target when computeDirection last recalculated.
   */
  int cachedTileX;
  int cachedTileY;
  /**
   * Geometry of the last bar worked out by drawBar, kept in fields between calls.
   */
  private int barX;
  private int barY;
  private int barWidth;
  private int barHeight;
  /**
   * Scanline length for drawRGB: 7 when reading horizontalPattern, 240 when reading
   * verticalPattern.
   */
  private int stride;
  boolean horizontal;
  /**
   * Both patterns are built on the first drawBar call and reused for every later bar of this unit.
   */
  int[] horizontalPattern;
  int[] verticalPattern;
  /**
   * Stored from spawnTyped's param.
   */
  int extraValue;

  /**
   * Sets only the starting state 1; position and velocity stay zero.
   */
  public MovingUnit(int type, int variant) {
    super(type, variant);
    this.resetState();
  }

  public MovingUnit(int type, int variant, int startX, int startY,
      int dir, int baseSpeed, int power) {
    super(type, variant);
    // The pixel position is kept twice: as integers in originX/originY and shifted into
    // fixedX/fixedY, which tick advances.
    this.originX = startX;
    this.originY = startY;
    this.fixedX = this.originX << 16;
    this.fixedY = this.originY << 16;
    this.hitPower = power;
    // speed is baseSpeed in 16.16, the divisor steer uses to count steps.
    this.speed = baseSpeed << 16;
    // velocityX is the x step and velocityY the y step, both in 16.16 fixed point; tick adds velocityX
    // to fixedX. The multiply binds before the shift, so baseSpeed 3 with dirDx -1 gives -3 << 16
    // = -196608.
    this.velocityX = baseSpeed * TileMap.dirDx[dir] << 16;
    this.velocityY = baseSpeed * TileMap.dirDy[dir] << 16;
    this.isTypeZero = type == 0;
    this.direction = dir;
  }

  /**
   * State 1 is a moving state: tick treats every state except 4 through its default branch.
   */
  void resetState() {
    this.objectState = 1;
  }

  /**
   * State 4 only waits for the animation, and every other state moves. clampPosition runs after
   * either branch, even in state 9.
   */
  void tick() {
    switch (this.objectState) {
      case 4:
        // Once the impact animation is done, the unit ends. Some kinds notify the boss or unlock a
        // flag at that point.
        if (this.animationEnded) {
          this.objectState = 9;
          // A type 34 unit that finishes its impact puts the boss back into state 6.
          if (this.sequenceIndex == 34) {
            GameCanvas.boss.enterState(6);
          }

          if (this.side == 1 && this.ownerKind == 38) {
            GameGraphics.screen.startScriptBlock(73);
          }
        }
        break;
      default:
        // Steering first means the new velocity already applies to this tick's move.
        if (this.sequenceIndex == 34) {
          this.steer();
        }

        // position is kept in 16.16 fixed point
        this.fixedX += this.velocityX;
        this.fixedY += this.velocityY;
        // The arithmetic shift floors, so fixedX -32768 (half a pixel left of 0) gives originX -1.
        this.originX = this.fixedX >> 16;
        this.originY = this.fixedY >> 16;
        if (this.sequenceIndex == 40) {
          if (!Actor.isNight) {
            // each beam end drags the matching corner segment along
            if (this.velocityX < 0 && this.velocityY < 0) {
              GameCanvas.boss.pieces[1].originX = this.originX;
              GameCanvas.boss.pieces[1].originY = this.originY;
            }

            if (this.velocityX > 0 && this.velocityY < 0) {
              GameCanvas.boss.pieces[0].originX = this.originX;
              GameCanvas.boss.pieces[0].originY = this.originY;
            }

            if (this.velocityX < 0 && this.velocityY > 0) {
              GameCanvas.boss.pieces[2].originX = this.originX;
              GameCanvas.boss.pieces[2].originY = this.originY;
            }

            if (this.velocityX > 0 && this.velocityY > 0) {
              GameCanvas.boss.pieces[3].originX = this.originX;
              GameCanvas.boss.pieces[3].originY = this.originY;
            }
          } else {
            // At night, once this unit is 60 or more pixels left of the boss, it records its
            // impact point and enters state 4, where it stops moving.
            if (this.originX <= GameCanvas.boss.originX - 60) {
              int x = this.originX + 100;
              int y = this.originY;
              this.savedX = this.originX;
              this.savedY = this.originY;
              this.enterState(4);

              // Every type 16 object must be a Creature. They are lined up leftward 20 pixels
              // apart from originX + 100, so originX 50 gives 150, 130, 110 and so on.
              for (byte i = 0; i < TileMap.objectCount; i++) {
                if (GameGraphics.screen.level.objects[i].sequenceIndex == 16) {
                  GameGraphics.screen.level.objects[i].setOrigin(x, y);
                  x -= 20;
                  ((Creature) GameGraphics.screen.level.objects[i]).idleTimer = 0;
                  GameGraphics.screen.level.objects[i].setDrawing(1);
                }
              }
            }

            // At night spawn puts this same unit into all four slots, so every piece follows it.
            for (int i = 0; i < 4; ++i) {
              GameCanvas.boss.pieces[i].originX = this.originX;
              GameCanvas.boss.pieces[i].originY = this.originY;
            }
          }
        }

        // Type 34 tests the hero with collision margin 2 and snaps to its current point on a hit.
        if (this.sequenceIndex == 34) {
          if (this.checkCollision(GameCanvas.hero, 2)) {
            this.savedX = this.originX;
            this.savedY = this.originY;
            this.enterState(4);
          }
        }

        // handleInteraction can itself enter state 4 or 9 before the view test below.
        this.handleInteraction();
        // The test area is the 240 by 272 view widened by 30 pixels on each side, 300 by 332 in
        // total, starting at cursorRect.left - 30 and cursorRect.top - 30.
        if (this.objectState != 9 && !GameGraphics.pointInRect(this.originX, this.originY,
                GameGraphics.screen.cursorRect.left - 30,
                GameGraphics.screen.cursorRect.top - 30,
                240 + 60,
                272 + 60)) {
          if (this.sequenceIndex != 40) {
            this.objectState = 9;
          }

          if (this.ownerKind == 38) {
            GameGraphics.screen.startScriptBlock(72);
          }

          if (this.sequenceIndex == 0 && this.ownerKind == 63) {
            GameCanvas.boss.timerOn = true;
            // 20 * 12 gives 240.
            GameCanvas.boss.timerLeft = 20 * 12;
          }

          if (this.sequenceIndex == 34) {
            GameCanvas.boss.enterState(6);
          }

          if (this.sequenceIndex == 40) {
            // Type 40 survives leaving the view. It ends only when it is at least layout[4] and
            // layout[5] away from boss on both axes at once.
            if (Math.abs(this.originX - GameCanvas.boss.originX) >= GameGraphics.layout[4]) {
              if (Math.abs(this.originY - GameCanvas.boss.originY) >= GameGraphics.layout[5]) {
                this.objectState = 9;
                GameCanvas.boss.startTimed(1);
              }
            }
          }
        }
        break;
    }

    // Clamping comes after the view test, so that test saw the unclamped position.
    this.clampPosition();
  }

  /**
   * Keeps the position within the map, 0..mapPixelWidth and 0..mapPixelHeight, the range
   * Creature.moveStep clamps to.
   */
  void clampPosition() {
    this.originX = Math.max(0, Math.min(TileMap.mapPixelWidth, this.originX));
    this.originY = Math.max(0, Math.min(TileMap.mapPixelHeight, this.originY));
  }

  /**
   * Nothing is drawn for an ended unit, nor for a type 40 unit that is impacting.
   */
  void render() {
    if (this.objectState == 9) {
      return;
    }
    if (this.sequenceIndex == 40 && this.objectState == 4) {
      return;
    }
    // Any exception thrown while drawing is caught, and this unit simply draws nothing more this
    // frame.
    try {
      if (this.sequenceIndex == 40) {
        // Type 40 drawing is clipped to the play area of layout[4] by layout[5] pixels.
        GameCanvas.currentGraphics.setClip(0, 0, GameGraphics.layout[4],
            GameGraphics.layout[5]);
        if (!Actor.isNight) {
          // A bar is drawn only when all four pieces exist and are alive. Otherwise neither the
          // bar nor the sprite is drawn this frame.
          for (int i = 0; i < 4; ++i) {
            if (GameCanvas.boss.pieces[i] == null) {
              return;
            }

            if (GameCanvas.boss.pieces[i].objectState == 9) {
              return;
            }
          }

          // Each of the four diagonal velocities draws one side between two neighbouring pieces:
          // up-left joins pieces 1 and 0, then 0 and 3, 2 and 1, and 3 and 2, in screen
          // coordinates.
          if (this.velocityX < 0 && this.velocityY < 0) {
            this.drawBar(GameCanvas.currentGraphics,
                GameCanvas.boss.pieces[1].originX - GameGraphics.screen.cursorRect.left,
                GameCanvas.boss.pieces[1].originY - GameGraphics.screen.cursorRect.top,
                GameCanvas.boss.pieces[0].originX - GameGraphics.screen.cursorRect.left,
                GameCanvas.boss.pieces[0].originY - GameGraphics.screen.cursorRect.top);
          }

          if (this.velocityX > 0 && this.velocityY < 0) {
            this.drawBar(GameCanvas.currentGraphics,
                GameCanvas.boss.pieces[0].originX - GameGraphics.screen.cursorRect.left,
                GameCanvas.boss.pieces[0].originY - GameGraphics.screen.cursorRect.top,
                GameCanvas.boss.pieces[3].originX - GameGraphics.screen.cursorRect.left,
                GameCanvas.boss.pieces[3].originY - GameGraphics.screen.cursorRect.top);
          }

          if (this.velocityX < 0 && this.velocityY > 0) {
            this.drawBar(GameCanvas.currentGraphics,
                GameCanvas.boss.pieces[2].originX - GameGraphics.screen.cursorRect.left,
                GameCanvas.boss.pieces[2].originY - GameGraphics.screen.cursorRect.top,
                GameCanvas.boss.pieces[1].originX - GameGraphics.screen.cursorRect.left,
                GameCanvas.boss.pieces[1].originY - GameGraphics.screen.cursorRect.top);
          }

          if (this.velocityX > 0 && this.velocityY > 0) {
            this.drawBar(GameCanvas.currentGraphics,
                GameCanvas.boss.pieces[3].originX - GameGraphics.screen.cursorRect.left,
                GameCanvas.boss.pieces[3].originY - GameGraphics.screen.cursorRect.top,
                GameCanvas.boss.pieces[2].originX - GameGraphics.screen.cursorRect.left,
                GameCanvas.boss.pieces[2].originY - GameGraphics.screen.cursorRect.top);
          }
        } else {
          // At night two red lines run from two fixed offsets on the boss to this unit instead of
          // the bars.
          GameCanvas.currentGraphics.setColor(250, 50, 50);
          GameCanvas.currentGraphics.drawLine(
              GameCanvas.boss.originX + 3 - GameGraphics.screen.cursorRect.left,
              GameCanvas.boss.originY - 11 - GameGraphics.screen.cursorRect.top,
              this.originX - GameGraphics.screen.cursorRect.left,
              this.originY - GameGraphics.screen.cursorRect.top);
          GameCanvas.currentGraphics.drawLine(
              GameCanvas.boss.originX + 60 - GameGraphics.screen.cursorRect.left,
              GameCanvas.boss.originY + 80 - GameGraphics.screen.cursorRect.top,
              this.originX - GameGraphics.screen.cursorRect.left,
              this.originY - GameGraphics.screen.cursorRect.top);
        }

        // The sprite is drawn after the bars or lines, so it appears on top of them.
        this.draw(this.originX - GameGraphics.screen.cursorRect.left,
            this.originY - GameGraphics.screen.cursorRect.top);
      } else {
        this.draw(this.originX - GameGraphics.screen.cursorRect.left,
            this.originY - GameGraphics.screen.cursorRect.top);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Sets the object state. For state 4 it also picks an impact animation and snaps to the impact
   * point; every state except 9 then restarts an animation, which is 0 for states other than 4.
   */
  void enterState(int action) {
    int animation = 0;
    switch (action) {
      case 4:
        if (this.sequenceIndex != 34) {
          // animationId 6 to 8 gives animation 2, 9 to 11 gives 3, 12 to 14 gives 4, and anything
          // else gives 0; type 50 then forces 2, and type 0 keeps its own animationId.
          switch (this.animationId) {
            case 6:
            case 7:
            case 8:
              animation = 2;
              break;
            case 9:
            case 10:
            case 11:
              animation = 3;
              break;
            case 12:
            case 13:
            case 14:
              animation = 4;
              break;
            default:
              break;
          }

          if (this.sequenceIndex == 50) {
            animation = 2;
          }

          if (this.sequenceIndex == 0) {
            animation = this.animationId;
          }
        } else {
          // Type 34 picks a directional impact animation, so direction 3 gives animation 11.
          animation = this.direction + 8;
        }

        // Callers must store the impact point in savedX/savedY before calling enterState(4),
        // because the unit snaps there. fixedX/fixedY are left as they were, which holds only
        // while state 4 does not move the unit.
        this.originX = this.savedX;
        this.originY = this.savedY;
        break;
      default:
        break;
    }

    this.setObjectState(action);
    // State 9 keeps the current animation.
    if (action != 9) {
      this.setAnimation(animation);
    }
  }

  /**
   * Types 40, 50, 34 and 0 are never blocked. Other types probe the tiles one step and three steps
   * back along the negated direction step, and the first probe to find cellGround 1 becomes the
   * impact point and makes the method return false.
   */
  boolean canMove() {
    if (this.sequenceIndex != 40 && this.sequenceIndex != 50
        && this.sequenceIndex != 34 && this.sequenceIndex != 0) {
      int stepX = this.getStepX(this.direction);
      int stepY = this.getStepY(this.direction);
      // The far probe is checked first, so when both tiles are ground the unit snaps three steps
      // back. Pixel coordinates become tiles by dividing by 16, so 50 gives tile 3.
      int farX = this.originX - stepX * 3;
      int farY = this.originY - stepY * 3;
      TileMap.loadCellInfo(farX / 16, farY / 16);
      if (TileMap.cellGround == 1) {
        this.savedX = farX;
        this.savedY = farY;
        return false;
      }
      int nearX = this.originX - stepX;
      int nearY = this.originY - stepY;
      TileMap.loadCellInfo(nearX / 16, nearY / 16);
      if (TileMap.cellGround == 1) {
        this.savedX = nearX;
        this.savedY = nearY;
        return false;
      }
      return true;
    }
    return true;
  }

  /**
   * Blocked units impact at the point canMove chose. Otherwise ownerKind 0 scans visible, live
   * level objects, and any other owner tests the hero.
   */
  void handleInteraction() {
    if (!this.canMove()) {
      this.enterState(4);
      return;
    }
    if (this.ownerKind == 0) {
      for (int i = 0; i < GameGraphics.screen.level.objects.length; ++i) {
        if (GameGraphics.screen.level.objects[i].objectState != 9
            && GameGraphics.screen.level.objects[i].drawing) {
          // Types 53 to 68 in a state other than 2, 4 or 9 that this unit touches end the scan
          // after one hit. Type 53 matches no case, so it takes no damage but still triggers the
          // impact.
          if (GameGraphics.screen.level.objects[i].sequenceIndex >= 53
              && GameGraphics.screen.level.objects[i].sequenceIndex <= 68) {
            if (GameGraphics.screen.level.objects[i].objectState != 4
                && GameGraphics.screen.level.objects[i].objectState != 2
                && GameGraphics.screen.level.objects[i].objectState != 9
                && this.canReach(false, GameGraphics.screen.level.objects[i])) {
              if (GameGraphics.screen.level.objects[i].objectState != 2) {
                switch (GameGraphics.screen.level.objects[i].sequenceIndex) {
                  case 54:
                  case 55:
                  case 56:
                  case 57:
                  case 58:
                  case 59:
                  case 65:
                  case 66:
                  case 67:
                  case 68:
                    // No damage when side matches the item's immuneSide. Damage doubles when side
                    // matches elementClass. Otherwise defense is subtracted with a floor of 0, so
                    // hitPower 10 against defense 4 gives 6, and against defense 12 gives 0.
                    if (this.side
                        != ((Item) GameGraphics.screen.level.objects[i]).immuneSide) {
                      if (this.side
                          == ((Item) GameGraphics.screen.level.objects[i]).elementClass) {
                        ((Item) GameGraphics.screen.level.objects[i]).takeDamage(this.hitPower
                            << 1);
                        break;
                      }
                      ((Item) GameGraphics.screen.level.objects[i]).takeDamage(Math
                          .max(
                              0, this.hitPower
                                  - ((Item) GameGraphics.screen.level.objects[i]).defense));
                    }
                    break;
                  case 60:
                  case 61:
                  case 62:
                  case 63:
                  case 64:
                    // While bossFightActive is not set, the projectile passes through these actors and
                    // ends the whole scan without impacting.
                    if (!GameGraphics.screen.bossFightActive) {
                      // Returns before the impact too, so the unit keeps moving.
                      return;
                    }

                    if (this.side != Actor.immuneElement) {
                      if (this.side == Actor.weakElement) {
                        ((Actor) GameGraphics.screen.level.objects[i]).takeDamage(this.hitPower
                            << 1);
                        break;
                      }
                      ((Actor) GameGraphics.screen.level.objects[i]).takeDamage(Math
                          .max(0, this.hitPower - Actor.armor));
                    }
                    break;
                  default:
                    break;
                }

                // The impact happens even when immuneSide meant no damage was dealt.
                this.savedX = this.originX;
                this.savedY = this.originY;
                this.enterState(4);
              }

              return;
            }
          } else {
            // The type 36 check runs only on maps 3, 4 and 5. Unlike the 53 to 68 branch, it does
            // not end the scan, so later objects are still tested this tick.
            layerCheck:
            {
              if (TileMap.loadedMap != 3) {
                if (TileMap.loadedMap != 4) {
                  if (TileMap.loadedMap != 5) {
                    break layerCheck;
                  }
                }
              }

              if (this.side == 1 && GameGraphics.screen.level.objects[i].sequenceIndex == 36
                  && this.canReach(false, GameGraphics.screen.level.objects[i])) {
                // On map 5 only subtype 48 reacts; touching any other type 36 ends the whole scan.
                if (TileMap.loadedMap == 5 && GameGraphics.screen.level.objects[i].subtype != 48) {
                  return;
                }

                ((Creature) GameGraphics.screen.level.objects[i]).enterState(1);
                this.savedX = this.originX;
                this.savedY = this.originY;
                this.enterState(4);
              }
            }

            // On map 6, touching a type 81 object hides it and makes this unit impact.
            if (TileMap.loadedMap == 6 && GameGraphics.screen.level.objects[i].sequenceIndex == 81
                && this.canReach(false, GameGraphics.screen.level.objects[i])) {
              GameGraphics.screen.level.objects[i].setDrawing(0);
              this.savedX = this.originX;
              this.savedY = this.originY;
              this.enterState(4);
            }
          }
        }
      }
    } else {
      // A unit that is already impacting does not hit the hero twice.
      if (this.objectState == 4) {
        return;
      }

      // Owner kind 61 does not touch the hero while riding.
      if (this.ownerKind == 61) {
        if (GameCanvas.hero.isRiding) {
          return;
        }
      }

      if (this.canReach(true, GameCanvas.hero)) {
        if (this.sequenceIndex != 0) {
          int damage = this.hitPower;
          // Damage is reduced by resistAmount but never drops below 1. For example, 5 - 7 gives 1.
          if (this.side == PlayerCharacter.resistSide) {
            damage = Math.max(1, damage - PlayerCharacter.resistAmount);
          }

          // isDead, set by a type 0 unit from ownerKind 63, doubles one hit and is then cleared,
          // so damage 5 becomes 10.
          if (GameCanvas.hero.isDead) {
            damage <<= 1;
            GameCanvas.hero.isDead = false;
          }

          GameCanvas.hero.takeDamage(damage);
          this.savedX = this.originX;
          this.savedY = this.originY;
          this.enterState(4);
          // Side 0 hits also make the hero invincible.
          if (this.side == 0) {
            if (!GameCanvas.hero.isInvincible) {
              GameCanvas.hero.isInvincible = true;
            }
          }

          // A type 50 hit resets every type 43 object whose originX equals this unit's exactly
          // back to state 0.
          if (this.sequenceIndex == 50) {
            for (int i = 0; i < GameGraphics.screen.level.objects.length; ++i) {
              if (GameGraphics.screen.level.objects[i].sequenceIndex == 43
                  && GameGraphics.screen.level.objects[i].originX == this.originX) {
                GameGraphics.screen.level.objects[i].enterState(0);
              }
            }
          }
        } else {
          // Type 0 deals no damage. ownerKind 63 marks the hero and puts it into state 0,
          // ownerKind 38 clears the mark, and any ownerKind then resets the hero's state in its
          // current direction.
          if (this.ownerKind == 63) {
            GameCanvas.hero.isDead = true;
            GameCanvas.hero.enterState(0);
          }

          if (this.ownerKind == 38) {
            GameCanvas.hero.isDead = false;
          }

          GameCanvas.hero.setState(GameCanvas.hero.direction, 0);
          this.savedX = this.originX;
          this.savedY = this.originY;
          this.enterState(4);
        }
      }

      // This scan runs even if the hero was hit this tick.
      if (this.sequenceIndex == 50) {
        for (int i = 0; i < GameGraphics.screen.level.objects.length; ++i) {
          // Only objects that isOutOfPlay rejects are checked. A type 43 within margin 3 is switched
          // to state 3, and this unit ends at once.
          if (!GameGraphics.screen.isOutOfPlay(GameGraphics.screen.level.objects[i])) {
            if (GameGraphics.screen.level.objects[i].sequenceIndex == 43
                && this.checkCollision(GameGraphics.screen.level.objects[i], 3)) {
              GameGraphics.screen.level.objects[i].enterState(3);
              this.enterState(9);
            }

            // While flags[65] is unset, touching a type 62 makes this unit impact, resets the type
            // 43 objects in its exact column and starts script block 65.
            if (!GameGraphics.screen.flags[65] && GameGraphics.screen.level.objects[i].sequenceIndex == 62
                && this.canReach(false, GameGraphics.screen.level.objects[i])) {
              this.savedX = this.originX;
              this.savedY = this.originY;
              this.enterState(4);

              for (int j = 0; j < GameGraphics.screen.level.objects.length; ++j) {
                if (!GameGraphics.screen.isOutOfPlay(GameGraphics.screen.level.objects[j])
                    && GameGraphics.screen.level.objects[j].sequenceIndex == 43
                    && GameGraphics.screen.level.objects[j].originX == this.originX) {
                  GameGraphics.screen.level.objects[j].enterState(0);
                }
              }

              GameGraphics.screen.startScriptBlock(65);
            }
          }
        }
      }
    }
  }

  /**
   * The flag is not read; the test is plain collision with margin 0.
   */
  boolean canReach(boolean ignored, SpriteAnimator obj) {
    return this.checkCollision(obj, 0);
  }

  /**
   * The velocity comes from speed times GameGraphics.cos and sin of angle rather than from a
   * TileMap direction, so the constructor's direction-0 velocity is overwritten.
   */
  static void spawn(int type, int subType, int x, int y, int angle, int speed,
      int damage, int ownerKind) {
    MovingUnit proj = new MovingUnit(type, subType, x, y, 0, speed, damage);
    proj.speed = speed << 16;
    proj.velocityY = 0;
    proj.velocityX = 0;
    proj.velocityX = speed * GameGraphics.cos(angle);
    proj.velocityY = speed * GameGraphics.sin(angle);
    proj.ownerKind = ownerKind;
    if (proj.sequenceIndex == 40) {
      if (!Actor.isNight) {
        // By day, angles 0, 90, 180 and 270 fill piece slots 3, 2, 1 and 0.
        GameCanvas.boss.pieces[3 - angle / 90] = proj;
      } else {
        for (int i = 0; i < 4; ++i) {
          GameCanvas.boss.pieces[i] = proj;
        }
      }
    }

    // The unit lives in screen.worldItems from here on.
    GameGraphics.screen.worldItems.addElement(proj);
  }

  /**
   * Builds a unit that moves in a TileMap direction and gets its element side from subType.
   */
  static void spawnTyped(int type, int subType, int x, int y, int direction,
      int baseSpeed, int power, int param, boolean mirrored, int ownerKind) {
    // baseSpeed is passed as the base speed and power as hitPower.
    MovingUnit proj = new MovingUnit(type, subType, x, y, direction, baseSpeed,
        power);
    // param is kept in extraValue, and ownerKind decides whether the unit scans objects or the
    // hero.
    proj.extraValue = param;
    proj.ownerKind = ownerKind;
    // These are the same subType groups that enterState uses. Any other subType gets side -1.
    switch (subType) {
      case 6:
      case 7:
      case 8:
        proj.side = 1;
        break;
      case 9:
      case 10:
      case 11:
        proj.side = 0;
        break;
      case 12:
      case 13:
      case 14:
        proj.side = 2;
        break;
      default:
        proj.side = -1;
        break;
    }

    // Copies the flag onto the unit for drawing.
    if (mirrored) {
      proj.mirrored = true;
    } else {
      proj.mirrored = false;
    }

    GameGraphics.screen.worldItems.addElement(proj);
  }

  /**
   * Does nothing, so damage dealt to a unit has no effect on it.
   */
  void takeDamage(int damage) {
  }

  /**
   * Aims 12 pixels above the hero's drawn position.
   */
  void updateTarget() {
    this.targetX = GameCanvas.hero.getDrawX();
    this.targetY = GameCanvas.hero.getDrawY() - 12;
  }

  /**
   * Returns a direction code from the tile offset between this unit and the target. If the target
   * tile is unchanged it returns the current direction, even if this unit has moved.
   */
  int computeDirection() {
    int dir = this.direction;
    // only recompute when the target moved to another tile
    if (this.cachedTileX != this.targetX >> 4
        || this.cachedTileY != this.targetY >> 4) {
      int dx = (this.originX >> 4) - (this.targetX >> 4);
      int dy = (this.originY >> 4) - (this.targetY >> 4);
      // When the tile offsets are equal in size the diagonal wins. From tile (10,10) to target
      // (6,8), dx is 4 and dy is 2, which gives 4. When both offsets are zero the direction is
      // unchanged.
      if (dx == 0) {
        if (dy > 0) {
          dir = 0;
        }

        if (dy < 0) {
          dir = 2;
        }
      } else if (dx > 0) {
        if (dy > 0) {
          dir = Math.abs(dy) > Math.abs(dx) ? 0 : 4;
        }

        if (dy < 0) {
          dir = Math.abs(dy) > Math.abs(dx) ? 2 : 5;
        }
      } else if (dx < 0) {
        if (dy > 0) {
          dir = Math.abs(dy) > Math.abs(dx) ? 0 : 7;
        }

        if (dy < 0) {
          dir = Math.abs(dy) > Math.abs(dx) ? 2 : 6;
        }
      }

      // A pure horizontal offset overrides the branches above, giving 1 or 3.
      if (dy == 0) {
        if (dx > 0) {
          dir = 1;
        }

        if (dx < 0) {
          dir = 3;
        }
      }

      this.cachedTileX = this.targetX >> 4;
      this.cachedTileY = this.targetY >> 4;
    }

    return dir;
  }

  /**
   * Re-aims the unit at the hero every tick: it updates the target, picks a direction code, then
   * sets a per-tick velocity in whole pixels.
   */
  void steer() {
    this.updateTarget();
    int oldDirection = this.direction;
    this.direction = this.computeDirection();
    int dx = this.targetX - this.originX;
    int dy = this.targetY - this.originY;
    // steps is the number of updates needed to cover the longer axis at this speed, because speed
    // is baseSpeed << 16. With dx 40, dy 10 and baseSpeed 4 this gives 10 steps, so velocityX is 4
    // << 16 and velocityY is 1 << 16. A zero speed throws ArithmeticException.
    int steps = Math.max((Math.abs(dx) << 16) / this.speed,
        (Math.abs(dy) << 16) / this.speed);
    // steps is 0 when both offsets are shorter than one tick's travel, for example dx 3 and dy 2
    // at speed 4, and then the previous velocity is kept.
    if (steps != 0) {
      // Integer division truncates, so with dx 5 and 10 steps velocityX becomes 0.
      this.velocityX = dx / steps << 16;
      this.velocityY = dy / steps << 16;
    }

    // The animation is only restarted when the direction actually changes.
    if (oldDirection != this.direction) {
      this.setAnimation(this.direction);
    }
  }

  /**
   * Draws a 7-pixel-thick bar between two screen points that share an x or a y. Each end is
   * clamped to the play area, and a bar that ends up with zero length is skipped.
   */
  void drawBar(Graphics g, int x1, int y1, int x2, int y2) {
    if (this.verticalPattern == null) {
      // 240 x 7 pixels, colour varies by row
      this.verticalPattern = new int[240 * 7];

      for (int i = 0; i < this.verticalPattern.length; ++i) {
        // Row i / 240 runs 0 to 6; rows 0 and 6, 1 and 5, and 2 and 4 share a value and row 3 has
        // its own, so the band is symmetric about its centre.
        if (i / 240 == 3) {
          this.verticalPattern[i] = -570491138;
        } else if (i / 240 != 2 && i / 240 != 4) {
          if (i / 240 != 1 && i / 240 != 5) {
            this.verticalPattern[i] = 1719680902;
          } else {
            this.verticalPattern[i] = -2002222164;
          }
        } else {
          this.verticalPattern[i] = -571500295;
        }
      }
    }

    if (this.horizontalPattern == null) {
      // 7 pixels wide, colour varies by column
      this.horizontalPattern = new int[7 * 32 * 10];

      for (int i = 0; i < this.horizontalPattern.length; ++i) {
        if (i % 7 == 3) {
          this.horizontalPattern[i] = -570491138;
        } else if (i % 7 != 2 && i % 7 != 4) {
          if (i % 7 != 1 && i % 7 != 5) {
            this.horizontalPattern[i] = 1719680902;
          } else {
            this.horizontalPattern[i] = -2002222164;
          }
        } else {
          this.horizontalPattern[i] = -571500295;
        }
      }
    }

    if (x1 == x2) {
      // A vertical bar whose x lies outside 0 to layout[4] is skipped. Otherwise both y values are
      // clamped to 0 to layout[5], so y1 -20 and y2 100 give barY 0 and height 100.
      if (x1 < 0 || x1 > GameGraphics.layout[4]) {
        return;
      }

      int top = Math.min(GameGraphics.layout[5], Math.max(0, y1));
      int bottom = Math.min(GameGraphics.layout[5], Math.max(0, y2));
      if (top > bottom) {
        this.barY = bottom;
      } else {
        this.barY = top;
      }

      this.barWidth = 7;
      this.barHeight = Math.abs(top - bottom);
      if (this.barHeight == 0) {
        return;
      }

      this.stride = 7;
      this.barX = x1;
      this.horizontal = false;
    } else if (y1 == y2) {
      // Horizontal case: y outside 0 to layout[5] is skipped, and both x values are clamped to 0
      // to layout[4] before taking the left end and width.
      if (y1 < 0 || y1 > GameGraphics.layout[5]) {
        return;
      }

      this.horizontal = true;
      int left = Math.min(GameGraphics.layout[4], Math.max(0, x1));
      int right = Math.min(GameGraphics.layout[4], Math.max(0, x2));
      if (left > right) {
        this.barX = right;
      } else {
        this.barX = left;
      }

      this.barWidth = Math.abs(left - right);
      if (this.barWidth == 0) {
        return;
      }

      this.stride = 240;
      this.barHeight = 7;
      this.barY = y1;
    }

    // A horizontal bar covers rows barY - 4 to barY + 2, and a vertical one covers columns barX -
    // 3 to barX + 3. With processAlpha true, the top byte of each pattern value acts as alpha.
    if (this.horizontal) {
      g.drawRGB(this.verticalPattern, 0, this.stride, this.barX, this.barY - 4,
          this.barWidth, this.barHeight, true);
    } else {
      g.drawRGB(this.horizontalPattern, 0, this.stride, this.barX - 3,
          this.barY, this.barWidth, this.barHeight, true);
    }
  }
}
