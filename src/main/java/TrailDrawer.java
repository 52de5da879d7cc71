/*
 * Builds and draws a trail of straight lines across the tile map, starting at one cell and
 * stepping cell by cell until a wall or a map object stops it. Each tick clears the stop-point
 * buffers and reads the object under the start position to choose a left or right heading.
 * walkPath then records stop points, and it recurses whenever turnFor turns the heading at a
 * kind-41 object. render joins consecutive stop points with 7-pixel strips cut from wallPixels
 * through Nokia's DirectGraphics, then steps the strips' alpha pulse with animatePixels. segments
 * and markers are shared between tick and render, and render only reads what the last tick wrote.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

public class TrailDrawer extends Walker
{

    /**
     * Places the drawer at the top-left pixel of the given cell, as reported by TileMap.cursor,
     * and builds the buffers before segment 0 is written.
     */
    TrailDrawer(int cellX, int cellY)
    {
dirLeft = 1;
dirRight = 2;
dirUpward = 4;
dirDownward = 3;
useRouteMode = true;
// Starting at phase 3 with reverse false, animatePixels first lowers alpha three times and then
// alternates four raises and four lowers. Each strip's alpha therefore swings between 63 below and
// 21 above its starting value.
phase = 3;
        offset = GameGraphics.layout[5];
        sequenceIndex = 99;
        tileX = cellX;
        tileY = cellY;
        cell = TileMap.getCell(tileX, tileY, 2);
        TileMap.cursorAt(cellX, cellY);
        originX = posX = TileMap.cursor.left;
        originY = posY = TileMap.cursor.top;
        drawing = true;
        initPixels();
        // Segment 0 is a single point that sits layout[5] pixels above the start. render uses it
        // as the first end of its first join, and it is drawn only when the join stays within the
        // clip height.
        addSegment(posX, posY - offset, posX, posY - offset);
    }

    /**
     * Once all segmentCount slots are filled (ten after initPixels), further calls are dropped
     * silently, so a long or recursive path is cut short rather than overflowing the array.
     */
    void addSegment(int startX, int startY, int endX, int endY)
    {
        // each segment takes four slots
        if(segmentIndex > segments.length / 4 - 1)
            return;
        segments[segmentIndex << 2] = startX;
        segments[(segmentIndex << 2) + 1] = startY;
        segments[(segmentIndex << 2) + 2] = endX;
        segments[(segmentIndex << 2) + 3] = endY;
        segmentIndex++;
    }

    /**
     * setPos writes posX and posY as well as the origin, so the next tick traces from the saved
     * start. Because the state-9 test compares the whole objectState, a value such as 0x109 keeps
     * drawing, and frame becomes 1.
     */
    public void resetState()
    {
        // frame takes bits 8-15 of objectState.
        frame = objectState >> 8 & 0xff;
        setActive(true);
        setPos(originX, originY);
        // State 9 turns the drawer off, which stops both tick and render.
        if(objectState == 9)
            drawing = false;
    }

    /**
     * Sizes the buffers at ten segments of four ints and ten markers of two ints. The pixel strips
     * are built only while wallPixels is null, so a repeat call keeps the alpha values already
     * animated.
     */
    void initPixels()
    {
        active = true;
        animator = new SpriteAnimator(40, 0);
        animator.setOrigin(posX, posY);
        segmentCount = 10;
        segments = new int[segmentCount << 2];
        markers = new int[segmentCount << 1];
        clearSegments();
        if(wallPixels == null)
        {
            // wallPixels holds 320 rows of a 7-wide pattern indexed by i % 7 and symmetric about
            // column 3, matching drawLine's scan length of 7. floorPixels holds 7 rows of 240
            // indexed by i / 240 with the same values. Column or row 3 gets the one value that
            // animatePixels never changes.
            wallPixels = new int[2240];
            floorPixels = new int[1680];
            for(int i = 0; i < wallPixels.length; i++)
                if(i % 7 == 3)
                    wallPixels[i] = 0xddffffff;
                else
                if(i % 7 == 2 || i % 7 == 4)
                    wallPixels[i] = 0xddffffaa;
                else
                if(i % 7 == 1 || i % 7 == 5)
                    wallPixels[i] = 0x88aaaa88;
                else
                    wallPixels[i] = 0x66888866;

            for(int i = 0; i < floorPixels.length; i++)
                if(i / 240 == 3)
                    floorPixels[i] = 0xddffffff;
                else
                if(i / 240 == 2 || i / 240 == 4)
                    floorPixels[i] = 0xddffffaa;
                else
                if(i / 240 == 1 || i / 240 == 5)
                    floorPixels[i] = 0x88aaaa88;
                else
                    floorPixels[i] = 0x66888866;

        }
    }

    /**
     * Clearing starts at index 6, which keeps segment 0 and the first point of segment 1. The
     * route code in tick always rewrites segment 1 before render reads it. -888888 is the sentinel
     * that stops render's loop.
     */
    void clearSegments()
    {
        int i = 6;
        do
        {
            if(i >= segments.length)
                break;
            segments[i] = -888888;
            i++;
        } while(true);
        i = 0;
        do
        {
            if(i >= markers.length)
                break;
            markers[i] = -888888;
            i++;
        } while(true);
    }

    void idleStep()
    {
    }

    void animatePixels()
    {
        // phase walks between 0 and 3, and reverse flips at each end. The flip call still applies
        // a step in the new direction, so once the first cycle is over, raises and lowers come in
        // runs of four.
        if(reverse)
        {
            if(phase == 3)
                reverse = !reverse;
            else
                phase++;
        } else
        if(phase <= 0)
            reverse = !reverse;
        else
            phase--;
        // 352321536 is 0x15000000, so each step moves only the top alpha byte of the 8888 ARGB
        // value, by 21. Entries equal to 0xddffffff are skipped and stay fixed.
        for(int i = 0; i < wallPixels.length; i++)
        {
            if(wallPixels[i] == 0xddffffff)
                continue;
            if(reverse)
                wallPixels[i] += 352321536;
            else
                wallPixels[i] -= 352321536;
        }

        for(int i = 0; i < floorPixels.length; i++)
        {
            if(floorPixels[i] == 0xddffffff)
                continue;
            if(reverse)
                floorPixels[i] += 352321536;
            else
                floorPixels[i] -= 352321536;
        }

        // phaseColors instead skips 0xddffffaa and zero entries, so those cells keep their values
        // while the others pulse.
        for(int i = 0; i < phaseColors.length; i++)
        {
            if(phaseColors[i] == 0xddffffaa || phaseColors[i] == 0)
                continue;
            if(reverse)
                phaseColors[i] += 352321536;
            else
                phaseColors[i] -= 352321536;
        }

    }

    void enterState(int state)
    {
        objectState = state;
    }

    void tick()
    {
        // waitTimer counts down to zero even while drawing is off.
        if(waitTimer > 0)
            waitTimer = Math.max(0, waitTimer - 1);
        if(!drawing)
            return;
        // An exception from tracing is caught here, and whatever segments were written before it
        // remain for render.
        try
        {
            clearSegments();
            // Segment 0 from the constructor survives every tick, so the first join always starts
            // there.
            segmentIndex = 1;
            markerIndex = 0;
            moved = false;
            if(useRouteMode)
            {
                traceRoute();
            } else
            {
                addSegment(posX, posY, posX, posY);
                blocked = true;
            }
        }
        catch(Exception exception)
        {
            System.out.print("aaaaa");
        }
    }

    void traceRoute()
    {
        // moveDir stays 0 unless a kind-41 object with homeDirection 0 to 3 sits under the start.
        moveDir = 0;
        // The cell under the start position selects the first object. Only kind 41 with
        // homeDirection 0-3 starts a walk; anything else leaves a single blocked point.
        TileMap.loadCellInfo(posX >> 4, posY >> 4);
        SpriteAnimator found = TileMap.getObjectById(TileMap.cellObjectIds[1]);
        if(found == null)
        {
            addSegment(posX, posY, posX, posY);
            blocked = true;
            return;
        }
        // homeDirection 0 or 2 sends the walk left (heading 1), and 1 or 3 sends it right (heading
        // 2). Kinds other than 41, or homeDirection 4 and above, leave a single blocked point, and
        // render marks that point with the animator sprite.
        if(found.sequenceIndex == 41)
            switch(((Creature) found).homeDirection)
            {
            case 0: // '\0'
            case 2: // '\002'
                moveDir = 1;
                break;

            case 1: // '\001'
            case 3: // '\003'
                moveDir = 2;
                break;
            }
        if(moveDir > 0)
        {
            int foundY = found.originY;
            addSegment(posX, foundY - 6, posX, foundY - 6);
            addMarker(posX, foundY - 6);
            // The walk starts 6 pixels above the object's originY, the same offset used at every
            // stop.
            walkPath(moveDir, posX, foundY - 6);
            Object cleared = null;
            // Clearing blocked hides the animator sprite in render while a path exists.
            blocked = false;
        } else
        {
            blocked = true;
            addSegment(posX, posY, posX, posY);
        }
    }

    /**
     * Markers are stored pre-shifted by x-3 and y-4, the same offsets drawLine applies to its
     * strips. Markers beyond the tenth are dropped.
     */
    void addMarker(int x, int y)
    {
        if(markerIndex > (markers.length >> 1) - 1)
            return;
        markers[markerIndex << 1] = x - 3;
        markers[(markerIndex << 1) + 1] = y - 4;
        markerIndex++;
    }

    // Steps cell by cell from (fromX, fromY) in direction heading until a wall or an object ends
    // the path
    void walkPath(int heading, int fromX, int fromY)
    {
        // Headings are 1 left, 2 right, 3 down and 4 up, matching the dir constants. turn is never
        // reassigned, so it stays 0.
        int turn = 0;
        int newX = 0;
        int newY = 0;
        int endX = 0;
        int endY = 0;
        // Cells are 16 pixels square, so the pixel start is shifted right by 4 to get its cell.
        int cellX = fromX >> 4;
        int cellY = fromY >> 4;
        Object scratch = null;
        do
        {
            switch(heading)
            {
            case 1: // '\001'
                cellX--;
                break;

            case 2: // '\002'
                cellX++;
                break;

            case 3: // '\003'
                cellY++;
                break;

            case 4: // '\004'
                cellY--;
                break;
            }
            TileMap.loadCellInfo(cellX, cellY);
            // A cell with cellCollision == 1 ends the path at the face of that cell nearest the
            // walker. For example, moving with direction 1 into cell 5 ends at x = 96.
            if(TileMap.cellCollision == 1)
            {
                switch(heading)
                {
                case 1: // '\001'
                    newX = endX = cellX + 1 << 4;
                    newY = endY = fromY;
                    break;

                case 2: // '\002'
                    newX = endX = cellX << 4;
                    newY = endY = fromY;
                    break;

                case 3: // '\003'
                    newY = endY = cellY << 4;
                    newX = endX = fromX;
                    break;

                case 4: // '\004'
                    newY = endY = (cellY + 1 << 4) - 6;
                    newX = endX = fromX;
                    break;
                }
                addMarker(newX, newY);
                addSegment(newX, newY, endX, endY);
                break;
            }
            // An empty cell keeps the walk going, so the loop ends only at a wall or at an object
            // that stops or turns the path.
            Walker actor = TileMap.getObjectById(TileMap.cellObjectIds[1]);
            if(actor == null)
                continue;
            // homeDirection 0 and 1 stop the path at the near face, so only homeDirection 2-5
            // reaches the turning code below.
            if(actor.sequenceIndex == 41 && ((Creature) actor).homeDirection < 2)
            {
                // The path stops at the near side of the object's hurt box: hurtX+hurtWidth going
                // left, hurtX going right, hurtY going down and originY-6 going up. No marker is
                // added, unlike at a wall.
                switch(heading)
                {
                case 1: // '\001'
                    newX = endX = actor.hurtX + actor.hurtWidth;
                    newY = endY = fromY;
                    break;

                case 2: // '\002'
                    newX = endX = actor.hurtX;
                    newY = endY = fromY;
                    break;

                case 3: // '\003'
                    newX = endX = fromX;
                    newY = endY = actor.hurtY;
                    break;

                case 4: // '\004'
                    newX = endX = fromX;
                    newY = endY = actor.originY - 6;
                    break;
                }
                addSegment(newX, newY, endX, endY);
                break;
            }
            if(actor.sequenceIndex == 41 && ((Creature) actor).homeDirection < 6)
            {
                // An object whose objectState is nonzero is passed through when its direction is 0
                // or 2 on a horizontal heading, or 1 or 3 on a vertical heading. Objects in state
                // 0 always turn or stop the path.
                if(actor.objectState != 0)
                {
                    switch(heading)
                    {
                    case 1: // '\001'
                    case 2: // '\002'
                        if(actor.direction == 2 || actor.direction == 0)
                            continue;
                        break;

                    case 3: // '\003'
                    case 4: // '\004'
                        if(actor.direction == 1 || actor.direction == 3)
                            continue;
                        break;
                    }
                }
                // turnFor gives the outgoing heading. For example, heading 1 into homeDirection 4
                // gives 3, so one segment with a marker is stored at (originX, fromY) and the walk
                // recurses downward from there.
                int nextTurn = turnFor(heading, ((Creature) actor).homeDirection);
                // newX and newY are where the path meets the object, and endX and endY are where
                // the next leg starts. With homeDirection 2 and heading 2, the start is (hurtX,
                // fromY), the end is (originX, hurtY), and the walk continues upward.
                switch(((Creature) actor).homeDirection)
                {
                case 0: // '\0'
                case 2: // '\002'
                    switch(heading)
                    {
                    case 1: // '\001'
                        newX = endX = actor.originX;
                        newY = endY = fromY;
                        break;

                    case 2: // '\002'
                        newX = actor.hurtX;
                        newY = fromY;
                        endX = actor.originX;
                        endY = actor.hurtY;
                        break;

                    case 3: // '\003'
                        newX = fromX;
                        newY = actor.hurtY;
                        endX = actor.hurtX;
                        endY = actor.originY - 6;
                        break;

                    case 4: // '\004'
                        newX = endX = fromX;
                        newY = endY = actor.originY - 6;
                        break;
                    }
                    break;

                case 1: // '\001'
                case 3: // '\003'
                    switch(heading)
                    {
                    case 1: // '\001'
                        newX = actor.hurtX + actor.hurtWidth;
                        newY = fromY;
                        endX = actor.originX;
                        endY = actor.hurtY;
                        break;

                    case 2: // '\002'
                        newX = endX = actor.originX;
                        newY = fromY;
                        endY = actor.hurtY;
                        break;

                    case 3: // '\003'
                        newX = fromX;
                        newY = actor.hurtY;
                        endX = actor.hurtX + actor.hurtWidth;
                        endY = actor.originY - 6;
                        break;

                    case 4: // '\004'
                        newX = endX = fromX;
                        newY = endY = actor.hurtY + actor.hurtHeight;
                        break;
                    }
                    break;

                case 4: // '\004'
                    switch(heading)
                    {
                    case 1: // '\001'
                        newX = endX = actor.originX;
                        newY = fromY;
                        endY = fromY;
                        addMarker(newX, newY);
                        break;

                    case 2: // '\002'
                        newX = endX = actor.hurtX;
                        newY = endY = fromY;
                        break;

                    case 3: // '\003'
                        newX = endX = fromX;
                        newY = endY = actor.hurtY;
                        break;

                    case 4: // '\004'
                        newX = endX = fromX;
                        newY = endY = actor.originY - 6;
                        addMarker(newX, newY);
                        break;
                    }
                    break;

                case 5: // '\005'
                    switch(heading)
                    {
                    case 1: // '\001'
                        newX = endX = actor.hurtX + actor.hurtWidth;
                        newY = endY = fromY;
                        break;

                    case 2: // '\002'
                        newX = endX = actor.originX;
                        newY = endY = fromY;
                        addMarker(newX, newY);
                        break;

                    case 3: // '\003'
                        newX = endX = fromX;
                        newY = endY = actor.hurtY;
                        break;

                    case 4: // '\004'
                        newX = endX = fromX;
                        newY = endY = actor.originY - 6;
                        addMarker(newX, newY);
                        break;
                    }
                    break;
                }
                // When nextTurn is 0 the segment is the last stop, and the following break ends
                // the walk. Otherwise the recursive call appends the rest of the path after this
                // segment.
                addSegment(newX, newY, endX, endY);
                if(nextTurn > 0)
                    walkPath(nextTurn, endX, endY);
            } else
            {
                // Every other kind lets the path through, including kind 41 with homeDirection 6
                // or more. A kind-36 object in state 0 is switched to state 1 as the path crosses
                // it.
                if(actor.sequenceIndex != 61)
                {
                    if(actor.sequenceIndex == 36 && actor.objectState == 0)
                        actor.enterState(1);
                    continue;
                }
                ((Actor) (actor)).finishOnce();
                // The stop point uses the starting fromX and the object's originY - 6.
                int hitX = fromX;
                int hitEndX = fromX;
                int hitY;
                int hitEndY = hitY = actor.originY - 6;
                addMarker(hitX, hitY);
                addSegment(hitX, hitY, hitEndX, hitEndY);
                if(turn > 0)
                    walkPath(turn, hitEndX, hitEndY);
            }
            // Reached after any stop, so one object or wall ends this leg.
            break;
        } while(true);
        Object scratchEnd = null;
    }

    /**
     * Maps a heading and a reflector's homeDirection to the new heading, or 0 when that reflector
     * does not turn that heading. For example, homeDirection 4 turns heading 1 into 3.
     */
    int turnFor(int heading, int sub)
    {
        // Each homeDirection pair turns exactly two headings. Every other heading, and any sub
        // outside 0 to 5, returns 0.
        int turn = 0;
        switch(sub)
        {
        case 0: // '\0'
        case 2: // '\002'
            if(heading == 3)
                turn = 1;
            else
            if(heading == 2)
                turn = 4;
            break;

        case 1: // '\001'
        case 3: // '\003'
            if(heading == 3)
                turn = 2;
            else
            if(heading == 1)
                turn = 4;
            break;

        case 4: // '\004'
            if(heading == 1)
                turn = 3;
            else
            if(heading == 4)
                turn = 2;
            break;

        case 5: // '\005'
            if(heading == 2)
                turn = 3;
            else
            if(heading == 4)
                turn = 1;
            break;
        }
        return turn;
    }

    void render()
    {
        if(!drawing)
            return;
        try
        {
            // The sprite is drawn only for a blocked drawer and rewinds when its animation ends,
            // so it keeps playing.
            if(blocked && active)
            {
                animator.draw(animator.originX - GameGraphics.screen.cursorRect.left, animator.originY - GameGraphics.screen.cursorRect.top);
                if(animator.animationEnded)
                    animator.rewindIfLooping();
            }
            int i = 0;
            int j = 0;
            int k = 0;
            int l = 0;
            GameCanvas screen2 = GameGraphics.screen;
            // layout[4] and layout[5] serve as the clip width and height, and drawLine clamps to
            // the same bounds.
            GameCanvas.currentGraphics.setClip(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
            GameCanvas screen6 = GameGraphics.screen;
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(GameCanvas.currentGraphics);
            // Each pass joins the end point of segment k-1 (index-2, index-1) to the start point
            // of segment k (index, index+1), converted to screen space by the camera's cursorRect.
            // The start-to-end pair within one segment is never joined.
            int limit = segmentCount << 2;
            for(int index = 4; index < limit; index += 4)
            {
                int x1 = segments[index - 2] - GameGraphics.screen.cursorRect.left;
                int y1 = segments[index - 1] - GameGraphics.screen.cursorRect.top;
                int x2 = segments[index] - GameGraphics.screen.cursorRect.left;
                int y2 = segments[index + 1] - GameGraphics.screen.cursorRect.top;
                // The -888888 fill marks unused slots. After the camera offset is subtracted it is
                // still below -88888 for any cursorRect.left above -800000, so the loop stops at the
                // first unused segment.
                if(x2 < -88888)
                    break;
                // Only horizontal or vertical joins are drawn. The join from segment 0 is drawn
                // only when neither end lies below the clip height.
                if((x1 == x2 || y1 == y2) && (index != 4 || y1 <= GameGraphics.layout[5] && y2 <= GameGraphics.layout[5]))
                    drawLine(directGraphics, x1, y1, x2, y2);
            }

            // The alpha pulse advances once per drawn frame, after the lines are drawn, so it is
            // skipped when an exception is thrown earlier.
            animatePixels();
            return;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("DrawLine").append(exception).toString());
        }
    }

    /**
     * Draws one horizontal or vertical strip 7 pixels thick, clamped to the clip bounds. For
     * example, a vertical join from y -10 to 50 is clamped to 0 and 50, giving a 50-pixel strip
     * starting at y 0.
     */
    void drawLine(DirectGraphics directGraphics, int x1, int y1, int x2, int y2)
    {
        if(x1 == x2)
        {
            if(x1 < 0 || x1 > GameGraphics.layout[4])
                return;
            int clampedY1 = Math.min(GameGraphics.layout[5], Math.max(0, y1));
            int clampedY2 = Math.min(GameGraphics.layout[5], Math.max(0, y2));
            lineY = clampedY1 <= clampedY2 ? clampedY1 : clampedY2;
            lineThickness = 7;
            lineSpan = Math.abs(clampedY1 - clampedY2);
            // A strip with no length after clamping draws nothing, and this includes a join whose
            // ends coincide.
            if(lineSpan == 0)
                return;
            lineStep = 7;
            lineX = x1;
            horizontalLine = false;
        } else
        if(y1 == y2)
        {
            if(y1 < 0 || y1 > GameGraphics.layout[5])
                return;
            horizontalLine = true;
            int clampedX1 = Math.min(GameGraphics.layout[4], Math.max(0, x1));
            int clampedX2 = Math.min(GameGraphics.layout[4], Math.max(0, x2));
            lineX = clampedX1 <= clampedX2 ? clampedX1 : clampedX2;
            lineY = y1;
            lineSpan = Math.abs(clampedX1 - clampedX2);
            lineThickness = 7;
            if(lineSpan == 0)
                return;
            lineStep = 7;
        }
        // Horizontal strips pass manipulation 90, which rotates the 7-wide pattern. The -4 and -3
        // shifts place the band across the line, the same shifts that addMarker stores.
        if(horizontalLine)
            directGraphics.drawPixels(wallPixels, true, 0, lineStep, lineX, lineY - 4, lineThickness, lineSpan, 90, 8888);
        else
            directGraphics.drawPixels(wallPixels, true, 0, lineStep, lineX - 3, lineY, lineThickness, lineSpan, 0, 8888);
    }

    void setPos(int x, int y)
    {
        originX = posX = x;
        originY = posY = y;
    }

    void setActive(boolean flag)
    {
        active = flag;
    }

    void takeDamage(int amount)
    {
    }

    /**
     * A negative argument is ignored, 1 moves the drawer down 24 pixels, and any other value moves
     * it up 24. setPos moves the origin too, so resetState keeps the shift.
     */
    void shiftY(int i)
    {
        if(i < 0)
            return;
        setPos(posX, i == 1 ? posY + 24 : posY + -24);
    }

    int wallPixels[];
    int floorPixels[];
    /**
     * Holds 49 entries, and animatePixels pulses all of them except the zero and 0xddffffaa
     * entries.
     */
    int phaseColors[] = {
        0, 0, 0x66ffffaa, 0x66ffffaa, 0x66ffffaa, 0, 0, 0, 0x66ffffaa, 0xaaffffaa, 0xddffffaa, 0xaaffffaa, 
        0x66ffffaa, 0, 0x66ffffaa, 0xaaffffaa, 0xddffffaa, 0xddffffaa, 0xddffffaa, 0xaaffffaa, 0x66ffffaa, 0x66ffffaa, 
        0xaaffffaa, 0xddffffaa, 0xddffffaa, 0xddffffaa, 0xaaffffaa, 0x66ffffaa, 0x66ffffaa, 0xaaffffaa, 0xddffffaa, 0xddffffaa, 
        0xddffffaa, 0xaaffffaa, 0x66ffffaa, 0, 0x66ffffaa, 0xaaffffaa, 0xddffffaa, 0xaaffffaa, 0x66ffffaa, 0, 
        0, 0, 0x66ffffaa, 0x66ffffaa, 0x66ffffaa, 0, 0
    };
    /**
     * drawLine's scratch values, set in either branch just before drawPixels reads them.
     */
    private int lineX;
    private int lineY;
    private int lineThickness;
    private int lineSpan;
    private int lineStep;
    boolean horizontalLine;
    int moveDir;
    int posX;
    int posY;
    final int dirLeft;
    final int dirRight;
    final int dirUpward;
    final int dirDownward;
    boolean moved;
    boolean useRouteMode;
    /**
     * Set when no path was found. render then draws the animator sprite at the start point.
     */
    boolean blocked;
    boolean active;
    boolean reverse;
    /**
     * Runs from 0 to 3 and, together with reverse, paces the alpha pulse.
     */
    byte phase;
    SpriteAnimator animator;
    /**
     * Four ints per segment (start x and y, end x and y) in world pixels, with -888888 marking
     * unused slots.
     */
    int segments[];
    /**
     * Two ints per marker, already shifted by -3 and -4.
     */
    int markers[];
    int segmentCount;
    int segmentIndex;
    int markerIndex;
    /**
     * Holds layout[5] as captured at construction and is used only for segment 0's height above
     * the start.
     */
    int offset;
    int frame;
    int waitTimer;

}
