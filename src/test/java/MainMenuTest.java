/*
 * Walks the title and main menu. The left soft key answers the sound prompt yes, and the cursor is
 * checked to wrap both ways. Continue without a save leaves the menu open with the cursor back at
 * 0. The sound screen lowers the volume and switches sound off, and help pages turn with up and
 * down.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class MainMenuTest {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4;

    @Test
    public void titleMenuSoundHelpAndContinue() throws Exception {
        GameCanvas screen = Phone.screen();
        assertTrue(Phone.waitState(GameCanvas.STAGE_TITLE, 200));
        Phone.press(LEFT_SOFT);
        assertTrue("sound prompt answered yes", GameGraphics.soundEnabled);
        assertTrue(Phone.waitState(GameCanvas.STAGE_MAIN_MENU, 200));
        Phone.press(FIRE); // skips the fade-in
        GameScreen scene = screen.scene;
        Phone.press(UP);
        // Up from entry 0 lands on 4, then the two downs go 4 to 0 and 0 to 1.
        assertEquals("the cursor wraps from the first entry to the last", 4, scene.cursor);
        Phone.press(DOWN);
        Phone.press(DOWN);
        assertEquals(1, scene.cursor);
        Phone.press(FIRE);
        assertEquals("Continue without a save stays in the menu", GameCanvas.STAGE_MAIN_MENU, screen.state);
        assertEquals(0, scene.cursor);

        // From entry 0, two downs reach entry 2, which opens state 6.
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.press(FIRE);
        assertEquals("sound settings", 6, screen.state);
        // Down lowers the volume by one, and right switches sound off.
        int volume = screen.volume;
        Phone.press(DOWN);
        assertEquals(volume - 1, screen.volume);
        Phone.press(RIGHT);
        assertFalse(GameGraphics.soundEnabled);
        Phone.press(RIGHT_SOFT);
        assertEquals(GameCanvas.STAGE_MAIN_MENU, screen.state);

        Phone.press(DOWN);
        Phone.press(FIRE);
        assertEquals("help", GameCanvas.STAGE_HELP, screen.state);
        assertEquals(GameGraphics.helpTextBuffer.toString(), GameGraphics.firstTextBuffer.toString());
        // slotState[0][7] is read as the help page index, which down raises by one and up lowers
        // again.
        int page = GameGraphics.slotState[0][7];
        Phone.press(DOWN);
        assertEquals("down turns a page", page + 1, GameGraphics.slotState[0][7]);
        Phone.press(UP);
        assertEquals("up turns it back", page, GameGraphics.slotState[0][7]);
        Phone.press(RIGHT_SOFT);
        assertEquals(GameCanvas.STAGE_MAIN_MENU, screen.state);
    }
}
