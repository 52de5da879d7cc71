/*
 * Walks into the village's weapon shop and drives it by keys. A buy and a sell must move gold by
 * the item's prices, and leaving must open shop modes 1 and 2 in turn, then return to the map and
 * the keeper's farewell. Refusals for too little gold, an equipped weapon or an item with no price
 * must change nothing. The steps seen are 0 for the buy/sell choice, 1 for the list, 2 for the
 * quantity and 4 for a refusal notice.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ShopTest {
    static final int RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Presses a key and lets the shop's panel finish opening or closing. */
    static void key(int code) throws Exception {
        Phone.press(code);
        Phone.frames(6);
    }

    /** Steps up to the keeper, closes his greeting and waits for the weapon shop (block 138). */
    static GameCanvas enterShop() throws Exception {
        GameCanvas screen = WorldMapTest.villageAt(31, 7);
        // 1000 gold gives the purchase below a known result: 1000 − 80 = 920.
        GameCanvas.gold = 1000;
        Phone.hold(UP, 6);
        assertEquals("the keeper greets", 1, GameGraphics.dialogMode);
        NewGameTest.closeDialogs();
        // Up to 60 frames, until scene 10 is up and no screen effect runs.
        for (int i = 0; i < 60 && (screen.currentScene != 10 || GameGraphics.particlesActive); i++) {
            Phone.frames(1);
        }
        assertEquals(10, screen.currentScene);
        assertEquals(0, GameCanvas.shopMode);
        return screen;
    }

    /** From the buy/sell choice, picks buy (true) or sell and opens the list. */
    static void choose(GameCanvas screen, boolean buy) throws Exception {
        // RIGHT switches between buy and sell, so it is pressed only when the current side is the
        // wrong one.
        if (screen.buyMode != buy) {
            key(RIGHT);
        }
        key(FIRE);
        assertEquals(1, GameCanvas.shopStep);
    }

    /** Fire on the selected row, fire on the quantity, 是 and fire. */
    static void deal() throws Exception {
        key(FIRE);
        assertEquals("the quantity", 2, GameCanvas.shopStep);
        key(FIRE);
        // LEFT moves the confirm choice onto 是 before the last FIRE.
        key(LEFT);
        key(FIRE);
        assertEquals(1, GameCanvas.shopStep);
    }

    @Test
    public void buyAndSellAWeaponThenLeaveThroughEveryShop() throws Exception {
        GameCanvas screen = enterShop();
        choose(screen, true);
        key(DOWN);
        deal();
        assertEquals("铁剑 costs itemPrices[2]", 1000 - 80, GameCanvas.gold);
        assertEquals(1, GameCanvas.itemCounts[1]);
        // FIRE on the same row again must refuse the weapon the hero now owns: the step stays on
        // the list and gold stays 920.
        key(FIRE);
        assertEquals("已有: a weapon is bought once", 1, GameCanvas.shopStep);
        assertEquals(920, GameCanvas.gold);

        key(RIGHT_SOFT);
        assertEquals(0, GameCanvas.shopStep);
        choose(screen, false);
        key(DOWN); // below the 木剑 the new game gave
        deal();
        assertEquals("it sells for itemPrices[3]", 920 + 40, GameCanvas.gold);
        assertEquals(0, GameCanvas.itemCounts[1]);

        // Each pair of right soft keys leaves the list and then the buy/sell choice; the block
        // then opens the next shop, mode 1 and then mode 2, and after mode 2 the same pair returns
        // to the map.
        for (int mode = 1; mode <= 2; mode++) {
            key(RIGHT_SOFT);
            key(RIGHT_SOFT);
            for (int i = 0; i < 60 && (GameCanvas.shopMode != mode || GameGraphics.particlesActive); i++) {
                Phone.frames(1);
            }
            assertEquals("leaving goes on to the next shop of the block", mode, GameCanvas.shopMode);
            assertEquals(10, screen.currentScene);
        }
        key(RIGHT_SOFT);
        key(RIGHT_SOFT);
        assertEquals("back in the world", 0, screen.currentScene);
        assertEquals("the block goes on to the keeper's farewell", 1, GameGraphics.dialogMode);
        NewGameTest.closeDialogs();
    }

    @Test
    public void tooLittleGoldUnsellableAndEquippedItemsChangeNothing() throws Exception {
        GameCanvas screen = enterShop();
        choose(screen, true);
        // 70 is below the 80 that the second row costs, so the buy must end in refusal step 4.
        GameCanvas.gold = 70;
        key(DOWN);
        key(FIRE);
        assertEquals("金钱不足", 4, GameCanvas.shopStep);
        key(FIRE);
        assertEquals(1, GameCanvas.shopStep);
        assertEquals(70, GameCanvas.gold);
        assertEquals(0, GameCanvas.itemCounts[1]);

        GameCanvas.itemCounts[12] = 1; // 断剑: no price
        key(RIGHT_SOFT);
        choose(screen, false);
        // Row 0 of the sell list is the equipped wooden sword (slot 0); row 1 is item 12, which
        // has no price.
        key(FIRE);
        assertEquals("the new game equips its 木剑", 0, PlayerCharacter.currentSlot);
        assertEquals("an equipped weapon cannot be sold", 4, GameCanvas.shopStep);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals("a weapon without a price cannot be sold", 4, GameCanvas.shopStep);
        key(FIRE);
        assertEquals(70, GameCanvas.gold);
        assertEquals(1, GameCanvas.itemCounts[0]);
        assertEquals(1, GameCanvas.itemCounts[12]);
    }
}
