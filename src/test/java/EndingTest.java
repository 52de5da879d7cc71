/*
 * Plays the game's end from the village. enterWalkingDown pauses the game, enters a map on a given
 * cell and holds down until a dialog opens. The test uses it to reach the hall's script block and
 * follow the cutscene. It then checks that a boss push cannot move the hero out of the hall,
 * starts the boss's second phase and fires its beam by hand. Last, it kills the boss and follows
 * the ending scroll to the main menu. Each step relies on the flags, events and objects left by
 * the one before.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class EndingTest {
    static final int FIRE = -5, DOWN = -2;

    /** Enters the map on cell (x, y) and walks down until a dialog opens. */
    static void enterWalkingDown(int map, int x, int y) throws Exception {
        GameCanvas screen = Phone.screen();
        // The game is held paused for two frames so no frame runs while level.enter swaps the map.
        screen.paused = true;
        Phone.frames(2);
        screen.level.enter(map, x, y, 2, false);
        screen.paused = false;
        screen.keyPressed(DOWN);
        // The walk lasts up to 80 frames, and dialogMode 1 ends it at the first dialog met.
        for (int i = 0; i < 80 && GameGraphics.dialogMode != 1; i++) {
            Phone.frames(1);
        }
        screen.keyReleased(DOWN);
    }

    @Test
    public void theCutsceneTheLastBossAndTheEndingLeadToTheMainMenu() throws Exception {
        GameCanvas screen = WorldMapTest.villageAt(20, 20);
        enterWalkingDown(6, 11, 3);
        assertTrue("the line in front of the hall starts block 136", screen.flags[136]);
        // Fire is pressed while the dialog stays open, up to 10 times, to get through its lines.
        for (int i = 0; i < 10 && GameGraphics.dialogMode == 1; i++) {
            Phone.press(FIRE);
        }
        // The next dialog is awaited, for up to 150 frames, so the cutscene has moved its creature
        // before the checks.
        for (int i = 0; i < 150 && GameGraphics.dialogMode != 1; i++) {
            Phone.frames(1);
        }
        assertEquals("the cutscene plays", 7, screen.currentScene);
        assertEquals(71, screen.level.objects[3].sequenceIndex);
        assertEquals("its creature walked to its mark first", 200, screen.level.objects[3].originY);
        NewGameTest.closeDialogs();
        assertTrue(screen.flags[76]);
        assertEquals(0, screen.currentScene);
        assertEquals(6, TileMap.loadedMap);

        assertNotNull("the village left behind keeps its saved objects", screen.level.savedHeaders[0]);

        Actor boss = BossFightTest.boss(64);
        assertSame(boss, GameCanvas.boss);
        screen.paused = true;
        Phone.frames(2);
        // The hero goes on cell (11, 1) and the boss two rows below on (11, 3), followed by three
        // boss moves. The hero's row, originY >> 4, must still be 1 afterwards.
        TileMap.initObjectAt(GameCanvas.hero, 11, 1);
        TileMap.initObjectAt(boss, 11, 3);
        for (int i = 0; i < 3; i++) {
            boss.move(true);
        }
        assertEquals("the gate's door holds the knocked-back hero in the hall", 1, GameCanvas.hero.originY >> 4);
        TileMap.initObjectAt(boss, 12, 12);
        // Health 2000 is what the assertion below ties to half health, and the second phase is
        // expected within 40 frames.
        boss.health = 2000;
        screen.paused = false;
        for (int i = 0; i < 40 && !screen.flags[77]; i++) {
            Phone.frames(1);
        }
        assertTrue("half health started its second phase", Actor.isNight);
        assertTrue(screen.flags[77]);
        NewGameTest.closeDialogs();
        screen.paused = true;
        Phone.frames(2);
        // The timed state and the beam are both created while paused. The beam is then read back
        // as the last element of worldItems before it can move or end.
        boss.startTimed(2);
        MovingUnit.spawn(40, 0, boss.originX + 60, boss.originY + 80, 180, 6, 40, 64); // its night beam
        MovingUnit beam = (MovingUnit) screen.worldItems.lastElement();
        screen.paused = false;
        for (int i = 0; i < 300 && beam.objectState == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(4, beam.objectState);
        // The tolerance is 6 pixels around the boss's x less 60, mirroring a spawn at the boss's x
        // plus 60.
        assertEquals("it stops where it passed the boss, not at the map's corner", boss.originX - 60, beam.originX, 6);
        screen.paused = true;
        Phone.frames(2);
        TileMap.initObjectAt(boss, 12, 12);
        screen.paused = false;
        // Six health is left so that the single strike from strikeDown ends the fight.
        boss.health = 6;
        BossFightTest.strikeDown(boss);
        // Up to 200 frames run, with fire pressed on any open dialog, until scene 9 starts.
        for (int i = 0; i < 200 && screen.currentScene != 9; i++) {
            Phone.frames(1);
            if (GameGraphics.dialogMode == 1) {
                Phone.press(FIRE);
            }
        }
        assertTrue("its death sets event 9", screen.events[9]);
        assertEquals("the ending scrolls", 9, screen.currentScene);
        // The ending text must open with the first four characters of word 96.
        assertTrue(GameGraphics.secondTextBuffer.toString().startsWith(GameGraphics.getWord(96).substring(0, 4)));
        assertTrue("to its end, then the main menu", Phone.waitState(GameCanvas.STAGE_MAIN_MENU, 600));
        assertTrue(GameGraphics.bottomReached);
    }
}
