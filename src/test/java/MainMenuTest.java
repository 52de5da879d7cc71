import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class MainMenuTest {
    @Test
    public void startsIntoTheMainMenu() throws Exception {
        for (int i = 0; i < 400 && (GameGraphics.screen == null || GameGraphics.screen.state != GameScreen2.STAGE_2); i++) {
            Thread.sleep(50);
        }
        assertSame(GMIDlet.class.getClassLoader(), getClass().getClassLoader());
        assertEquals(GameScreen2.STAGE_2, GameGraphics.screen.state);
    }
}
