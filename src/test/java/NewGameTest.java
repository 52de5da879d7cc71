import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class NewGameTest {
    static final int RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** From the title into a new game, through the intro, until the opening's first dialog. */
    static GameCanvas startNewGame() throws Exception {
        assertTrue(Phone.waitState(GameCanvas.STAGE_TITLE, 200));
        Phone.press(RIGHT_SOFT); // sound off
        assertTrue(Phone.waitState(GameCanvas.STAGE_MAIN_MENU, 200));
        return newGameFromMenu();
    }

    /** From the main menu's first entry into a new game, through the intro, until the first dialog. */
    static GameCanvas newGameFromMenu() throws Exception {
        GameCanvas screen = Phone.screen();
        Phone.press(FIRE); // skips the fade-in
        Phone.press(FIRE); // New game
        assertTrue(Phone.waitState(GameCanvas.STAGE_IN_GAME, 100));
        assertEquals("the intro scrolls", 8, screen.currentScene);
        for (int i = 0; i < 100 && GameGraphics.particlesActive; i++) {
            Phone.frames(1);
        }
        Phone.press(RIGHT_SOFT); // skip
        for (int i = 0; i < 300 && GameGraphics.dialogMode != 1; i++) {
            Phone.frames(1);
        }
        return screen;
    }

    /** Presses fire until no dialog or message is open and the script is idle. */
    static void closeDialogs() throws Exception {
        for (int i = 0; i < 40 && (GameGraphics.dialogMode != 0 || ScriptRunner.state != 0); i++) {
            Phone.press(FIRE);
        }
        assertEquals(0, ScriptRunner.state);
    }

    @Test
    public void newGameEntersTheVillageAndTheHeroWalksUntilAWall() throws Exception {
        GameCanvas screen = startNewGame();
        assertEquals("the opening dialog is open", 1, GameGraphics.dialogMode);
        assertEquals(0, TileMap.loadedMap);
        assertEquals(0, screen.currentScene);
        assertEquals(1, GameCanvas.chapter);
        assertTrue("block 1 sets its own flag", screen.flags[1]);
        assertTrue("the view has opened and the HUD shows", screen.hudShown);
        PlayerCharacter hero = GameCanvas.hero;
        assertEquals(6, hero.tileX);
        assertEquals(6, hero.tileY);
        closeDialogs();

        int x = hero.originX;
        Phone.hold(LEFT, 6);
        assertTrue("the hero walks left", hero.originX < x);
        Phone.hold(LEFT, 20);
        x = hero.originX;
        Phone.hold(LEFT, 6);
        assertEquals("the home's west wall stops him", x, hero.originX);
        assertEquals(4, hero.tileX);
        assertEquals(1, TileMap.getCell(3, hero.tileY, 3));
    }
}
