/*
 * Goes from the title's sound prompt to the main menu and picks its last entry by wrapping up from
 * the first. It then waits up to 100 frames for GMIDlet.instance to be cleared, and checks the end
 * state and the quit flag.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ExitTest {
    @Test
    public void exitEntryEndsTheProgram() throws Exception {
        GameCanvas screen = Phone.screen();
        assertTrue(Phone.waitState(GameCanvas.STAGE_TITLE, 200));
        Phone.press(-7); // sound off
        assertTrue(Phone.waitState(GameCanvas.STAGE_MAIN_MENU, 200));
        Phone.press(-5);
        Phone.press(-1); // up wraps to the last entry, Exit
        Phone.press(-5);
        for (int i = 0; i < 100 && GMIDlet.instance != null; i++) {
            Phone.frames(1);
        }
        assertEquals(GameCanvas.STAGE_END, screen.state);
        assertTrue(GameGraphics.quitRequested);
        assertNull("the MIDlet was destroyed", GMIDlet.instance);
    }
}
