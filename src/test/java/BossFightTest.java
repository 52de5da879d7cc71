import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class BossFightTest {
    static final int FIRE = -5, LEFT = -3;

    /** Through the village's west gate into map 3, over the line that starts boss 60's fight. */
    static Actor meetBoss60() throws Exception {
        GameCanvas screen = WorldMapTest.villageAt(1, 20);
        Phone.hold(LEFT, 3);
        WorldMapTest.waitForMap(3);
        Actor boss = boss(60);
        assertEquals("the boss of the lower hall is the last actor read", 63, GameCanvas.boss.sequenceIndex);
        screen.keyPressed(LEFT);
        for (int i = 0; i < 100 && screen.currentScene != 4; i++) {
            Phone.frames(1);
        }
        screen.keyReleased(LEFT);
        assertEquals("the camera pans to the boss", 4, screen.currentScene);
        for (int i = 0; i < 200 && GameGraphics.dialogMode != 1; i++) {
            Phone.frames(1);
        }
        assertEquals("it arrived level with the boss", 9 * 16 + 8, screen.viewCenter.top);
        assertEquals("held by the map's west edge", 0, screen.cursorRect.left);
        NewGameTest.closeDialogs();
        assertTrue("the fight is on", screen.flags[23]);
        return boss;
    }

    static Actor boss(int kind) throws Exception {
        Walker[] objects = Phone.screen().level.objects;
        for (int i = 0; i < TileMap.objectCount; i++) {
            if (objects[i] instanceof Actor && objects[i].sequenceIndex == kind) {
                return (Actor) objects[i];
            }
        }
        fail("no boss " + kind);
        return null;
    }

    /** Puts the hero three tiles above the boss (its sword's reach, clear of its body), facing down, and strikes until its health is gone. */
    static void strikeDown(Actor boss) throws Exception {
        for (int i = 0; i < 150 && boss.health > 0; i++) {
            strikeOnce(boss);
            Phone.frames(3);
        }
        assertEquals(0, boss.health);
    }

    /**
     * One sword stroke from three tiles above the boss, facing down, with the hero at full health;
     * the boss waits meanwhile, so it does not walk into the stroke and knock the hero back.
     */
    static void strikeOnce(Actor boss) throws Exception {
        GameCanvas screen = Phone.screen();
        screen.paused = true;
        Phone.frames(1);
        boss.startTimed(2);
        GameCanvas.hero.health = 200;
        TileMap.initObjectAt(GameCanvas.hero, boss.originX >> 4, (boss.originY >> 4) - 3);
        GameCanvas.hero.setState(2, 0);
        screen.paused = false;
        screen.keyPressed(FIRE);
        Phone.frames(1);
        screen.keyReleased(FIRE);
    }

    @Test
    public void theHeroBeatsTheCaveBeast() throws Exception {
        GameCanvas screen = Phone.screen();
        Actor boss = meetBoss60();
        assertEquals(600, boss.maxHealth);
        for (int i = 0; i < 20 && !screen.bossFightActive; i++) {
            Phone.frames(1);
        }
        assertTrue("its HP bar shows on the boss's first frame after the script", screen.bossFightActive);
        boss.health = 40;
        strikeDown(boss);
        for (int i = 0; i < 100 && !screen.events[5]; i++) {
            Phone.frames(1);
            if (GameGraphics.dialogMode != 0) {
                Phone.press(FIRE);
            }
        }
        assertTrue("its death sets event 5", screen.events[5]);
        assertEquals(9, boss.objectState);
        assertTrue("and started its block", screen.flags[50]);
        NewGameTest.closeDialogs();
        assertEquals("the first stone is in the bag", 1, screen.itemCounts[42]);
        assertFalse("the HP bar is gone", screen.bossFightActive);
        assertEquals(200, GameCanvas.hero.health);
    }
}
