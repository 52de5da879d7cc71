/*
 * Checks the script runner's waiting states. After a new game the opening block sits in state 3
 * with no dialog, then in state 2 while its dialog shows and the hero cannot move. A block started
 * by stepping on a trigger sets its event and flag, gives its items only once its dialogs close
 * and does not run again.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ScriptEngineTest {
    static final int FIRE = -5, LEFT = -3;

    @Test
    public void theOpeningBlockWaitsItsTimeThenItsDialog() throws Exception {
        GameCanvas screen = Phone.screen();
        assertTrue(Phone.waitState(GameCanvas.STAGE_TITLE, 200));
        // -7 is the right soft key, which leaves the title; of the two FIREs, the first skips the
        // fade-in as in SaveTest.
        Phone.press(-7);
        assertTrue(Phone.waitState(GameCanvas.STAGE_MAIN_MENU, 200));
        Phone.press(FIRE);
        Phone.press(FIRE);
        assertTrue(Phone.waitState(GameCanvas.STAGE_IN_GAME, 100));
        Phone.press(-7); // skips the intro
        boolean waited = false;
        for (int i = 0; i < 300 && GameGraphics.dialogMode != 1; i++) {
            if (ScriptRunner.state == 3) {
                waited = true;
                assertEquals("no dialog during the wait", 0, GameGraphics.dialogMode);
            }
            Phone.frames(1);
        }
        assertTrue("block 1 waited its frames", waited);
        assertEquals("then it waits for the dialog", 2, ScriptRunner.state);
        int x = GameCanvas.hero.originX;
        Phone.hold(LEFT, 6);
        assertEquals("the hero takes no step while the script runs", x, GameCanvas.hero.originX);
        Phone.press(FIRE);
        Phone.frames(4);
        assertEquals("the next line of the block", 1, GameGraphics.dialogMode);
        assertEquals(2, ScriptRunner.state);
    }

    @Test
    public void aBlockStartedByAnEventShowsItsDialogsAndGivesItsItemsOnce() throws Exception {
        GameCanvas screen = WorldMapTest.villageAt(20, 18);
        Phone.hold(-1, 12); // onto the step trigger before the elder
        assertEquals(17, GameCanvas.hero.tileY);
        assertTrue("the trigger set event 0", screen.events[0]);
        assertTrue("whose block sets its flag", screen.flags[3]);
        assertEquals(1, GameGraphics.dialogMode);
        // While the dialogs are open the letter is not yet given; it arrives together with the
        // fire spell once NewGameTest.closeDialogs runs.
        assertEquals(0, screen.itemCounts[45]);
        NewGameTest.closeDialogs();
        assertEquals("the letter", 1, screen.itemCounts[45]);
        assertEquals("the fire spell", 1, screen.itemCounts[27]);
        screen.startScriptBlock(3);
        assertEquals("a block whose flag is set runs no more", 0, ScriptRunner.state);
        ScriptRunner.resume();
        assertEquals("resume with no block waiting changes nothing", 0, ScriptRunner.state);
    }
}
