/*
 * Checks three screen helpers once the title is up: the fixed-point sine and cosine, the mapping
 * from key codes to the bit mask in GameGraphics.layout[0], and the state stack together with text
 * paging in a slot.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ScreenRulesTest {
    @Test
    public void sineAndCosineFollowTheQuadrants() throws Exception {
        assertTrue(Phone.waitState(GameCanvas.STAGE_TITLE, 200));
        int half = GameGraphics.sin(30);
        // Results are 16.16 fixed point, with 65536 as 1.0, so sin 30° must come within 1 of 32768
        // (0.5); angles are degrees and wrap at 360, as 390 gives the same as 30.
        assertEquals(32768, half, 1);
        assertEquals(65536, GameGraphics.sin(90));
        assertEquals(half, GameGraphics.sin(150));
        assertEquals(-half, GameGraphics.sin(210));
        assertEquals(-half, GameGraphics.sin(-30));
        assertEquals(half, GameGraphics.sin(390));
        assertEquals(65536, GameGraphics.cos(0));
        assertEquals(-half, GameGraphics.cos(120));
        assertEquals(half, GameGraphics.cos(-60));
    }

    @Test
    public void keysMapToMasksOneAtATime() throws Exception {
        GameCanvas screen = Phone.screen();
        assertTrue(Phone.waitState(GameCanvas.STAGE_TITLE, 200));
        // Pairs of key code and expected mask; FIRE's 262176 is 262144 + 32, the bit of '5' plus
        // one more.
        int[][] keys = {{-5, 262176}, {'5', 32}, {-1, 4096}, {'2', 4}, {-8, 524288}, {'#', 2048}, {'*', 1024}, {'9', 512}};
        for (int i = 0; i < keys.length; i++) {
            screen.keyReleased(keys[i][0]);
            screen.keyPressed(keys[i][0]);
            assertEquals("key " + keys[i][0], keys[i][1], GameGraphics.layout[0]);
            screen.keyPressed('0');
            assertEquals("a second key while one is held is ignored", keys[i][1], GameGraphics.layout[0]);
        }
        // Releasing '0', which was never accepted, still clears the held '9' and leaves the mask
        // at 0.
        screen.keyReleased('0');
        assertEquals(0, GameGraphics.layout[0]);
    }

    @Test
    public void stateStackAndTextPages() throws Exception {
        GameCanvas screen = Phone.screen();
        assertTrue(Phone.waitState(GameCanvas.STAGE_TITLE, 200));
        screen.clearStack();
        assertEquals("an empty stack leaves the state", GameCanvas.STAGE_TITLE, screen.popState());
        screen.pushState(6);
        screen.pushState(6);
        screen.pushState(8);
        assertEquals(8, screen.popStackValue());
        assertEquals("the same state is pushed once", 6, screen.popStackValue());
        assertTrue(screen.stackEmpty());

        GameGraphics.initSlot(0, GameGraphics.helpTextBuffer.toString(), 15, 15, 210, 290);
        int pages = GameGraphics.slotPageLengths[0].length;
        assertTrue("the help text has several pages", pages > 1);
        // Each page takes two calls: the first completes it without moving slotState[0][7], the
        // second advances it. With 3 pages the index reads 0, 1, 1, 2; one more call finishes the
        // last page and the next returns false.
        for (int page = 1; page < pages; page++) {
            assertTrue(GameGraphics.nextPage(0));
            assertEquals("the first call only finishes the page", page - 1, GameGraphics.slotState[0][7]);
            assertTrue(GameGraphics.nextPage(0));
            assertEquals(page, GameGraphics.slotState[0][7]);
        }
        assertTrue(GameGraphics.nextPage(0));
        assertFalse("no page after the last", GameGraphics.nextPage(0));
        GameGraphics.resetSlot(0);
    }
}
