/*
 * Tests combat in the forest map. forestAt loads map 1 by holding right from the village when it
 * is not loaded, then places a full-health hero on a cell. alone switches drawing off for every
 * enemy of kinds 54 to 59 except one. boltsEnd runs frames until the world item list has grown and
 * emptied again. With these helpers the tests check a melee kill and its drop, skill cycling and
 * mana cost, bolt damage by element side, one hit per pair of bolts, a shooter's reach and the
 * learned defence.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class FightTest {
    static final int FIRE = -5, RIGHT = -4;

    /** In the forest (map 1), no dialog open, the hero on cell (x, y) and the view on him. */
    static GameCanvas forestAt(int x, int y) throws Exception {
        GameCanvas screen = Phone.screen();
        if (TileMap.loadedMap != 1) {
            // Cell (38, 20) is at the village's east edge, and three frames of RIGHT are expected
            // to carry the hero into map 1.
            WorldMapTest.villageAt(38, 20);
            Phone.hold(RIGHT, 3);
            WorldMapTest.waitForMap(1);
        }
        NewGameTest.closeDialogs();
        TileMap.removeObjectCell(GameCanvas.hero);
        GameCanvas.hero.health = 200;
        Phone.placeHero(x, y, 2);
        return screen;
    }

    /**
     * A linear search over objectCount level objects for the first with this sequenceIndex. It
     * returns null when none matches and casts the match to Item.
     */
    static Item enemy(int kind) {
        for (int i = 0; i < TileMap.objectCount; i++) {
            Walker o = GameGraphics.screen.level.objects[i];
            if (o != null && o.sequenceIndex == kind) {
                return (Item) o;
            }
        }
        return null;
    }

    /** Only the given enemy stays in play; the others are put out of the fight. */
    static Item alone(int kind) {
        // Every kind from 54 to 59 must be present, since enemy(k) is used without a null check.
        // Passing -1 switches all six off and returns null.
        for (int k = 54; k <= 59; k++) {
            enemy(k).setDrawing(k == kind ? 1 : 0);
        }
        return enemy(kind);
    }

    /** Lets the flying bolts end; returns how many there were. */
    static int boltsEnd(GameCanvas screen) throws Exception {
        int seen = 0;
        // The loop stops once at least one item was seen and the list is empty again, up to 100
        // frames. seen keeps the largest size at any frame, so two bolts alive together count as
        // 2.
        for (int i = 0; i < 100 && (seen == 0 || screen.worldItems.size() > 0); i++) {
            seen = Math.max(seen, screen.worldItems.size());
            Phone.frames(1);
        }
        assertEquals("the bolts ended", 0, screen.worldItems.size());
        return seen;
    }

    @Test
    public void theHeroFightsAnEnemyToItsDeathAndTakesItsDrop() throws Exception {
        GameCanvas screen = forestAt(7, 15);
        PlayerCharacter hero = GameCanvas.hero;
        Item enemy = alone(54);
        // drops reads itemCounts[3], where the later assertion expects the kill to add one.
        int spawnX = enemy.originX, nearest = spawnX, drops = hero.itemCounts[3];
        Phone.press(RIGHT); // turns to face it
        assertEquals(3, hero.direction);
        boolean hurt = false;
        // Fire is pressed until objectState 9. nearest records whether the enemy walked left
        // toward the hero, and hurt records any frame in state 2.
        for (int i = 0; i < 150 && enemy.objectState != 9; i++) {
            nearest = Math.min(nearest, enemy.originX);
            hurt |= enemy.objectState == 2;
            Phone.press(FIRE);
        }
        assertTrue("it came for the hero", nearest < spawnX);
        assertTrue("a hit hurt it", hurt);
        assertEquals("it died", 9, enemy.objectState);
        assertEquals(0, enemy.health);
        assertFalse(enemy.drawing);
        assertNull("its cell is cleared", TileMap.getObjectAt(enemy.tileX, enemy.tileY, 1));
        assertEquals("its drop (item 10) is counted", drops + 1, hero.itemCounts[3]);
        assertTrue(hero.health > 0);
    }

    @Test
    public void learnedSkillsCycleAndCastBoltsThatCostMana() throws Exception {
        GameCanvas screen = forestAt(21, 13);
        PlayerCharacter hero = GameCanvas.hero;
        Item enemy = alone(55);
        // While paused, the enemy is moved to (26, 13), five cells right of the hero. It gets 60
        // health and a zero timer, and re-entering state 0 holds it still long enough for the
        // bolt.
        screen.paused = true;
        Phone.frames(2);
        TileMap.removeObjectCell(enemy);
        TileMap.initObjectAt(enemy, 26, 13);
        TileMap.placeObjectCell(enemy);
        enemy.health = 60;
        enemy.timer = 0;
        enemy.enterState(0); // waits 20 frames before it moves
        screen.paused = false;
        // With skills 5 and 7 learned and index 0 selected, '3' should step to index 1, skill 7.
        PlayerCharacter.skills[0] = 5;
        PlayerCharacter.skills[1] = 7;
        PlayerCharacter.selectedSkill = 0;
        hero.canCast = true;
        hero.mana = 100;
        Phone.press('3');
        assertEquals("'3' selects the next learned skill", 1, PlayerCharacter.selectedSkill);
        Phone.press(RIGHT);
        Phone.press('#');
        assertEquals("skill 7 costs 20 mana", 80, hero.mana);
        assertEquals("one bolt flew", 1, boltsEnd(screen));
        // Power 40 less defence 2 takes 38, leaving 60 - 38 = 22.
        assertEquals("its bolt, of side 2, takes its power 40 less 55's defence 2", 60 - 38, enemy.health);
        assertEquals(2, enemy.objectState);
    }

    /** Fires a hero bolt of the given element (subType) and power into the enemy; returns the HP it took. */
    static int boltInto(GameCanvas screen, Item enemy, int subType, int power) throws Exception {
        // Any hurt state left by the previous bolt is waited out, up to 40 frames, so the new bolt
        // meets the enemy outside state 2.
        for (int i = 0; i < 40 && enemy.objectState == 2; i++) {
            Phone.frames(1);
        }
        screen.paused = true;
        Phone.frames(2);
        // Health is reset to 50 for each bolt, so the difference returned is that bolt's damage
        // alone.
        int hp = enemy.health = 50;
        // The bolt is spawned while paused, 20 pixels left of the enemy and 8 above.
        MovingUnit.spawnTyped(70, subType, enemy.originX - 20, enemy.originY - 8, 3, 5, power, 1, true, 0);
        screen.paused = false;
        assertEquals(1, boltsEnd(screen));
        return hp - enemy.health;
    }

    @Test
    public void aBoltTakesPowerLessDefenceTwiceOnTheWeakSideNothingOnTheImmuneSide() throws Exception {
        GameCanvas screen = forestAt(29, 7);
        Item enemy = alone(57); // element class 0, immune side 1, defence 2
        assertEquals(0, enemy.elementClass);
        assertEquals(1, enemy.immuneSide);
        // On a neutral side, power 10 less defence 2 gives 8. The weak side gives 2 * 10 = 20 and
        // the immune side 0. Power 2 against defence 2 gives 0 as well.
        assertEquals("side 2", 10 - 2, boltInto(screen, enemy, 12, 10));
        assertEquals("side 0, its weak side", 2 * 10, boltInto(screen, enemy, 9, 10));
        assertEquals("side 1, its immune side", 0, boltInto(screen, enemy, 6, 10));
        assertEquals("defence above power takes nothing", 0, boltInto(screen, enemy, 12, 2));
    }

    @Test
    public void anEnemyBoltHurtsTheHeroOnlyOnceThenHeBlinks() throws Exception {
        GameCanvas screen = forestAt(4, 13);
        PlayerCharacter hero = GameCanvas.hero;
        // With -1 no kind matches, so every forest enemy is switched off and none can hurt the
        // hero.
        alone(-1);
        Phone.frames(10);
        screen.paused = true;
        Phone.frames(2);
        hero.setState(2, 0);
        hero.isBlocked = false;
        // resistSide -1 is set so that no resistance from gear enters the damage read below.
        PlayerCharacter.resistSide = -1;
        // A bolt of ownerKind 56 flying right, and a second one behind it.
        MovingUnit.spawnTyped(70, 8, hero.originX - 30, hero.originY - 10, 3, 6, 20, 1, true, 56);
        MovingUnit.spawnTyped(70, 8, hero.originX - 60, hero.originY - 10, 3, 6, 20, 1, true, 56);
        screen.paused = false;
        // A count of 2 means both bolts were in flight at the same frame.
        assertEquals(2, boltsEnd(screen));
        // 200 less the first bolt's 20 (he gets back a point now and then); the second met him hurt
        // or blinking and took nothing.
        assertTrue("HP " + hero.health, hero.health >= 180 && hero.health < 185);
    }

    @Test
    public void aShooterReachesTheHeroThreeTilesAwayOnAnAxis() throws Exception {
        GameCanvas screen = forestAt(21, 13);
        Item enemy = alone(56);
        screen.paused = true;
        Phone.frames(2);
        TileMap.removeObjectCell(enemy);
        // Each row holds an enemy cell and the expected findTileDistance with the hero on (21,
        // 13). (21, 10), three rows up in his column, gives 1, while (22, 11) gives 0 and (24, 11)
        // gives -1.
        int[][] cells = {{21, 10, 1}, {22, 11, 0}, {24, 11, -1}};
        for (int i = 0; i < cells.length; i++) {
            TileMap.initObjectAt(enemy, cells[i][0], cells[i][1]);
            // The target is synced after each placement, so the distance is measured from the new
            // cell.
            enemy.syncTarget();
            assertEquals("from " + cells[i][0] + "," + cells[i][1], cells[i][2], enemy.findTileDistance());
        }
        screen.paused = false;
    }

    @Test
    public void theForestKeeperTeachesDefenceAndADefenceTakesNoHit() throws Exception {
        GameCanvas screen = forestAt(5, 15);
        PlayerCharacter hero = GameCanvas.hero;
        // '0' is the defence key, and before learning it the hero's state stays 0.
        Phone.press('0');
        assertEquals("no defence before it is learned", 0, hero.objectState);
        // Holding right from column 5 reaches column 6, whose block teaches defence.
        Phone.hold(RIGHT, 8);
        assertTrue("column 6 starts the keeper's block", screen.flags[6]);
        NewGameTest.closeDialogs();
        assertTrue(hero.canDefend);
        Phone.press('0');
        assertEquals(5, hero.objectState);
        assertFalse("a defending hero takes no hit", hero.isInterruptible());
    }
}
