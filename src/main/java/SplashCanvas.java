/*
 * Plays an animated splash sequence and then hands over to GameCanvas. A background thread
 * repaints about every 83 ms, and paint works as a state machine over phase: a first image held
 * for fadeDelay frames, then two images, then loading the logo, then an animated scene with a
 * shine sweep, sparkles and a filling progress bar, then one black frame, then teardown. The
 * constructor must call initScreenMetrics before placing stars or drawing, because everything
 * reads the shared GameGraphics.layout table that it fills. phase, phaseTimer and progress change
 * only inside paint and its helpers.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable
{
    /**
     * Number of paints each still screen of phases 0 and 1 stays up; 9 frames at 83 ms is roughly
     * 0.75 s.
     */
    private final int fadeDelay;
    private int phase;
    private Image[] sprites;
    private int logoWidth;
    private int logoHalfHeight;
    private int logoX;
    /**
     * Right-most offset the shine sweep may reach inside the logo, set to logoWidth - 4 in phase
     * 2.
     */
    private int shineLimit;
    private int[] starX;
    private int[] starY;
    private int shineX;
    private int phaseTimer;
    private boolean running;
    private int progress;
    /**
     * Distance of the progress bar's top edge above the screen bottom: 320 - 15 = 305.
     */
    private int barOffset;

    public SplashCanvas()
    {
        fadeDelay = 9;
        sprites = new Image[4];
        starX = new int[16];
        starY = new int[16];
        shineX = 0;
        phaseTimer = 0;
        running = true;
        progress = 0;
        barOffset = 15;
        initScreenMetrics();
        phaseTimer = fadeDelay;
        loadSprite(0);
        phase = 0;
        GameGraphics.random = new Random(System.currentTimeMillis());
        for(int i = 0; i < 12; i++)
        {
            starX[i] = (short)GameGraphics.randomBelow(GameGraphics.layout[4]);
            starY[i] = (short)GameGraphics.randomBelow(GameGraphics.layout[5] / 3);
        }

        // the last stars must land in the lower half of the screen
        for(int i = 12; i < 16; i++)
        {
            starX[i] = (short)GameGraphics.randomBelow(GameGraphics.layout[4]);
            starY[i] = (short)GameGraphics.randomBelow((GameGraphics.layout[5] * 2) / 3);
            // Decrementing i repeats this slot, so the draw is retried until y is at least
            // layout[11] (160 with the fixed 320-pixel height).
            if(starY[i] < GameGraphics.layout[11])
                i--;
        }

        Display.getDisplay(GMIDlet.instance).setCurrent(this);
        (new Thread(this)).start();
    }

    void loadSprite(int i)
    {
        try
        {
            // Loads "/res/sp<i>.png"; on failure the exception is swallowed and the slot keeps its
            // previous value.
            sprites[i] = Image.createImage(new StringBuffer().append("/res/sp").append(i).append(".png").toString());
        }
        catch(Exception e) { }
    }

    void releaseSprites()
    {
        // Dropping the references lets the images be garbage collected before the next ones load.
        for(int i = 0; i < 4; i++)
            if(sprites[i] != null)
                sprites[i] = null;

    }

    private void advanceProgress()
    {
        // progress counts 0 to 33 across 34 frames of phase 3; on the frame after it reaches 33 it
        // resets and the splash moves to the black frame of phase 4.
        if(progress > 32)
        {
            progress = 0;
            phase++;
            phaseTimer = 0;
            return;
        } else
        {
            progress++;
            return;
        }
    }

    private void drawScene(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
        // Fills two rows per step from mid-screen down, shading toward blue; blue saturates at i =
        // 51, and rows past the 320-pixel bottom fall outside the screen.
        for(int i = 0; i < GameGraphics.layout[11]; i++)
        {
            g.setColor(i, i, Math.min(255, i * 5));
            g.drawLine(0, i * 2 + GameGraphics.layout[11], GameGraphics.layout[4], i * 2 + GameGraphics.layout[11]);
            g.drawLine(0, i * 2 + GameGraphics.layout[11] + 1, GameGraphics.layout[4], i * 2 + GameGraphics.layout[11] + 1);
        }

        // The clip is one logo half high, so only the image's top half shows at the first draw.
        g.setClip(logoX, GameGraphics.layout[5] / 3, logoWidth, logoHalfHeight);
        g.drawImage(sprites[3], logoX, GameGraphics.layout[5] / 3, 0);
        for(int i = 0; i < 3; i++)
        {
            g.setColor(255 - i * 20, 255 - i * 20, 140 - i * 30);
            g.drawLine(shineX + i + logoX, GameGraphics.layout[5] / 3, shineX + i + logoX, GameGraphics.layout[5] / 3 + logoHalfHeight - 5);
            g.drawLine(shineX - i + logoX, GameGraphics.layout[5] / 3, shineX - i + logoX, GameGraphics.layout[5] / 3 + logoHalfHeight - 5);
        }

        // Shifting the image up by logoHalfHeight puts its lower half inside the same clip, drawn
        // over the shine lines.
        g.drawImage(sprites[3], logoX, GameGraphics.layout[5] / 3 - logoHalfHeight, 0);
        g.setClip(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
        // Moves the shine 7 pixels per frame until it stops at shineLimit.
        shineX = Math.min(shineX + 7, shineLimit);
        g.setColor(0xffffff);
        for(int i = 0; i < 16; i++)
            drawSparkle(g, starX[i], starY[i], 1);

        int star = GameGraphics.randomBelow(16);
        // One randomly chosen star per frame is drawn larger, which makes the field twinkle.
        drawSparkle(g, starX[star], starY[star], 2);
        g.setColor(0xe4dc04);
        // Bar frame is 101 pixels wide and centred: (240 - 101) / 2 = 69.
        g.drawRoundRect((GameGraphics.layout[4] - 101) / 2, GameGraphics.layout[5] - barOffset, 101, 6, 2, 2);
        for(int i = 0; i < progress; i++)
        {
            g.setColor(250 - i * 7, 150 + i * 3, i * 3);
            // Segments sit 3 pixels apart; at i = 32 the segment covers offsets 98 and 99, inside
            // the 101-pixel frame.
            g.fillRect((GameGraphics.layout[4] - 101) / 2 + 3 * i + 2, GameGraphics.layout[5] - barOffset + 2, 2, 3);
        }

        g.setClip(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
    }

    private void drawSparkle(Graphics g, int x, int y, int size)
    {
        if(size == 1)
            g.drawLine(x, y, x, y);
        else
        if(size == 2)
        {
            g.drawLine(x - size, y, x + size, y);
            g.drawLine(x, y - size, x, y + size);
            // With size 2 the outline spans x - 1 to x + 1, a 3 by 3 box around the plus.
            g.drawRect(x - 1, y - 1, size, size);
        }
    }

    protected void paint(Graphics g)
    {
        switch(phase)
        {
        case 0:
            g.setColor(0xffffff);
            g.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
            // Anchor 3 is HCENTER | VCENTER, centring the image on screen.
            g.drawImage(sprites[0], GameGraphics.layout[8], GameGraphics.layout[11], 3);
            phaseTimer = Math.max(0, phaseTimer - 1);
            if(phaseTimer == 0)
            {
                releaseSprites();
                loadSprite(1);
                loadSprite(2);
                phaseTimer = fadeDelay;
                phase = 1;
            }
            break;

        case 1:
            g.setColor(0xffffff);
            g.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
            // Anchor 17 is HCENTER | TOP; the two images stack above and below the middle.
            g.drawImage(sprites[1], GameGraphics.layout[8], GameGraphics.layout[11] - 60, 17);
            g.drawImage(sprites[2], GameGraphics.layout[8], GameGraphics.layout[11] + 10, 17);
            phaseTimer = Math.max(0, phaseTimer - 1);
            if(phaseTimer == 0)
            {
                releaseSprites();
                phase = 2;
            }
            break;

        case 2:
            // Nothing is drawn this frame; it only loads the logo and derives the values drawScene
            // uses.
            loadSprite(3);
            logoWidth = sprites[3].getWidth();
            logoHalfHeight = sprites[3].getHeight() / 2;
            logoX = (GameGraphics.layout[4] - logoWidth) / 2;
            shineLimit = logoWidth - 4;
            phaseTimer = fadeDelay;
            phase++;
            progress = 0;
            break;

        case 3:
            drawScene(g);
            advanceProgress();
            break;

        case 4:
            g.setColor(0);
            g.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
            phase++;
            break;

        case 5:
            // The phase is advanced first so that a repaint arriving before the thread stops falls
            // to default and does not create a second GameCanvas.
            phase++;
            releaseSprites();
            sprites = null;
            starX = null;
            starY = null;
            running = false;
            new GameCanvas();
            break;

        default:
            break;
        }
    }

    public void run()
    {
        while(running)
        {
            // serviceRepaints in refresh blocks until paint returns, so each phase step completes
            // before the frame wait starts.
            Thread.yield();
            long t0 = System.currentTimeMillis();
            refresh();
            long dt;
            // wait out the rest of the 83 ms frame
            do
            {
                Thread.yield();
            } while((dt = System.currentTimeMillis() - t0) < 83L && dt >= 0L);
        }
    }

    public void refresh()
    {
        repaint();
        serviceRepaints();
    }

    protected void initScreenMetrics()
    {
        // Monospace face, plain style, small size.
        GameGraphics.font = Font.getFont(32, 0, 8);
        GameGraphics.random = new Random(System.currentTimeMillis());
        for(int i = 0; i < 14; i++)
            GameGraphics.layout[i] = 0;

        // Screen size is fixed at 240 by 320 instead of being read from the canvas; the entries
        // below are halves and thirds of these two values.
        GameGraphics.layout[4] = 240;
        GameGraphics.layout[5] = 320;
        GameGraphics.layout[6] = GameGraphics.font.charWidth(GameGraphics.hintChars[0]);
        GameGraphics.layout[7] = GameGraphics.font.getHeight();
        GameGraphics.layout[8] = GameGraphics.layout[4] / 2;
        GameGraphics.layout[9] = GameGraphics.layout[4] / 3;
        GameGraphics.layout[10] = (GameGraphics.layout[4] * 2) / 3;
        GameGraphics.layout[11] = GameGraphics.layout[5] / 2;
        GameGraphics.layout[12] = GameGraphics.layout[5] / 3;
        GameGraphics.layout[13] = (GameGraphics.layout[5] * 2) / 3;
    }
}
