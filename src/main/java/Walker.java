/**
 * Base for map objects that move in pixels over a 16-pixel tile grid, built on fields inherited
 * from SpriteAnimator such as originX, originY and sequenceIndex, with subclasses supplying state
 * changes, per-tick work, drawing and damage. There are two ways to move: setOffsetForDirection
 * fills velocityX and velocityY from speed and moveStep applies them, while moveToward (through
 * clampStep) and move take pixel steps directly. moveToward and move ask canMoveTo first, which
 * reads the view from GameGraphics.screen, the static TileMap.cellCollision and the layer-1
 * objects. moveStep and moveToward clear the object's map cell before changing its position and
 * stamp it again afterwards.
 */
public abstract class Walker extends SpriteAnimator {
    /**
     * Speed in 1/256-pixel units: setOffsetForDirection copies it into velocityX or velocityY and
     * moveStep shifts those right by 8, so a speed of 256 moves one pixel per call.
     */
    int speed;
    /**
     * Per-call offsets set by setOffsetForDirection, zeroed by resetOffset and at the start of
     * move, and applied by moveStep.
     */
    int velocityX;
    int velocityY;

    int stepCounter;
    /**
     * Facing code: 0 decreases y, 1 decreases x, 2 increases y and 3 increases x, matching
     * setOffsetForDirection. move and isPathClear read it, and isPathClear returns true without
     * scanning when the code is outside 0 to 3.
     */
    int direction;
    int routeLength;

    int moveTimer;
    int waitTicks;
    /**
     * Tile coordinates, originX and originY shifted right by 4. moveToward refreshes them after
     * each accepted step, and getRelativeDirection compares against them.
     */
    int tileX;
    int tileY;

    int lastDirection;
    int visitCount;
    int routeIndex;
    int targetTileX;

    int targetTileY;
    int stuckCount;
    int pixelStepX;
    int prevOffsetX;
    int prevOffsetY;
    int blockedTicks;
    int pathIndex;
    int frameIndex;
    public int screenX;
    public int screenY;
    boolean moving;
    /**
     * setBounds stores left and top in pixels (tile times 16) but width and height exactly as
     * passed.
     */
    int boundsLeft;
    int boundsTop;
    int spawnFlag;
    int boundsWidth;
    int boundsHeight;
    int ticks;
    /** Map layer 0-7; the object is stamped into cell kind layer + 5. */
    int layer;
    /** Slot in TileMap.objects plus one. */
    int objectId;
    /** The object's packed word from the map file or the save. */
    int param;
    /** Pixel goal of a scripted move. */
    int targetX;
    int targetY;
    int health;
    /** The layer-2 cell value under the object. */
    int cell;
    /** Event/flag id, param bits 1-7 (cached by Creature.refresh; doors test events[subtype]). */
    int subtype;
    /** Group matched against a script's map id by TileMap; a negative value matches any. */
    int groupId;

    abstract void resetState();

    abstract void enterState(int state);

    abstract void tick();

    abstract void render();

    abstract void takeDamage(int amount);

    public Walker() {
    }

    public Walker(int sequence, int animation) {
        super(sequence, animation);
    }

    /**
     * Only code 3 sets mirrored; every other code clears it.
     */
    public void setDirection(int dir) {
        direction = dir;
        mirrored = (dir == 3);
    }

    /**
     * Returns a code only when the cell shares a row or column with (tileX, tileY): from tile
     * (5,5), cell (5,8) gives 2 and cell (3,5) gives 1. A cell off both lines, or the object's own
     * cell, gives 0, the same code as a cell straight toward lower y.
     */
    int getRelativeDirection(int col, int row) {
        int result = 0;
        if (col == tileX) {
            result = row > tileY ? 2 : 0;
        } else if (row == tileY) {
            result = col > tileX ? 3 : 1;
        }
        return result;
    }

    /**
     * Here 0 and 2 move along y (velocityY) and 1 and 3 along x, as in the codes getDirectionTo
     * returns. Codes 4 to 7 are diagonals; any other code leaves both offsets at zero.
     */
    void setOffsetForDirection(int dir) {
        velocityY = 0;
        velocityX = 0;
        switch (dir) {
            case 0:
                velocityY = -speed;
                return;
            case 1:
                velocityX = -speed;
                return;
            case 2:
                velocityY = speed;
                return;
            case 3:
                velocityX = speed;
                return;
            case 4:
                // Diagonals use half the speed on each axis with integer division, so a speed of 5
                // gives 2 per axis and an odd speed loses its remainder.
                velocityY = -(speed / 2);
                velocityX = -(speed / 2);
                return;
            case 5:
                velocityY = speed / 2;
                velocityX = -(speed / 2);
                return;
            case 6:
                velocityY = speed / 2;
                velocityX = speed / 2;
                return;
            case 7:
                velocityY = -(speed / 2);
                velocityX = speed / 2;
                return;
            default:
                return;
        }
    }

    void resetOffset() {
        velocityY = 0;
        velocityX = 0;
    }

    /**
     * Applies the offsets once, as Creature.moveStep's default branch does: velocityX is the x step
     * and velocityY the y step, 8.8 fixed point, clamped to the map. The cell follows the new tile;
     * an ended object (state 9) has had its cell cleared and is not stamped back.
     */
    void moveStep() {
        // The cell is cleared before the position changes and stamped after, the same order
        // moveToward uses.
        TileMap.removeObjectCell(this);
        // The shift floors, so a velocity of -128 moves -1 pixel while +128 moves 0. The result is
        // clamped to 0 through mapPixelWidth or mapPixelHeight, both ends included.
        TileMap.setObjectPosition(this, Math.max(0, Math.min(TileMap.mapPixelWidth, originX + (velocityX >> 8))), Math.max(0, Math.min(TileMap.mapPixelHeight, originY + (velocityY >> 8))));
        if (objectState != 9)
            TileMap.placeObjectCell(this);
    }

    /** Set true when this object has just hit the hero, false when it has been hit. Not read yet. */
    boolean hitFlag;

    void setHitFlag(boolean hit) {
        hitFlag = hit;
    }

    /**
     * Example: setBounds(3, 2, 40, 24) stores boundsLeft 48 and boundsTop 32, with width 40 and
     * height 24 unchanged.
     */
    void setBounds(int tileLeft, int tileTop, int width, int height) {
        boundsLeft = tileLeft * 16;
        boundsTop = tileTop * 16;
        boundsWidth = width;
        boundsHeight = height;
    }

    /**
     * The step is 5 pixels for sequence 0 and 8 for any other, times TileMap.dirDx[direction], so
     * direction must be a valid index into that array; getStepY does the same with dirDy.
     */
    public int getStepX(int direction) {
        int stepSize;
        int unusedStep = 0;
        switch (sequenceIndex) {
            case 0:
                stepSize = 5;
                break;
            default:
                stepSize = 8;
                break;
        }
        return stepSize * TileMap.dirDx[direction];
    }

    public int getStepY(int direction) {
        int stepSize;
        int unusedStep = 0;
        switch (sequenceIndex) {
            case 0:
                stepSize = 5;
                break;
            default:
                stepSize = 8;
                break;
        }
        return stepSize * TileMap.dirDy[direction];
    }

    /**
     * Returns false for every Walker; a subclass has to override it to report otherwise.
     */
    boolean isBlocking() {
        return false;
    }

    /**
     * Checks are ordered: the sequence 81 bypass, then isInView, then the tile flag, then any
     * layer-1 object in the cell.
     */
    boolean canMoveTo(int x, int y) {
        if (sequenceIndex == 81) {
            return true;
        }
        if (!GameGraphics.screen.isInView(x, y)) {
            return false;
        }
        // x >> 4 gives the 16-pixel tile: x = 37 gives column 2.
        int cx = x >> 4;
        int cy = y >> 4;
        // loadCellInfo fills the static TileMap.cellCollision read just below, so it must run first
        // and nothing may load another cell in between.
        TileMap.loadCellInfo(cx, cy);
        // Sequence 55 is blocked only by collision value 1; every other sequence passes only on 0,
        // 3 or 5.
        if (sequenceIndex == 55) {
            if (TileMap.cellCollision == 1) {
                return false;
            }
        } else if (!(TileMap.cellCollision == 0 || TileMap.cellCollision == 5 || TileMap.cellCollision == 3)) {
            return false;
        }
        // A layer-1 object in the target cell blocks when its sequence is 18, 23, 29 or 41, and
        // sequence 50 blocks unless the exception below holds; any other sequence passes.
        SpriteAnimator obj = TileMap.getObjectAt(cx, cy, 1);
        if (obj != null) {
            switch (obj.sequenceIndex) {
                case 18:
                case 23:
                case 29:
                case 41:
                    return false;
                case 50:
                    // The cast runs only once sequenceIndex is 62 and flags is 3, so any
                    // walker matching both must be an Actor or this throws ClassCastException.
                    // When allowed, case 50 falls through to default.
                    if (!(sequenceIndex == 62 && objectState == 3 && ((Actor) this).subState == 1)) {
                        return false;
                    }
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Moves at most step pixels on each axis per call: from (10,10) toward (20,14) with step 4 it
     * reaches (14,14) and returns false, then (18,14), then (20,14) and returns true. A step
     * refused by canMoveTo also returns true and leaves the position unchanged, so true alone does
     * not show arrival.
     */
    boolean moveToward(int targetX, int targetY, int step) {
        int newX = clampStep(targetX, originX, step);
        int newY = clampStep(targetY, originY, step);
        if (canMoveTo(newX, newY)) {
            TileMap tileMap = GameGraphics.screen.level;
            // The cell is cleared at the old position and placed again only after originX,
            // originY, tileX and tileY all hold the new values.
            TileMap.removeObjectCell(this);
            originX = newX;
            originY = newY;
            tileX = originX >> 4;
            tileY = originY >> 4;
            tileMap = GameGraphics.screen.level;
            TileMap.placeObjectCell(this);
            if (originX == targetX && originY == targetY) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Never overshoots the target and ignores the sign of step: current 18, target 20 and step -4
     * give min(20, 22) = 20, and a current equal to the target returns the target.
     */
    int clampStep(int target, int current, int step) {
        if (current < target) {
            return Math.min(target, current + Math.abs(step));
        }
        return Math.max(target, current - Math.abs(step));
    }

    /**
     * Compares 16-pixel tiles rather than pixels, and a tie in distance picks the x axis. From
     * tile (5,5), target tile (2,4) has distances 3 and 1, so it is horizontal and gives code 1;
     * target tile (5,9) gives 2; the same tile gives 0.
     */
    int getDirectionTo(int targetX, int targetY) {
        int targetCol = targetX / 16;
        int targetRow = targetY / 16;
        int col = originX / 16;
        int row = originY / 16;
        boolean horizontal;
        if (Math.abs(col - targetCol) >= Math.abs(row - targetRow)) {
            horizontal = true;
        } else {
            horizontal = false;
        }
        if (targetCol < col) {
            if (targetRow < row) {
                return horizontal ? 1 : 0;
            } else if (targetRow == row) {
                return 1;
            } else {
                return horizontal ? 1 : 2;
            }
        } else if (targetCol == col) {
            if (targetRow < row) {
                return 0;
            }
            if (targetRow == row) {
                return 0;
            }
            return 2;
        } else if (targetRow < row) {
            return horizontal ? 3 : 0;
        } else if (targetRow == row) {
            return 3;
        } else {
            return horizontal ? 3 : 2;
        }
    }

    /**
     * Scans layer-3 cells along w1's own column (codes 0 and 2) or row (codes 1 and 3) between the
     * two tiles, accepting values 0, 3 and 5. Codes 0 and 1 go from the smaller index up to but
     * not including the larger, and codes 2 and 3 also skip the first: tiles at y 2 and 7 check 2
     * to 6 for code 0 but only 3 to 5 for code 2.
     */
    boolean isPathClear(Walker w1, Walker w2) {
        int x1 = w1.originX / 16;
        int y1 = w1.originY / 16;
        int x2 = w2.originX / 16;
        int y2 = w2.originY / 16;
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        int minY = Math.min(y1, y2);
        int maxY = Math.max(y1, y2);
        int unusedCount = 0;
        switch (w1.direction) {
            case 0:
                for (int y = minY; y < maxY; y++) {
                    int cell = TileMap.getCell(x1, y, 3);
                    if (cell != 0 && cell != 3 && cell != 5) {
                        GameCanvas screen = GameGraphics.screen;
                        // While the hero's carriedByPlatform is set, blocking cells are ignored
                        // and the result is true.
                        if (!GameCanvas.hero.carriedByPlatform) {
                            return false;
                        }
                    }
                }
                break;
            case 1:
                for (int x = minX; x < maxX; x++) {
                    int cell = TileMap.getCell(x, y1, 3);
                    if (cell != 0 && cell != 3 && cell != 5) {
                        GameCanvas screen = GameGraphics.screen;
                        if (!GameCanvas.hero.carriedByPlatform) {
                            return false;
                        }
                    }
                }
                break;
            case 2:
                for (int y = minY + 1; y < maxY - 1; y++) {
                    int cell = TileMap.getCell(x1, y, 3);
                    if (cell != 0 && cell != 3 && cell != 5) {
                        GameCanvas screen = GameGraphics.screen;
                        if (!GameCanvas.hero.carriedByPlatform) {
                            return false;
                        }
                    }
                }
                break;
            case 3:
                for (int x = minX + 1; x < maxX - 1; x++) {
                    int cell = TileMap.getCell(x, y1, 3);
                    if (cell != 0 && cell != 3 && cell != 5) {
                        GameCanvas screen = GameGraphics.screen;
                        if (!GameCanvas.hero.carriedByPlatform) {
                            return false;
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Sequence 0 is handled first; other sequences act relative to the hero. In every branch only
     * one axis is written, after canMoveTo approves the target, and a refused step changes
     * nothing.
     */
    public void move(boolean pushHero) {
        resetOffset();
        int r = 0;
        // r is the opposite of direction: 0 and 2 swap, and so do 1 and 3. A direction outside 0
        // to 3 leaves r at 0.
        switch (direction) {
            case 0:
                r = 2;
                break;
            case 1:
                r = 3;
                break;
            case 2:
                r = 0;
                break;
            case 3:
                r = 1;
                break;
        }
        // Sequence 0 moves itself along r by the step from getStepX and getStepY plus 8 pixels on
        // the moving axis, subtracted for r 0 and 1 and added for r 2 and 3. canMoveTo checks both
        // sums, but only the moving axis is stored.
        if (sequenceIndex == 0) {
            int dy = getStepY(r);
            int dx = getStepX(r);
            switch (r) {
                case 0: {
                    int x = originX + dx;
                    int y = originY + (dy - 8);
                    if (canMoveTo(x, y)) {
                        originY = y;
                        return;
                    }
                    return;
                }
                case 1: {
                    int y = originY + dy;
                    int x = originX + (dx - 8);
                    if (canMoveTo(x, y)) {
                        originX = x;
                        return;
                    }
                    return;
                }
                case 2: {
                    int x = originX + dx;
                    int y = originY + (dy + 8);
                    if (canMoveTo(x, y)) {
                        originY = y;
                        return;
                    }
                    return;
                }
                case 3: {
                    int y = originY + dy;
                    int x = originX + (dx + 8);
                    if (canMoveTo(x, y)) {
                        originX = x;
                        return;
                    }
                    return;
                }
                default:
                    return;
            }
        }
        GameCanvas screen = GameGraphics.screen;
        int heroX = GameCanvas.hero.originX;
        GameCanvas screenForY = GameGraphics.screen;
        // pushHero == true pushes the hero away, otherwise this walker steps toward the hero
        switch (getDirectionTo(heroX, GameCanvas.hero.originY)) {
            // getDirectionTo always returns 0 to 3, so r is always set again here. With pushHero
            // it keeps the code from this walker to the hero; without it the code is reversed, so
            // a hero at larger x (code 3) gives r = 1.
            case 0:
                r = pushHero ? 0 : 2;
                break;
            case 1:
                r = pushHero ? 1 : 3;
                break;
            case 2:
                r = pushHero ? 2 : 0;
                break;
            case 3:
                r = pushHero ? 3 : 1;
                break;
        }
        int dy = getStepY(r);
        int dx = getStepX(r);
        // The hero moves by the step plus 4 pixels and is checked with its own canMoveTo, so the
        // hero's sequenceIndex rules apply, not this walker's.
        if (pushHero) {
            switch (r) {
                case 0: {
                    GameCanvas viewForX = GameGraphics.screen;
                    int x = GameCanvas.hero.originX + dx;
                    GameCanvas viewForY = GameGraphics.screen;
                    int y = GameCanvas.hero.originY + (dy - 4);
                    GameCanvas viewForCheck = GameGraphics.screen;
                    if (GameCanvas.hero.canMoveTo(x, y)) {
                        GameCanvas viewForStore = GameGraphics.screen;
                        GameCanvas.hero.originY = y;
                        return;
                    }
                    return;
                }
                case 1: {
                    GameCanvas viewForY = GameGraphics.screen;
                    int y = GameCanvas.hero.originY + dy;
                    GameCanvas viewForX = GameGraphics.screen;
                    int x = GameCanvas.hero.originX + (dx - 4);
                    GameCanvas viewForCheck = GameGraphics.screen;
                    if (GameCanvas.hero.canMoveTo(x, y)) {
                        GameCanvas viewForStore = GameGraphics.screen;
                        GameCanvas.hero.originX = x;
                        return;
                    }
                    return;
                }
                case 2: {
                    GameCanvas viewForX = GameGraphics.screen;
                    int x = GameCanvas.hero.originX + dx;
                    GameCanvas viewForY = GameGraphics.screen;
                    int y = GameCanvas.hero.originY + (dy + 4);
                    GameCanvas viewForCheck = GameGraphics.screen;
                    if (GameCanvas.hero.canMoveTo(x, y)) {
                        GameCanvas viewForStore = GameGraphics.screen;
                        GameCanvas.hero.originY = y;
                        return;
                    }
                    return;
                }
                case 3: {
                    GameCanvas viewForY = GameGraphics.screen;
                    int y = GameCanvas.hero.originY + dy;
                    GameCanvas viewForX = GameGraphics.screen;
                    int x = GameCanvas.hero.originX + (dx + 4);
                    GameCanvas viewForCheck = GameGraphics.screen;
                    if (GameCanvas.hero.canMoveTo(x, y)) {
                        GameCanvas viewForStore = GameGraphics.screen;
                        GameCanvas.hero.originX = x;
                        return;
                    }
                    return;
                }
                default:
                    return;
            }
        }
        // Without pushHero this walker moves itself along r by its step plus 2 pixels on the
        // moving axis.
        switch (r) {
            case 0: {
                int x = originX + dx;
                int y = originY + (dy - 2);
                if (canMoveTo(x, y)) {
                    originY = y;
                    return;
                }
                return;
            }
            case 1: {
                int y = originY + dy;
                int x = originX + (dx - 2);
                if (canMoveTo(x, y)) {
                    originX = x;
                    return;
                }
                return;
            }
            case 2: {
                int x = originX + dx;
                int y = originY + (dy + 2);
                if (canMoveTo(x, y)) {
                    originY = y;
                    return;
                }
                return;
            }
            case 3: {
                int y = originY + dy;
                int x = originX + (dx + 2);
                if (canMoveTo(x, y)) {
                    originX = x;
                    return;
                }
                return;
            }
            default:
                return;
        }
    }
}
