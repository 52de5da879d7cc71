/*
 * Exercises map 3 through the phone harness: map3At enters it by starting script block 106, waits
 * for map 3, closes dialogs and places the hero, and each test then presses keys or runs frames
 * and checks flags, events and object states. Waits are bounded polling loops, so an event that
 * never comes fails an assertion instead of hanging.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class BeamGateTest {
    /**
     * Key codes handed to Phone.press and Phone.hold.
     */
    static final int FIRE = -5, UP = -1, RIGHT = -4;

    /** Map 3 entered through the west gate's block, the hero on cell (x, y) facing up. */
    static GameCanvas map3At(int x, int y) throws Exception {
        GameCanvas screen = PropsTest.propsAt(20, 20, 0);
        screen.startScriptBlock(106);
        WorldMapTest.waitForMap(3);
        // A script dialog holds its block in the waiting state until closed, so this lets block
        // 106 finish.
        NewGameTest.closeDialogs();
        Phone.placeHero(x, y, 0);
        return screen;
    }

    @Test
    public void theBeamTurnedOntoTheGateOpensItHereAndTheLeverStartsItsBlock() throws Exception {
        GameCanvas screen = map3At(19, 5);
        Walker gate = TileMap.getObjectAt(19, 7, 1);
        assertEquals(36, gate.sequenceIndex);
        assertEquals(40, gate.subtype);
        // While closed, layer 6 of the side cell holds the gate's objectId; once the gate opens it
        // reads 0.
        assertEquals("the closed gate holds its side cells", gate.objectId, TileMap.getCell(18, 7, 6));
        PropsTest.pushOnce(UP, TileMap.getObjectAt(19, 3, 1));
        for (int i = 0; i < 100 && !screen.flags[49]; i++) {
            Phone.frames(1);
        }
        assertTrue("the opened gate started block 49", screen.flags[49]);
        assertEquals("and became a mirror", 41, gate.sequenceIndex);
        assertEquals("its side cells are free", 0, TileMap.getCell(18, 7, 6));
        NewGameTest.closeDialogs();

        // Facing up (direction 0) from (16, 13), FIRE acts on the lever at (16, 12).
        map3At(16, 13);
        Phone.press(FIRE);
        assertTrue("the lever started block 45", screen.flags[45]);
        assertEquals(2, TileMap.getObjectAt(16, 12, 1).objectState);
        Walker block = TileMap.getObjectAt(20, 19, 1);
        NewGameTest.closeDialogs();
        // Four frames give the started block time to set event 45 and move the far block to state
        // 9.
        Phone.frames(4);
        assertTrue("its event 45", screen.events[45]);
        assertEquals("cleared the block before the lower hall", 9, block.objectState);

        Phone.placeHero(20, 20, 3);
        Phone.hold(RIGHT, 4);
        WorldMapTest.waitForMap(3);
        for (int i = 0; i < 200 && GameGraphics.dialogMode != 1; i++) {
            Phone.frames(1);
        }
        NewGameTest.closeDialogs();
        assertTrue("the stairs led down and started boss 63's fight", screen.flags[70]);
        assertEquals(22, GameCanvas.hero.tileY);
        // Eight frames of UP leave tileY at 22, showing the door holds him.
        Phone.hold(UP, 8);
        assertEquals("the hall's door holds the hero while the boss lives", 22, GameCanvas.hero.tileY);
    }

    @Test
    public void theHidingPlaceCoversTheHeroWhileBoss63sShotHoldsHimTillTheBossFreesHim() throws Exception {
        GameCanvas screen = map3At(22, 22); // a corner of the lower hall, away from the boss
        screen.flags[70] = true; // its fight is on
        PlayerCharacter hero = GameCanvas.hero;
        // Sets directly the dead state the shot leaves, without firing it.
        hero.isDead = true; // as boss 63's shot leaves him (MovingUnit, ownerKind 63)
        for (int i = 0; i < 60 && !screen.flags[71]; i++) {
            Phone.frames(1);
        }
        assertTrue("the hiding place came to him and started block 71", screen.flags[71]);
        assertFalse("he is hidden", hero.drawing);
        NewGameTest.closeDialogs();
        for (int i = 0; i < 1200 && !hero.drawing; i++) {
            Phone.frames(1);
        }
        assertFalse("the boss came to him and its hit freed him", hero.isDead);
        assertTrue("free again, he shows", hero.drawing);
        assertTrue("and the boss's timer runs", GameCanvas.boss.timerOn);
    }
}
