/*
 * Drives the equipment screen from the village. openWith clears the first 48 item counts, gives
 * one of item 0 plus one per listed index, and presses '1' until scene 11 is up with its particles
 * done. use fires on the selected row, moves left, then fires again, checking that equipStep goes
 * to 1 and back to 0. The tests move between tabs with left and right. They check the hero's
 * attack bounds, resistance, health, mana, learned skills and item counts after each use.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class EquipTest {
    static final int RIGHT_SOFT = -7, FIRE = -5, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** In the village with the given items, '1' opens the equipment screen. */
    static GameCanvas openWith(int[] items) throws Exception {
        GameCanvas screen = WorldMapTest.villageAt(20, 20);
        for (int i = 0; i < 48; i++) {
            // Only the first 48 counts are cleared. Item 0 is then set to 1 and each listed index
            // adds one, so the index 34 given twice leaves a count of 2.
            GameCanvas.itemCounts[i] = 0;
        }
        GameCanvas.itemCounts[0] = 1;
        for (int i = 0; i < items.length; i++) {
            GameCanvas.itemCounts[items[i]]++;
        }
        Phone.press('1');
        // Up to 60 frames run until scene 11 shows and no particles remain active.
        for (int i = 0; i < 60 && (screen.currentScene != 11 || GameGraphics.particlesActive); i++) {
            Phone.frames(1);
        }
        assertEquals(11, screen.currentScene);
        assertEquals("武器 first", 0, GameCanvas.equipTab);
        return screen;
    }

    /** Fire on the row, 装备/使用, fire. */
    static void use() throws Exception {
        Phone.press(FIRE);
        // At step 1, LEFT moves between the two options the method comment names before fire
        // confirms.
        assertEquals(1, GameCanvas.equipStep);
        Phone.press(LEFT);
        Phone.press(FIRE);
        assertEquals(0, GameCanvas.equipStep);
    }

    @Test
    public void equipAWeaponAndDrinkAPotionThenGoBack() throws Exception {
        GameCanvas screen = openWith(new int[] {5, 34, 34});
        PlayerCharacter hero = GameCanvas.hero;
        hero.health = 100;
        // Down moves from the item 0 row to the next weapon row, which the checks expect to be
        // item 5.
        Phone.press(DOWN);
        use();
        assertEquals("寒冰刃 is equipped", 5, PlayerCharacter.currentSlot);
        assertEquals("with itemStats[15..17] = 13, 18, 35", 13, PlayerCharacter.attackMin);
        assertEquals(18, PlayerCharacter.attackMax);
        assertEquals(3, PlayerCharacter.resistSide);
        assertEquals(5, PlayerCharacter.resistAmount);

        Phone.press(RIGHT);
        Phone.press(RIGHT);
        assertEquals("道具", 2, GameCanvas.equipTab);
        use();
        // Health went from 100 to 150, so this item adds 50.
        assertEquals("小还丹 restores 50", 150, hero.health);
        assertEquals("one is used up", 1, GameCanvas.itemCounts[34]);

        Phone.press(RIGHT_SOFT);
        assertEquals("back to the world", 0, screen.currentScene);
    }

    @Test
    public void restoringStopsAtTheMaximumsAndMagicIsLearned() throws Exception {
        // The tab order expected below puts 36 and 39 under 道具, 27 on the next tab and 40 back on
        // 道具.
        GameCanvas screen = openWith(new int[] {36, 39, 27, 40});
        PlayerCharacter hero = GameCanvas.hero;
        hero.health = 150;
        hero.mana = 100;
        Phone.press(RIGHT);
        Phone.press(RIGHT);
        use();
        // Starting from 150 health, the result must equal MAX_ENERGY and go no higher.
        assertEquals("大还丹: hp stops at 200", PlayerCharacter.MAX_ENERGY, hero.health);
        use();
        assertEquals("大灵丹: mana stops at 150", PlayerCharacter.MAX_STAMINA, hero.mana);
        assertEquals(0, GameCanvas.itemCounts[36]);
        assertEquals(0, GameCanvas.itemCounts[39]);

        Phone.press(RIGHT);
        // Slot 0 is emptied first, so the learned skill has to land in it.
        PlayerCharacter.skills[0] = 0;
        use();
        assertEquals("火球术 fills skill slot 0", 5, PlayerCharacter.skills[0]);
        assertEquals(0, PlayerCharacter.selectedSkill);

        Phone.press(LEFT);
        // This use must also close the screen, which the scene 0 check confirms.
        use();
        assertEquals("唤灵哨 is used up", 0, GameCanvas.itemCounts[40]);
        assertEquals("and closes the screen", 0, screen.currentScene);
    }
}
