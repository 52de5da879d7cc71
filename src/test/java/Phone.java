/** Drives the running game from a test: key presses as the phone sends them, and waiting on frames. */
public class Phone {
    static GameCanvas screen() throws InterruptedException {
        for (int i = 0; i < 400 && GameGraphics.screen == null; i++) {
            Thread.sleep(50);
        }
        return GameGraphics.screen;
    }

    /** Lets the game run for about n frames. */
    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 90L);
    }

    /** Presses and releases a key, holding it for a few frames. */
    static void press(int keyCode) throws InterruptedException {
        GameCanvas screen = screen();
        screen.keyReleased(keyCode);
        screen.keyPressed(keyCode);
        frames(2);
        screen.keyReleased(keyCode);
        frames(2);
    }

    /** Holds a key down for about n frames, then releases it. */
    static void hold(int keyCode, int n) throws InterruptedException {
        GameCanvas screen = screen();
        screen.keyReleased(keyCode);
        screen.keyPressed(keyCode);
        frames(n);
        screen.keyReleased(keyCode);
        frames(2);
    }

    /** Puts the hero on cell (x, y) facing dir, the view on him; moved while paused, so no frame runs meanwhile. */
    static void placeHero(int x, int y, int dir) throws InterruptedException {
        GameCanvas screen = screen();
        screen.paused = true;
        frames(2);
        TileMap.initObjectAt(GameCanvas.hero, x, y);
        GameCanvas.hero.setState(dir, 0);
        screen.moveCursor(GameCanvas.hero.originX, GameCanvas.hero.originY);
        screen.level.redrawAll = true;
        screen.paused = false;
        frames(2);
    }

    /** Waits up to about n frames for the game to reach a state; true when it did. */
    static boolean waitState(int state, int n) throws InterruptedException {
        for (int i = 0; i < n * 2 && screen().state != state; i++) {
            Thread.sleep(45);
        }
        return screen().state == state;
    }
}
