/*
 * Checks the village map and movement on it: cell layers and a script trigger read from the map
 * file, bit fields that stay apart when written, and objects stamped into cells. It also covers a
 * path search around walls that the hero then walks, the east gate's round trip to the forest map,
 * walking over trail tiles, and a cast bolt that appears as one world item and is removed.
 * villageAt and waitForMap are shared with the other tests to reach a known position and to wait
 * out map changes.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class WorldMapTest {
    static final int LEFT = -3, RIGHT = -4;

    /** A new game in the village, no dialog open, the hero on cell (x, y) and the view on him. */
    static GameCanvas villageAt(int x, int y) throws Exception {
        GameCanvas screen = Phone.screen();
        // A new game starts only when none is running; otherwise the running game is reused with
        // whatever an earlier test left in it.
        if (screen.state != GameCanvas.STAGE_IN_GAME) {
            NewGameTest.startNewGame();
        }
        NewGameTest.closeDialogs();
        assertEquals(0, TileMap.loadedMap);
        Phone.placeHero(x, y, 2);
        return screen;
    }

    static void waitForMap(int map) throws Exception {
        // Waits up to 150 frames until the map number matches and no screen effect runs, then
        // fails if the map never came.
        for (int i = 0; i < 150 && (TileMap.loadedMap != map || GameGraphics.particlesActive); i++) {
            Phone.frames(1);
        }
        assertEquals(map, TileMap.loadedMap);
    }

    @Test
    public void cellsTriggersAndObjectsComeFromTheMapFile() throws Exception {
        villageAt(6, 6);
        assertEquals(40, TileMap.mapCols);
        // Layer 1 reads the tile, 2 the ground kind, 3 whether the cell blocks, and 4 an entry
        // that getExtraOffset resolves; the border cell (0, 39) gives 65, 1 and 1.
        assertEquals("border: wall tile", 65, TileMap.getCell(0, 39, 1));
        assertEquals("border: wall ground", 1, TileMap.getCell(0, 39, 2));
        assertEquals("border: blocked", 1, TileMap.getCell(0, 39, 3));
        assertEquals("outside the map is blocked", 1, TileMap.getCell(-1, 5, 3));
        // The gate cell's extra entry packs a kind in its low four bits (1, a script trigger) and
        // a block number in bits 16 to 31 (100).
        int extra = TileMap.getExtraOffset(TileMap.getCell(39, 20, 4));
        assertEquals("the east gate is a script trigger", 1, TileMap.getLowNibble(extra));
        assertEquals("that starts block 100", 100, TileMap.getBits16to31(extra));

        // Each bit field of the flag word keeps its own value.
        TileMap.setCell(0, 39, 4, 63);
        TileMap.setCell(0, 39, 2, 15);
        TileMap.setCell(0, 39, 3, 62);
        assertEquals(15, TileMap.getCell(0, 39, 2));
        assertEquals(62, TileMap.getCell(0, 39, 3));
        assertEquals(63, TileMap.getCell(0, 39, 4));
        // Sets layers 3 and 2 back to the border's 1 and layer 4 to 0.
        TileMap.setCell(0, 39, 3, 1);
        TileMap.setCell(0, 39, 2, 1);
        TileMap.setCell(0, 39, 4, 0);
        assertEquals(1, TileMap.getCell(0, 39, 3));
        assertEquals(0, TileMap.getCell(0, 39, 4));

        Walker elder = TileMap.getObjectAt(20, 16, 1);
        assertNotNull("a layer-1 object is stamped into its cell", elder);
        assertEquals(4, elder.sequenceIndex);
        assertEquals(1, elder.layer);
        assertNull(TileMap.getObjectAt(20, 16, 0));
        assertEquals("the step trigger lies on layer 0", 19, TileMap.getObjectAt(20, 17, 0).sequenceIndex);
    }

    @Test
    public void pathSearchLeadsThroughTheDoorAndTheHeroWalksIt() throws Exception {
        GameCanvas screen = villageAt(6, 6);
        PlayerCharacter hero = GameCanvas.hero;
        // Cells are packed as x << 8 | y, so (7, 9) is 1801; (6, 6) to (7, 11) is six steps by
        // Manhattan distance, so seven cells means the path has no detour.
        short[] path = screen.level.findPath(hero, 6, 6, 7, 11);
        assertNotNull(path);
        assertEquals("the shortest way: out of the door at (7, 9)", 7, path.length);
        assertEquals(6 << 8 | 6, path[0]);
        assertEquals(7 << 8 | 11, path[path.length - 1]);
        assertEquals(7 << 8 | 9, path[4]);
        // Every step moves exactly one cell along one axis and lands on a cell whose blocked layer
        // reads 0.
        for (int i = 1; i < path.length; i++) {
            int x = path[i] >> 8, y = path[i] & 0xff;
            assertEquals(1, Math.abs(x - (path[i - 1] >> 8)) + Math.abs(y - (path[i - 1] & 0xff)));
            assertEquals(0, TileMap.getCell(x, y, 3));
        }
        assertNull("no way into a wall", screen.level.findPath(hero, 6, 6, 3, 6));

        // The path is begun while the screen is paused after two frames have run; the loop then
        // runs frames while objectState stays 8, at most 150.
        screen.paused = true;
        Phone.frames(2);
        assertTrue(hero.beginPath(7, 11));
        screen.paused = false;
        for (int i = 0; i < 150 && hero.objectState == 8; i++) {
            Phone.frames(1);
        }
        assertEquals(7, hero.tileX);
        assertEquals(11, hero.tileY);
    }

    @Test
    public void theEastGateLeadsToTheForestAndBack() throws Exception {
        villageAt(38, 20);
        // Entering map 1 puts the hero at (2, 15); eight steps left bring him back to (37, 20),
        // one cell west of where he started.
        Phone.hold(RIGHT, 3);
        waitForMap(1);
        assertEquals(44, TileMap.mapCols);
        assertEquals(2, GameCanvas.hero.tileX);
        assertEquals(15, GameCanvas.hero.tileY);
        Phone.hold(LEFT, 8);
        waitForMap(0);
        assertEquals(37, GameCanvas.hero.tileX);
        assertEquals(20, GameCanvas.hero.tileY);
        assertEquals("the village's objects are back in their cells", 4, TileMap.getObjectAt(20, 16, 1).sequenceIndex);
    }

    @Test
    public void trailTilesOffMap4NeitherStopNorHideTheHero() throws Exception {
        GameCanvas screen = villageAt(20, 20);
        PlayerCharacter hero = GameCanvas.hero;
        for (int x = 21; x <= 30; x++) {
            // Ground value 6 on cells 21 to 30 of row 20 lays the trail the hero must cross.
            TileMap.setCell(x, 20, 2, 6);
        }
        // keyPressed alone keeps RIGHT held through the walk; it is released only after tick.
        screen.keyPressed(RIGHT);
        for (int i = 0; i < 80 && hero.tileX < 26; i++) {
            Phone.frames(1);
        }
        screen.paused = true;
        Phone.frames(2);
        assertTrue("he walked over them, at " + hero.tileX, hero.tileX >= 26);
        assertTrue(hero.onSpecialTile);
        assertEquals("walking", 1, hero.objectState);
        GameGraphics.frameCounter |= 1; // a frame that records the trail
        hero.tick();
        screen.keyReleased(RIGHT);
        // An offscreen 240 by 320 image gives render a Graphics to draw into; the field is set
        // back to null afterward.
        GameCanvas.currentGraphics = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        // Frame number and tick count are packed into one int before render, so a change afterward
        // shows render advanced the hero's animation.
        int frame = hero.frameNumber << 8 | hero.frameTicks;
        hero.render();
        GameCanvas.currentGraphics = null;
        screen.paused = false;
        assertTrue("he is drawn", frame != (hero.frameNumber << 8 | hero.frameTicks));
    }

    @Test
    public void aCastBoltFliesAndEnds() throws Exception {
        GameCanvas screen = villageAt(20, 20);
        PlayerCharacter hero = GameCanvas.hero;
        PlayerCharacter.skills[0] = 5;
        PlayerCharacter.selectedSkill = 0;
        hero.canCast = true;
        Phone.press('#');
        int seen = 0;
        // Runs until a world item has appeared and the list is empty again, at most 100 frames;
        // seen keeps the largest count, which must be exactly 1.
        for (int i = 0; i < 100 && (seen == 0 || screen.worldItems.size() > 0); i++) {
            seen = Math.max(seen, screen.worldItems.size());
            Phone.frames(1);
        }
        assertEquals("the bolt was spawned", 1, seen);
        assertEquals("it flew, hit and was removed", 0, screen.worldItems.size());
    }
}
