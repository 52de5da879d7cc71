/**
 * Plays one animation from a sprite sequence taken out of GameGraphics.sequences, stepping a frame
 * counter each time it is drawn and loading that frame's hurt, hit and push box tables.
 * setSequence must succeed before setAnimation, setFrameIndex, rewind or loadFrame run, since they
 * all read the sequence field. Each box table is a flat short array with four values per box: x
 * offset, y offset, width and height. loadFrame, loadBox and checkCollision turn one box into
 * world coordinates in the cached X/Y/Width/Height fields, adding the origin and flipping
 * horizontally when mirrored. draw renders the current frame and then advances it unless stopped,
 * and rewindIfLooping restarts a finished animation when looping.
 */
public class SpriteAnimator
{

    /**
     * Null until setSequence is given two non-negative indices; clearSequence sets it back to
     * null.
     */
    public ScriptData sequence = null;
    /**
     * Index into the sequence's per-frame tables for the frame now shown, or -1 when no animation
     * is set.
     */
    public int frameId;
    public int animationId;
    /**
     * Position within the animation's frame list, from 0 to frameCount - 1, or -1 when no
     * animation is set.
     */
    public int frameNumber;
    public int frameCount;
    /**
     * Number of advanceFrame calls the current frame lasts, stored as a byte; frameTicks counts up
     * from 1 toward it.
     */
    public byte frameDuration;
    public byte frameTicks;
    public int originX;
    public int originY;
    public int reserved2;
    /**
     * Set when advanceFrame or setFrameIndex tries to pass the last frame; cleared by setAnimation
     * and rewind.
     */
    public boolean animationEnded = false;
    public boolean stopped = false;
    public boolean looping = true;
    public boolean mirrored = false;
    public boolean drawing = true;
    public boolean collisionEnabled = true;
    public short hurtboxCount;
    public short hitboxCount;
    public short pushboxCount;
    /**
     * Four shorts per box, relative to the origin; the array is the sequence's own table, assigned
     * by reference.
     */
    public short[] hurtboxes;
    /**
     * World-space rectangle of the hurt box most recently computed by loadFrame, loadBox or
     * checkCollision.
     */
    public int hurtX;
    public int hurtY;
    public int hurtWidth;
    public int hurtHeight;
    public short[] hitboxes;
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;
    public short[] pushboxes;
    public int pushX;
    public int pushY;
    public int pushWidth;
    public int pushHeight;
    /**
     * Only updated when setSequence passes its negative check, so it can differ from
     * sequenceIndex.
     */
    public int loadedSequenceIndex;
    public int reserved3;
    public int sequenceIndex;
    public int objectState;
    public int reserved;

    public SpriteAnimator()
    {
    }

    /**
     * Calls setSequence, so GameGraphics.sequences must already hold an entry at p_sequence when
     * both arguments are non-negative.
     */
    public SpriteAnimator(int p_sequence, int p_animation)
    {
        this();

        setSequence(p_sequence, p_animation);
    }

    public void clearSequence()
    {
        sequence = null;
    }

    public void setSequence(int p_sequenceIndex, int p_animationId)
    {
        // Recorded before the check, so a negative argument still changes sequenceIndex while the
        // old sequence stays loaded.
        sequenceIndex = p_sequenceIndex;

        if(sequenceIndex < 0 || p_animationId < 0)
        {
            return;
        }

        loadedSequenceIndex = sequenceIndex;
        sequence = GameGraphics.sequences[loadedSequenceIndex];

        setAnimation(p_animationId);
    }

    public void setAnimation(int p_animationId)
    {
        animationEnded = false;

        // A negative id empties the animation: frame fields become -1, box tables are dropped and
        // the timer is set to 1/1, so draw then draws nothing.
        if(p_animationId < 0)
        {
            animationId = -1;
            frameCount = 0;
            frameNumber = -1;
            frameId = -1;

            clearBoxes();
            resetTimer();
            return;
        }

        animationId = p_animationId;
        // The frame count is the length of this animation's entry in animationFrames; an id
        // outside that array throws.
        frameCount = sequence.animationFrames[animationId].length;
        frameNumber = 0;
        frameId = sequence.getFrameId(animationId, frameNumber);
        frameDuration = (byte)sequence.getFrameDuration(animationId, frameNumber);
        loadFrame(frameId);
    }

    public void setOrigin(int p_x, int p_y)
    {
        originX = p_x;
        originY = p_y;
    }

    public void setObjectState(int p_objectState)
    {
        objectState = p_objectState;
    }

    public void setDrawing(int p_drawing)
    {
        drawing = p_drawing != 0;
    }

    public void setCollisionEnabled(int p_collisionEnabled)
    {
        collisionEnabled = p_collisionEnabled != 0;
    }

    public void setLooping(int p_looping)
    {
        looping = p_looping != 0;
    }

    public void setStopped(int p_stopped)
    {
        stopped = p_stopped != 0;
    }

    public void setMirrored(int p_mirrored)
    {
        mirrored = p_mirrored != 0;
    }

    /**
     * Zero counts make the loops in drawBoxes and checkCollision skip; the cached rectangles keep
     * their old values.
     */
    public void clearBoxes()
    {
        hurtboxes = null;
        hitboxes = null;
        pushboxes = null;
        pushboxCount = 0;
        hitboxCount = 0;
        hurtboxCount = 0;
    }

    public void reloadFrame()
    {
        loadFrame(frameId);
    }

    public void loadFrame(int p_frameId)
    {
        // A negative frame id leaves the previous boxes and rectangles untouched.
        if(p_frameId < 0)
        {
            return;
        }

        clearBoxes();
        hurtboxes = sequence.frameHurtBoxes[p_frameId];
        hurtboxCount = (short)(hurtboxes.length / 4);
        hitboxes = sequence.frameHitBoxes[p_frameId];
        hitboxCount = (short)(hitboxes.length / 4);
        pushboxes = sequence.framePushBoxes[p_frameId];
        pushboxCount = (short)(pushboxes.length / 4);

        // Only the first box of each kind is cached here; loadBox selects another. Example: x
        // offset 10, width 20, origin x 100 gives 110 unmirrored and 100 - (10 + 20) = 70
        // mirrored, so the box spans 70..90, the reflection of 110..130 about x 100.
        if(hurtboxCount > 0)
        {
            int fx = hurtboxes[0];
            hurtY = originY + hurtboxes[1];
            hurtWidth = hurtboxes[2];
            hurtHeight = hurtboxes[3];
            hurtX = mirrored ? originX - (fx + hurtWidth) : originX + fx;
        } else
        {
            // No box of this kind in the frame, so the rectangle is zeroed.
            hurtY = hurtWidth = hurtHeight = hurtX = 0;
        }

        if(hitboxCount > 0)
        {
            int fx = hitboxes[0];
            hitY = originY + hitboxes[1];
            hitWidth = hitboxes[2];
            hitHeight = hitboxes[3];
            hitX = mirrored ? originX - (fx + hitWidth) : originX + fx;
        } else
        {
            hitY = hitWidth = hitHeight = hitX = 0;
        }

        if(pushboxCount > 0)
        {
            int fx = pushboxes[0];
            pushY = originY + pushboxes[1];
            pushWidth = pushboxes[2];
            pushHeight = pushboxes[3];
            pushX = mirrored ? originX - (fx + pushWidth) : originX + fx;
        } else
        {
            pushY = pushWidth = pushHeight = pushX = 0;
        }
    }

    public void loadBox(int p_type, int p_index)
    {
        if(p_index < 0)
        {
            return;
        }

        // reloadFrame first resets all three cached rectangles to box 0, so only the chosen kind
        // moves to p_index; an index past the count or a type other than 0 to 2 leaves box 0 in
        // place.
        reloadFrame();

        switch(p_type)
        {

            case 0:
                if(hurtboxCount > 0 && p_index < hurtboxCount)
                {
                    // p_index << 2 is p_index * 4, the start of that box's four values; index 2
                    // starts at element 8.
                    int fx = hurtboxes[p_index << 2];
                    hurtY = originY + hurtboxes[(p_index << 2) + 1];
                    hurtWidth = hurtboxes[(p_index << 2) + 2];
                    hurtHeight = hurtboxes[(p_index << 2) + 3];
                    hurtX = mirrored ? originX - (fx + hurtWidth) : originX + fx;
                }
                break;

            case 1:
                if(hitboxCount > 0 && p_index < hitboxCount)
                {
                    int fx = hitboxes[p_index << 2];
                    hitY = originY + hitboxes[(p_index << 2) + 1];
                    hitWidth = hitboxes[(p_index << 2) + 2];
                    hitHeight = hitboxes[(p_index << 2) + 3];
                    hitX = mirrored ? originX - (fx + hitWidth) : originX + fx;
                }
                break;

            case 2:
                if(pushboxCount > 0 && p_index < pushboxCount)
                {
                    int fx = pushboxes[p_index << 2];
                    pushY = originY + pushboxes[(p_index << 2) + 1];
                    pushWidth = pushboxes[(p_index << 2) + 2];
                    pushHeight = pushboxes[(p_index << 2) + 3];
                    pushX = mirrored ? originX - (fx + pushWidth) : originX + fx;
                }
                break;
        }
    }

    public void resetTimer()
    {
        // With both at 1, the next advanceFrame moves to the next frame at once.
        frameDuration = 1;
        frameTicks = 1;
    }

    public void drawAtOrigin()
    {
        // Any exception from draw is dropped without output.
        try
        {
            draw(originX, originY);
        }
        catch(Exception e)
        {
        }
    }

    public void draw(int p_x, int p_y)
    {
        // With no frame loaded, nothing is drawn and the frame does not advance.
        if(frameId < 0)
        {
            return;
        }

        try
        {
            if(drawing)
            {
                sequence.drawFrame(p_x, p_y, frameId, mirrored);
            }

            // Each draw call is one animation tick, so frame timing follows how often draw runs.
            if(!stopped)
            {
                advanceFrame();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws every box of the current frame relative to p_x, p_y rather than the origin, hurt boxes
     * in green (65280 is 0x00FF00) and hit and push boxes in red; GameCanvas.currentGraphics must
     * be set.
     */
    public void drawBoxes(int p_x, int p_y)
    {
        for(int i = 0; i < hurtboxCount; i++)
        {
            int x = hurtboxes[i << 2];
            int y = p_y + hurtboxes[(i << 2) + 1];
            int width = hurtboxes[(i << 2) + 2];
            int height = hurtboxes[(i << 2) + 3];
            x = mirrored ? p_x - (x + width) : p_x + x;
            GameCanvas.currentGraphics.setColor(65280);
            GameCanvas.currentGraphics.drawRect(x, y, width, height);
        }

        for(int i = 0; i < hitboxCount; i++)
        {
            int x = hitboxes[i << 2];
            int y = p_y + hitboxes[(i << 2) + 1];
            int width = hitboxes[(i << 2) + 2];
            int height = hitboxes[(i << 2) + 3];
            x = mirrored ? p_x - (x + width) : p_x + x;
            GameCanvas.currentGraphics.setColor(0xff0000);
            GameCanvas.currentGraphics.drawRect(x, y, width, height);
        }

        for(int i = 0; i < pushboxCount; i++)
        {
            int x = pushboxes[i << 2];
            int y = p_y + pushboxes[(i << 2) + 1];
            int width = pushboxes[(i << 2) + 2];
            int height = pushboxes[(i << 2) + 3];
            x = mirrored ? p_x - (x + width) : p_x + x;
            GameCanvas.currentGraphics.setColor(0xff0000);
            GameCanvas.currentGraphics.drawRect(x, y, width, height);
        }

    }

    public int advanceFrame()
    {
        // Reached after a negative animation id: the state is kept empty and the end is signalled,
        // returning -1.
        if(frameNumber < 0 || frameId < 0)
        {
            frameCount = 0;
            frameNumber = -1;
            frameId = -1;
            animationEnded = true;
            return frameId;
        }

        // With duration 3 and ticks starting at 1, the first two calls raise ticks to 2 and 3 and
        // the third moves to the next frame, so each frame lasts three calls.
        if(frameTicks >= frameDuration)
        {
            frameNumber++;
            frameTicks = 1;
        } else
        {
            frameTicks++;
        }
        // Stepping past the last frame holds the last frame and flags the end; wrapping to frame 0
        // is left to rewind.
        if(frameNumber >= frameCount)
        {
            frameNumber--;
            animationEnded = true;
        }
        // Frame data is fetched again and boxes reloaded on every tick, even when the frame number
        // did not change, so origin and mirror changes reach the cached rectangles.
        frameId = sequence.getFrameId(animationId, frameNumber);
        frameDuration = (byte)sequence.getFrameDuration(animationId, frameNumber);
        loadFrame(frameId);

        return frameId;
    }

    public int setFrameIndex(int p_frameIndex)
    {
        // A negative index picks a random frame through GameGraphics.randomBelow(frameCount).
        if(p_frameIndex < 0)
        {
            p_frameIndex = GameGraphics.randomBelow(frameCount);
        }

        frameNumber = p_frameIndex;

        // An index past the end is clamped to the last frame and marks the animation ended; with 5
        // frames, index 9 becomes 4.
        if(frameNumber >= frameCount)
        {
            frameNumber = frameCount - 1;
            animationEnded = true;
        }

        frameId = sequence.getFrameId(animationId, frameNumber);
        frameDuration = (byte)sequence.getFrameDuration(animationId, frameNumber);
        loadFrame(frameId);

        return frameId;
    }

    public void rewindIfLooping()
    {
        // Does nothing unless the end flag is set, looping is on and the animator is not stopped.
        if(animationEnded && looping && !stopped)
        {
            rewind();
        }
    }

    /**
     * Resets only the frame number, its id and the end flag; frameDuration and the boxes keep the
     * last frame's values until the next advanceFrame reloads them.
     */
    public void rewind()
    {
        frameNumber = 0;
        frameId = sequence.getFrameId(animationId, frameNumber);
        animationEnded = false;
    }

    // Types: 0 own hurt vs other hurt, 1 own hit vs other hurt, 2 own hurt vs other hit,
    // 3 own origin in other hurt, 4 other origin in own hurt, 5 other origin in own hit,
    // 6 own origin in other hit.
    public boolean checkCollision(SpriteAnimator p_other, int p_type)
    {
        // Only this animator's flag is checked; p_other is tested even when its own
        // collisionEnabled is false.
        if(!collisionEnabled)
        {
            return false;
        }

        switch(p_type)
        {

            case 0:
                // Every own box is tested against every box of the other, returning on the first
                // overlap; the loops overwrite the cached rectangle fields of both animators, so
                // afterwards they hold the last pair tested rather than box 0.
                for(int i = 0; i < hurtboxCount; i++)
                {
                    int tmp = hurtboxes[i << 2];
                    hurtY = originY + hurtboxes[(i << 2) + 1];
                    hurtWidth = hurtboxes[(i << 2) + 2];
                    hurtHeight = hurtboxes[(i << 2) + 3];
                    hurtX = mirrored ? originX - (tmp + hurtWidth) : originX + tmp;

                    for(int j = 0; j < p_other.hurtboxCount; j++)
                    {
                        tmp = p_other.hurtboxes[j << 2];
                        p_other.hurtY = p_other.originY + p_other.hurtboxes[(j << 2) + 1];
                        p_other.hurtWidth = p_other.hurtboxes[(j << 2) + 2];
                        p_other.hurtHeight = p_other.hurtboxes[(j << 2) + 3];
                        p_other.hurtX = p_other.mirrored ? p_other.originX - (tmp + p_other.hurtWidth) : p_other.originX + tmp;

                        if(GameGraphics.rectsOverlap(hurtX, hurtY, hurtWidth, hurtHeight, p_other.hurtX, p_other.hurtY, p_other.hurtWidth, p_other.hurtHeight))
                        {
                            return true;
                        }
                    }
                }
                break;

            case 1:
                for(int i = 0; i < hitboxCount; i++)
                {
                    int tmp = hitboxes[i << 2];
                    hitY = originY + hitboxes[(i << 2) + 1];
                    hitWidth = hitboxes[(i << 2) + 2];
                    hitHeight = hitboxes[(i << 2) + 3];
                    hitX = mirrored ? originX - (tmp + hitWidth) : originX + tmp;

                    for(int j = 0; j < p_other.hurtboxCount; j++)
                    {
                        tmp = p_other.hurtboxes[j << 2];
                        p_other.hurtY = p_other.originY + p_other.hurtboxes[(j << 2) + 1];
                        p_other.hurtWidth = p_other.hurtboxes[(j << 2) + 2];
                        p_other.hurtHeight = p_other.hurtboxes[(j << 2) + 3];
                        p_other.hurtX = p_other.mirrored ? p_other.originX - (tmp + p_other.hurtWidth) : p_other.originX + tmp;

                        if(GameGraphics.rectsOverlap(hitX, hitY, hitWidth, hitHeight, p_other.hurtX, p_other.hurtY, p_other.hurtWidth, p_other.hurtHeight))
                        {
                            return true;
                        }
                    }
                }

                break;

            case 2:
                for(int i = 0; i < hurtboxCount; i++)
                {
                    int tmp = hurtboxes[i << 2];
                    hurtY = originY + hurtboxes[(i << 2) + 1];
                    hurtWidth = hurtboxes[(i << 2) + 2];
                    hurtHeight = hurtboxes[(i << 2) + 3];
                    hurtX = mirrored ? originX - (tmp + hurtWidth) : originX + tmp;

                    for(int j = 0; j < p_other.hitboxCount; j++)
                    {
                        tmp = p_other.hitboxes[j << 2];
                        p_other.hitY = p_other.originY + p_other.hitboxes[(j << 2) + 1];
                        p_other.hitWidth = p_other.hitboxes[(j << 2) + 2];
                        p_other.hitHeight = p_other.hitboxes[(j << 2) + 3];
                        p_other.hitX = p_other.mirrored ? p_other.originX - (tmp + p_other.hitWidth) : p_other.originX + tmp;

                        if(GameGraphics.rectsOverlap(hurtX, hurtY, hurtWidth, hurtHeight, p_other.hitX, p_other.hitY, p_other.hitWidth, p_other.hitHeight))
                        {
                            return true;
                        }
                    }
                }

                break;

            case 3:
                for(int i = 0; i < p_other.hurtboxCount; i++)
                {
                    int tmp = p_other.hurtboxes[i << 2];
                    p_other.hurtY = p_other.originY + p_other.hurtboxes[(i << 2) + 1];
                    p_other.hurtWidth = p_other.hurtboxes[(i << 2) + 2];
                    p_other.hurtHeight = p_other.hurtboxes[(i << 2) + 3];
                    p_other.hurtX = p_other.mirrored ? p_other.originX - (tmp + p_other.hurtWidth) : p_other.originX + tmp;

                    // A point test, not a rectangle overlap: this animator's origin against each
                    // of the other's hurt boxes.
                    if(GameGraphics.pointInRect(originX, originY, p_other.hurtX, p_other.hurtY, p_other.hurtWidth, p_other.hurtHeight))
                    {
                        return true;
                    }
                }

                break;

            case 4:
                for(int i = 0; i < hurtboxCount; i++)
                {
                    int tmp = hurtboxes[i << 2];
                    hurtY = originY + hurtboxes[(i << 2) + 1];
                    hurtWidth = hurtboxes[(i << 2) + 2];
                    hurtHeight = hurtboxes[(i << 2) + 3];
                    hurtX = mirrored ? originX - (tmp + hurtWidth) : originX + tmp;
                    // Here the point is the other animator's origin and the rectangles are this
                    // animator's own hurt boxes.
                    if(GameGraphics.pointInRect(p_other.originX, p_other.originY, hurtX, hurtY, hurtWidth, hurtHeight))
                    {
                        return true;
                    }
                }

                break;

            case 5:
                for(int i = 0; i < hitboxCount; i++)
                {
                    int tmp = hitboxes[i << 2];
                    hitY = originY + hitboxes[(i << 2) + 1];
                    hitWidth = hitboxes[(i << 2) + 2];
                    hitHeight = hitboxes[(i << 2) + 3];
                    hitX = mirrored ? originX - (tmp + hitWidth) : originX + tmp;
                    if(GameGraphics.pointInRect(p_other.originX, p_other.originY, hitX, hitY, hitWidth, hitHeight))
                    {
                        return true;
                    }
                }
                break;

            case 6:
                for(int i = 0; i < p_other.hitboxCount; i++)
                {
                    int tmp = p_other.hitboxes[i << 2];
                    p_other.hitY = p_other.originY + p_other.hitboxes[(i << 2) + 1];
                    p_other.hitWidth = p_other.hitboxes[(i << 2) + 2];
                    p_other.hitHeight = p_other.hitboxes[(i << 2) + 3];
                    p_other.hitX = p_other.mirrored ? p_other.originX - (tmp + p_other.hitWidth) : p_other.originX + tmp;
                    if(GameGraphics.pointInRect(originX, originY, p_other.hitX, p_other.hitY, p_other.hitWidth, p_other.hitHeight))
                    {
                        return true;
                    }
                }
                break;
        }

        // Reached when no pair overlaps, when either side has no boxes of the needed kind, or when
        // p_type is not 0 to 6.
        return false;
    }
}
