import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class PropsTest {
    static final int FIRE = -5, UP = -1, RIGHT = -4;

    /** Map 2 entered through the village's north gate block, the hero on cell (x, y) facing dir. */
    static GameScreen2 propsAt(int x, int y, int dir) throws Exception {
        GameScreen2 screen = Phone.screen();
        if (screen.state != GameScreen2.STAGE_NEW_GAME) {
            NewGameTest.startNewGame();
        }
        NewGameTest.closeDialogs();
        if (TileMap.loadedLayer != 2) {
            screen.unlockFlag(104);
            WorldMapTest.waitForMap(2);
        }
        NewGameTest.closeDialogs();
        screen.paused = true;
        Phone.frames(2);
        TileMap.initObjectAt(GameScreen2.hero, x, y);
        GameScreen2.hero.setState(dir, 0);
        screen.moveCursor(GameScreen2.hero.originX, GameScreen2.hero.originY);
        screen.level.redrawAll = true;
        screen.paused = false;
        Phone.frames(2);
        return screen;
    }

    /** Holds the arrow until the object has moved one cell and stopped, then lets go. */
    static void pushOnce(int key, Walker object) throws Exception {
        GameScreen2 screen = Phone.screen();
        int x = object.tileX, y = object.tileY;
        screen.keyPressed(key);
        for (int i = 0; i < 200 && (object.tileX == x && object.tileY == y || object.flags != 0); i++) {
            Thread.sleep(20);
        }
        screen.keyReleased(key);
        Phone.frames(4);
    }

    @Test
    public void fireOpensTheChestOnceAndGivesItsItems() throws Exception {
        GameScreen2 screen = propsAt(3, 16, 0);
        Walker chest = TileMap.getObjectAt(3, 15, 1);
        assertEquals(18, chest.sequenceIndex);
        int before = screen.itemCounts[1];
        Phone.press(FIRE);
        assertEquals("item 1, two of them", before + 2, screen.itemCounts[1]);
        assertTrue("the message shows", GameGraphics.spareG != 0);
        NewGameTest.closeDialogs();
        Phone.frames(20);
        assertEquals("opened", 1, chest.flags);
        Phone.press(FIRE);
        assertEquals("an open chest gives nothing", before + 2, screen.itemCounts[1]);
    }

    @Test
    public void walkingIntoTheBlockPushesItOneCell() throws Exception {
        propsAt(21, 10, 3);
        Walker block = TileMap.getObjectAt(23, 10, 1);
        assertEquals(50, block.sequenceIndex);
        pushOnce(RIGHT, block);
        assertEquals(24 * 16 + 8, block.originX);
        assertEquals(0, block.flags);
        assertSame("the block's cell moved with it", block, TileMap.getObjectAt(24, 10, 1));
        assertNull(TileMap.getObjectAt(23, 10, 1));
    }

    @Test
    public void theMirrorPushedIntoTheBeamTurnsItOntoTheGate() throws Exception {
        propsAt(20, 6, 0);
        Walker gate = TileMap.getObjectAt(20, 8, 1);
        Walker mirror = TileMap.getObjectAt(20, 4, 1);
        assertEquals(36, gate.sequenceIndex);
        assertEquals(41, mirror.sequenceIndex);
        Phone.frames(4);
        assertEquals("the beam runs past the gate", 0, gate.flags);
        pushOnce(UP, mirror);
        assertSame(mirror, TileMap.getObjectAt(20, 3, 1));
        Phone.frames(4);
        assertEquals("the beam turned down onto the gate", 1, gate.flags);
        assertEquals(2, gate.animationId);
    }

    @Test
    public void stepTriggersOpenTheDoorAndExtendTheBridges() throws Exception {
        GameScreen2 screen = propsAt(4, 18, 0);
        Walker door = TileMap.getObjectAt(4, 13, 1);
        assertEquals(23, door.sequenceIndex);
        Phone.hold(UP, 6);
        Phone.frames(20);
        assertTrue("the trigger set the door's event", screen.events[21]);
        assertEquals("the door is open", 1, door.flags);

        propsAt(19, 17, 0);
        Phone.hold(UP, 6);
        Phone.frames(20);
        Walker bridge = TileMap.getObjectAt(24, 14, 0);
        assertEquals(24, bridge.sequenceIndex);
        assertEquals("the bridge reached the island", 3, ((Creature) bridge).stepIndex);
        assertSame(bridge, TileMap.getObjectAt(24, 17, 0));
    }
}
