/*
 * Lets the forest enemies kill a hero left with 6 health. It then checks that scene 1 shows word
 * 97, that the text scrolls once the particles end, and that the main menu follows within 800
 * frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class GameOverTest {
    @Test
    public void theHeroDiesInTheForestAndTheGameOverTextLeadsToTheMainMenu() throws Exception {
        GameCanvas screen = FightTest.forestAt(21, 13);
        PlayerCharacter hero = GameCanvas.hero;
        hero.health = 6;
        // Up to 300 frames run for the hero to reach objectState 4.
        for (int i = 0; i < 300 && hero.objectState != 4; i++) {
            Phone.frames(1);
        }
        assertEquals("the enemies killed him", 4, hero.objectState);
        assertEquals(0, hero.health);
        for (int i = 0; i < 100 && screen.currentScene != 1; i++) {
            Phone.frames(1);
        }
        assertEquals("the game-over scene", 1, screen.currentScene);
        assertEquals(GameGraphics.getWord(97), GameGraphics.secondTextBuffer.toString());
        for (int i = 0; i < 100 && GameGraphics.particlesActive; i++) {
            Phone.frames(1);
        }
        // The offset is sampled before and after ten frames, and a larger value shows the text is
        // moving.
        int scrolled = GameGraphics.scrollOffset;
        Phone.frames(10);
        assertTrue("its text scrolls", GameGraphics.scrollOffset > scrolled);
        assertTrue(Phone.waitState(GameCanvas.STAGE_MAIN_MENU, 800));
    }
}
