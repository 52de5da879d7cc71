/*
 * Drives a save-and-continue round by keys alone. The first test saves from the in-game menu on
 * the forest map, changes the live values, returns to the main menu and picks Continue. It then
 * checks the saved values, the hero's drawing and a village object's direction, and that a later
 * new game clears the last game's switches. The second test checks which keys end a pause and how
 * the menu's entries shift with the chapter.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class SaveTest {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * Runs single frames while GameGraphics.particlesActive is set, for at most 100 frames, and
     * does not fail if the effect is still running after that.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 100 && GameGraphics.particlesActive; i++) {
            Phone.frames(1);
        }
    }

    @Test
    public void saveGoBackToTheMainMenuAndContinue() throws Exception {
        GameCanvas screen = WorldMapTest.villageAt(38, 20);
        Walker elder = TileMap.getObjectAt(20, 16, 1);
        assertEquals("the elder faces down", 2, elder.direction);
        // Turning the elder from 2 to 1 before leaving gives the later check in the village a
        // value that only kept object state can show.
        elder.direction = 1;
        // Three steps right from (38, 20) pass the east gate into map 1, as WorldMapTest checks.
        Phone.hold(RIGHT, 3);
        WorldMapTest.waitForMap(1);
        settle();
        PlayerCharacter hero = GameCanvas.hero;
        Phone.hold(RIGHT, 4);
        // The cell reached after four more steps is the position Continue must restore.
        int x = hero.tileX, y = hero.tileY;
        GameCanvas.gold = 1234;
        GameCanvas.itemCounts[35] = 3;
        hero.health = 123;
        PlayerCharacter.skills[1] = 6;
        screen.events[3] = true;
        screen.flags[70] = true;

        Phone.press(LEFT_SOFT);
        assertTrue("the in-game menu", Phone.waitState(GameCanvas.STAGE_GAME_MENU, 20));
        // Two DOWNs reach entry 2, which the second test shows is save while the chapter is 1.
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.press(FIRE);
        assertTrue("保存完成 shows on the pause screen", screen.paused && screen.savedNotice);
        Phone.press(RIGHT_SOFT);
        assertFalse(screen.paused);

        // Gold, health and drawing change after the save, so the values asserted after Continue
        // can only come from the save.
        GameCanvas.gold = 0;
        hero.health = 10;
        hero.setDrawing(0); // as the hiding place leaves him
        Phone.press(LEFT_SOFT);
        assertTrue(Phone.waitState(GameCanvas.STAGE_GAME_MENU, 20));
        Phone.press(UP);
        Phone.press(FIRE);
        assertTrue("back to the main menu", Phone.waitState(GameCanvas.STAGE_MAIN_MENU, 100));
        settle();
        Phone.press(FIRE); // skips the fade-in
        Phone.press(DOWN);
        Phone.press(FIRE); // Continue
        assertTrue(Phone.waitState(GameCanvas.STAGE_IN_GAME, 100));
        settle();
        assertEquals(1, TileMap.loadedMap);
        assertEquals(x, hero.tileX);
        assertEquals(y, hero.tileY);
        assertEquals(1234, GameCanvas.gold);
        assertEquals(123, hero.health);
        assertEquals(3, GameCanvas.itemCounts[35]);
        assertEquals(6, PlayerCharacter.skills[1]);
        assertTrue(screen.events[3]);
        assertTrue(screen.flags[70]);
        assertEquals(1, GameCanvas.chapter);
        assertTrue("he is drawn again", hero.drawing);
        // Sixteen steps left lead back through the gate to map 0, where the elder must still face
        // direction 1.
        Phone.hold(LEFT, 16);
        WorldMapTest.waitForMap(0);
        assertEquals("the village's objects come back as they were left", 1, TileMap.getObjectAt(20, 16, 1).direction);

        // Switches set just before a new game, which must start with all three cleared.
        hero.canDefend = hero.canCast = hero.isRiding = true;
        Phone.press(LEFT_SOFT);
        assertTrue(Phone.waitState(GameCanvas.STAGE_GAME_MENU, 20));
        Phone.press(UP);
        Phone.press(FIRE);
        assertTrue(Phone.waitState(GameCanvas.STAGE_MAIN_MENU, 100));
        settle();
        NewGameTest.newGameFromMenu();
        assertEquals("a new game starts with the first sum again", 5000, GameCanvas.gold);
        assertFalse("and none of the last game's switches", hero.canDefend || hero.canCast || hero.isRiding);
    }

    @Test
    public void onlyTheRightSoftKeyEndsAPauseAndTheMenuOffersSaveFromChapterOne() throws Exception {
        GameCanvas screen = WorldMapTest.villageAt(20, 20);
        Phone.press(RIGHT_SOFT);
        assertTrue("right soft key pauses", screen.paused);
        Phone.press(FIRE);
        Phone.press(LEFT_SOFT);
        Phone.press(CLEAR);
        assertTrue(screen.paused);
        Phone.press(RIGHT_SOFT);
        assertFalse(screen.paused);
        screen.hideNotify();
        assertTrue("hiding the canvas pauses", screen.paused);
        screen.showNotify();
        Phone.press(FIRE);
        assertTrue(screen.paused);
        Phone.press(RIGHT_SOFT);
        assertFalse(screen.paused);
        assertEquals(GameCanvas.STAGE_IN_GAME, screen.state);

        Phone.press(LEFT_SOFT);
        assertEquals(GameCanvas.STAGE_GAME_MENU, screen.state);
        Phone.press(DOWN);
        Phone.press(DOWN);
        assertEquals("save is offered in chapter 1", 2, screen.scene.optionIndex);
        Phone.press(RIGHT_SOFT);
        assertEquals("right soft key closes the menu", GameCanvas.STAGE_IN_GAME, screen.state);
        assertFalse(screen.paused);

        // Chapter 0 drops the save entry, so the same two DOWNs land on 3; the chapter is set back
        // to 1 afterward for the steps below.
        GameCanvas.chapter = 0;
        Phone.press(LEFT_SOFT);
        Phone.press(DOWN);
        Phone.press(DOWN);
        assertEquals("before chapter 1 save is skipped", 3, screen.scene.optionIndex);
        Phone.press(CLEAR);
        assertEquals(GameCanvas.STAGE_IN_GAME, screen.state);
        GameCanvas.chapter = 1;

        Phone.press(LEFT_SOFT);
        Phone.press(DOWN);
        Phone.press(FIRE);
        settle();
        assertEquals("entry 1 opens the equipment", 11, screen.currentScene);
        assertEquals(GameCanvas.STAGE_IN_GAME, screen.state);
        Phone.press(RIGHT_SOFT);
        assertEquals(0, screen.currentScene);
    }
}
