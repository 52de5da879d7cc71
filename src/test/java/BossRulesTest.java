/*
 * Checks two boss rules in the running game. The first test meets the boss through BossFightTest,
 * pauses the game and calls checkTarget on points three cells away on each side to read the
 * direction it faces. It then strikes the boss until its health drops once. The second test enters
 * map 5 walking down, keeps the hero alive on every frame and waits for the boss to enter its
 * walk-back mode. It then waits for the boss to leave that mode and checks where it stopped.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Both tests share one game and the first starts from the village, so they run in name order. */
@RunWith(PhoneRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossRulesTest {
    @Test
    public void theBossFacesItsWalkTargetAndTakesTheHerosAttackLessArmour() throws Exception {
        GameCanvas screen = Phone.screen();
        Actor boss = BossFightTest.meetBoss60();
        // Pausing and waiting two frames stops the game loop from turning the boss while
        // checkTarget is called directly.
        screen.paused = true;
        Phone.frames(2);
        // Each row holds an x offset, a y offset and the direction expected; 48 pixels is three
        // 16-pixel cells. Below gives 2, above 0, right 3 and left 1.
        int[][] steps = {{0, 48, 2}, {0, -48, 0}, {48, 0, 3}, {-48, 0, 1}};
        for (int i = 0; i < steps.length; i++) {
            boss.aimLocked = true;
            boss.checkTarget(boss.originX + steps[i][0], boss.originY + steps[i][1]);
            assertEquals("toward " + steps[i][0] + "," + steps[i][1], steps[i][2], boss.direction);
        }
        // Aim and the game loop are released only after all four checks are done.
        boss.aimLocked = false;
        screen.paused = false;

        // Both attack bounds are fixed at 30, so the damage is exact and the expected loss is 30 -
        // Actor.armor.
        PlayerCharacter.attackMin = PlayerCharacter.attackMax = 30;
        PlayerCharacter.skillType = 0;
        int before = boss.health;
        // Up to 40 strikes are tried, and the loop stops as soon as health changes, so only the
        // first hit that lands is measured.
        for (int i = 0; i < 40 && boss.health == before; i++) {
            BossFightTest.strikeOnce(boss);
            for (int j = 0; j < 15 && boss.health == before; j++) {
                Thread.sleep(20); // until the stroke lands or ends, so the next one does not cut it short
            }
        }
        assertEquals("attack 30 less the armour", 30 - Actor.armor, before - boss.health);
    }

    @Test
    public void theBossOfMap5WalksBackToWhereItStoodWhenItsTimerRunsOut() throws Exception {
        GameCanvas screen = Phone.screen();
        if (screen.state != GameCanvas.STAGE_IN_GAME) {
            NewGameTest.startNewGame();
        }
        NewGameTest.closeDialogs();
        EndingTest.enterWalkingDown(5, 11, 2);
        NewGameTest.closeDialogs();
        Actor boss = BossFightTest.boss(62);
        // The centre of cell (11, 14) is 11 * 16 + 8 = 184 and 14 * 16 + 8 = 232.
        int spawnX = 11 * 16 + 8, spawnY = 14 * 16 + 8;
        // This waits up to 400 frames for objectState 1 together with moveMode 6. Health is reset
        // to 200 each frame so the hero cannot die meanwhile.
        for (int i = 0; i < 400 && !(boss.objectState == 1 && boss.moveMode == 6); i++) {
            GameCanvas.hero.health = 200;
            Phone.frames(1);
        }
        assertTrue("its timer ran out and it walks back", boss.objectState == 1 && boss.moveMode == 6);
        // It then allows up to 300 more frames to leave that mode before the position is compared.
        for (int i = 0; i < 300 && boss.objectState == 1 && boss.moveMode == 6; i++) {
            GameCanvas.hero.health = 200;
            Phone.frames(1);
        }
        assertEquals("it arrived where the map put it", spawnX + "," + spawnY, boss.originX + "," + boss.originY);
    }
}
