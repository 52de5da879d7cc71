/*
 * Tests the props on map 2 from whatever state the shared game is in. propsAt starts a game if
 * needed and runs block 104 to load map 2 when it is not loaded, then places the hero on a cell
 * facing a direction. pushOnce and walkTo hold an arrow and poll every 20 or 10 ms until the
 * object or hero reaches a new cell, then release. Each test looks up its prop on layer 1 or 0,
 * checks its sequenceIndex, and drives keys and frames. It then reads the prop's state or
 * animation and the hero's health, cell, items or companion.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class PropsTest {
    static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4, ZERO = '0', STAR = '*';

    /** Map 2 entered through the village's north gate block, the hero on cell (x, y) facing dir. */
    static GameCanvas propsAt(int x, int y, int dir) throws Exception {
        GameCanvas screen = Phone.screen();
        if (screen.state != GameCanvas.STAGE_IN_GAME) {
            NewGameTest.startNewGame();
        }
        NewGameTest.closeDialogs();
        if (TileMap.loadedMap != 2) {
            screen.startScriptBlock(104);
            WorldMapTest.waitForMap(2);
        }
        NewGameTest.closeDialogs();
        Phone.placeHero(x, y, dir);
        return screen;
    }

    /** Holds the arrow until the object has moved one cell and stopped, then lets go. */
    static void pushOnce(int key, Walker object) throws Exception {
        GameCanvas screen = Phone.screen();
        int x = object.tileX, y = object.tileY;
        screen.keyPressed(key);
        // The key stays held while the object is still on its old cell or not yet back in state 0,
        // up to 200 polls. So the release comes only after the first finished step.
        for (int i = 0; i < 200 && (object.tileX == x && object.tileY == y || object.objectState != 0); i++) {
            Thread.sleep(20);
        }
        screen.keyReleased(key);
        // Four frames after release let the hero stop before the next check.
        Phone.frames(4);
    }

    @Test
    public void fireOpensTheChestOnceAndGivesItsItems() throws Exception {
        // The hero stands on (3, 16) facing 0, the same up direction the boss test maps to 0, with
        // the chest on the cell above.
        GameCanvas screen = propsAt(3, 16, 0);
        Walker chest = TileMap.getObjectAt(3, 15, 1);
        assertEquals(18, chest.sequenceIndex);
        int before = screen.itemCounts[1];
        Phone.press(FIRE);
        // One fire on the closed chest adds two of item 1 and opens a message.
        assertEquals("item 1, two of them", before + 2, screen.itemCounts[1]);
        assertTrue("the message shows", GameGraphics.dialogMode != 0);
        NewGameTest.closeDialogs();
        // Twenty frames let the chest finish opening before objectState is read.
        Phone.frames(20);
        assertEquals("opened", 1, chest.objectState);
        Phone.press(FIRE);
        assertEquals("an open chest gives nothing", before + 2, screen.itemCounts[1]);
    }

    @Test
    public void walkingIntoTheBlockPushesItOneCell() throws Exception {
        // The hero stands on (21, 10) facing right (3), two cells left of the block at (23, 10),
        // so the push walks into it.
        propsAt(21, 10, 3);
        Walker block = TileMap.getObjectAt(23, 10, 1);
        assertEquals(50, block.sequenceIndex);
        pushOnce(RIGHT, block);
        // The block's centre is now in column 24: 24 * 16 + 8 = 392.
        assertEquals(24 * 16 + 8, block.originX);
        assertEquals(0, block.objectState);
        assertSame("the block's cell moved with it", block, TileMap.getObjectAt(24, 10, 1));
        assertNull(TileMap.getObjectAt(23, 10, 1));
    }

    @Test
    public void theMirrorPushedIntoTheBeamTurnsItDown() throws Exception {
        GameCanvas screen = propsAt(20, 6, 0);
        // objects[1] is taken as the beam.
        TrailDrawer beam = (TrailDrawer) screen.level.objects[1];
        Walker mirror = TileMap.getObjectAt(20, 4, 1);
        assertEquals(41, mirror.sequenceIndex);
        Phone.frames(4);
        assertEquals("the beam runs on to the east wall", 3, beam.segmentIndex);
        pushOnce(UP, mirror);
        assertSame(mirror, TileMap.getObjectAt(20, 3, 1));
        Phone.frames(4);
        // Going by the checks, segments hold coordinates in pairs. Entries 8 and 12 are x values
        // on the mirror's column, and entry 13 a y below row 8's centre, 8 * 16 + 8 = 136.
        assertEquals("the beam turned at the mirror", mirror.originX, beam.segments[8]);
        assertEquals(mirror.originX, beam.segments[12]);
        assertTrue("and runs down through the opening in row 8", beam.segments[13] > 8 * 16 + 8);
    }

    @Test
    public void stepTriggersOpenTheDoorAndExtendTheBridges() throws Exception {
        GameCanvas screen = propsAt(4, 18, 0);
        // The door stands five rows above the hero. Holding up for six frames crosses the trigger
        // in between, and twenty more frames let the door open.
        Walker door = TileMap.getObjectAt(4, 13, 1);
        assertEquals(23, door.sequenceIndex);
        Phone.hold(UP, 6);
        Phone.frames(20);
        assertTrue("the trigger set the door's event", screen.events[21]);
        assertEquals("the door is open", 1, door.objectState);

        // The second part restarts on (19, 17) for the bridge trigger.
        propsAt(19, 17, 0);
        Phone.hold(UP, 6);
        Phone.frames(20);
        // The bridge is looked up on layer 0. After three steps the same object also answers for
        // cell (24, 17).
        Walker bridge = TileMap.getObjectAt(24, 14, 0);
        assertEquals(24, bridge.sequenceIndex);
        assertEquals("the bridge reached the island", 3, ((Creature) bridge).stepIndex);
        assertSame(bridge, TileMap.getObjectAt(24, 17, 0));
    }

    /** Holds the arrow until the hero stands on cell (x, y), then lets go. */
    static void walkTo(int key, int x, int y) throws Exception {
        GameCanvas screen = Phone.screen();
        screen.keyPressed(key);
        for (int i = 0; i < 200 && (GameCanvas.hero.tileX != x || GameCanvas.hero.tileY != y); i++) {
            Thread.sleep(10);
        }
        screen.keyReleased(key);
        Phone.frames(2);
    }

    @Test
    public void theSpikeTrapHurtsTheHeroOnIt() throws Exception {
        propsAt(9, 17, 2);
        Walker spike = TileMap.getObjectAt(9, 17, 0);
        assertEquals(21, spike.sequenceIndex);
        // The test first waits for the trap to return to state 0 so the hero's health is read
        // before the next strike, then waits for state 2.
        for (int i = 0; i < 400 && spike.objectState != 0; i++) {
            Thread.sleep(10);
        }
        int hp = GameCanvas.hero.health;
        for (int i = 0; i < 400 && spike.objectState != 2; i++) {
            Thread.sleep(10);
        }
        assertEquals("it strikes", 1, spike.animationId);
        Phone.frames(3);
        // A delta of 1 allows for the point of health the hero gets back now and then.
        assertEquals("10, give or take the point he gets back every 60 ticks", hp - 10, GameCanvas.hero.health, 1);
        assertEquals("the hero is hurt", 2, GameCanvas.hero.objectState);
    }

    @Test
    public void aTriggerThatMovesTheCompanionLetsAHeroWithoutOneWalkOn() throws Exception {
        GameCanvas screen = propsAt(2, 21, 0);
        // Clearing sprite leaves the hero with no companion, the case this test needs.
        GameCanvas.hero.sprite = null;
        Creature trigger = (Creature) TileMap.getObjectAt(2, 20, 0);
        assertEquals(51, trigger.sequenceIndex);
        trigger.param = 50 << 1; // subtype 50, which moves the companion
        trigger.refresh();
        walkTo(UP, 2, 20);
        Phone.frames(8);
        // objectState is read after the hero has stood on the trigger for eight frames, and the
        // hero's row after eight more frames of UP.
        int state = trigger.objectState;
        Phone.hold(UP, 8);
        int y = GameCanvas.hero.tileY;
        // param is put back to 23 << 1 and refreshed before the assertions, so a failing check
        // does not leave subtype 50 in the shared game.
        screen.clearTarget();
        trigger.param = 23 << 1;
        trigger.refresh();
        assertEquals(1, state);
        // A row above 20 means he walked past the trigger.
        assertTrue("he walks on, at " + y, y < 20);
    }

    @Test
    public void theLeverSwingsBackAndFillsTheRideTimer() throws Exception {
        propsAt(6, 16, 0);
        Walker lever = TileMap.getObjectAt(6, 15, 1);
        assertEquals(29, lever.sequenceIndex);
        // A timer of 10 makes the refill to rideTimerMax visible.
        GameCanvas.hero.rideTimer = 10; // a ride timer run low
        Phone.press(FIRE);
        assertEquals("pulled", 2, lever.animationId);
        Phone.frames(12);
        assertEquals("held down", 1, lever.animationId);
        assertEquals("it filled the ride timer", GameCanvas.hero.rideTimerMax, GameCanvas.hero.rideTimer);
        // Fifty frames cover the 40 ticks after which the lever is expected back in state 0.
        Phone.frames(50);
        assertEquals("back up after 40 ticks", 0, lever.objectState);
        assertEquals(0, lever.animationId);
    }

    @Test
    public void thePlatformCarriesTheHeroOverThePitOnceTriggered() throws Exception {
        // The hero stands on (3, 21) facing right, with the pit on (4, 21).
        GameCanvas screen = propsAt(3, 21, 3);
        int hp = GameCanvas.hero.health;
        walkTo(RIGHT, 4, 21);
        Phone.frames(4);
        assertEquals("a step into the pit costs 10", hp - 10, GameCanvas.hero.health, 1);
        assertEquals("and puts the hero back", 3, GameCanvas.hero.tileX);

        propsAt(9, 18, 2);
        hp = GameCanvas.hero.health;
        walkTo(DOWN, 9, 20);
        Phone.frames(4);
        assertEquals("a step in from above costs 10 too", hp - 10, GameCanvas.hero.health, 1);
        // The cell is packed as x * 100 + y, so cell (9, 19) reads 919.
        assertEquals("and puts him back on the cell above", 9 * 100 + 19, GameCanvas.hero.tileX * 100 + GameCanvas.hero.tileY);
        walkTo(UP, 9, 18);
        assertEquals("he walks on", 18, GameCanvas.hero.tileY);

        propsAt(2, 21, 0);
        Walker platform = TileMap.getObjectAt(4, 20, 0);
        assertEquals(79, platform.sequenceIndex);
        // Stepping on the trigger at (2, 20) is expected to set event 23.
        walkTo(UP, 2, 20);
        Phone.frames(8);
        assertTrue(screen.events[23]);
        walkTo(RIGHT, 3, 20);
        Phone.frames(10);
        // Up to 400 frames for the platform to stand idle in column 4 before the hero steps on.
        for (int i = 0; i < 400 && (platform.tileX != 4 || platform.objectState != 0); i++) {
            Phone.frames(1);
        }
        hp = GameCanvas.hero.health;
        walkTo(RIGHT, 4, 20);
        // The test then waits for it to stop idle in column 13. The hero's column must match,
        // showing he rode across.
        for (int i = 0; i < 400 && (platform.tileX != 13 || platform.objectState != 0); i++) {
            Phone.frames(1);
        }
        assertEquals("carried to the far side", 13, GameCanvas.hero.tileX);
        walkTo(RIGHT, 14, 20);
        Phone.frames(4);
        assertEquals(14, GameCanvas.hero.tileX);
        // Health not below the value taken before boarding means he never fell in.
        assertTrue("no fall", GameCanvas.hero.health >= hp);
    }

    @Test
    public void theHeroMountsGetsOffAndOnWithZeroAndDismounts() throws Exception {
        propsAt(8, 8, 0);
        PlayerCharacter hero = GameCanvas.hero;
        // Walking up from (8, 8) reaches the mount, and the dialog that follows is closed.
        Phone.hold(UP, 4);
        NewGameTest.closeDialogs();
        assertTrue(hero.isRiding);
        Phone.frames(2);
        // Animation 36 is expected while riding and facing up.
        assertEquals("riding, facing up", 36, hero.animationId);
        Phone.press(ZERO);
        assertEquals("getting off", 31, hero.animationId);
        Phone.frames(20);
        assertFalse(hero.isRiding);
        Phone.press(ZERO);
        assertEquals("getting on", 30, hero.animationId);
        Phone.frames(20);
        assertTrue(hero.isRiding);
        // From (9, 8), one step up to (9, 7) must leave the hero on foot.
        propsAt(9, 8, 0);
        walkTo(UP, 9, 7);
        NewGameTest.closeDialogs();
        assertFalse("off on the other cell", hero.isRiding);
    }

    @Test
    public void aCompanionJoinsFollowsAndIsSteeredInSkillMode() throws Exception {
        propsAt(2, 6, 0);
        PlayerCharacter hero = GameCanvas.hero;
        walkTo(UP, 2, 5);
        Phone.frames(8);
        NewGameTest.closeDialogs();
        assertEquals("the first companion joined", 13, hero.sprite.sequenceIndex);
        walkTo(DOWN, 2, 11);
        Phone.frames(20);
        // The companion counts as following when it is within one 16-pixel cell of the hero
        // vertically.
        assertTrue("it follows", Math.abs(hero.sprite.originY - hero.originY) <= 16);
        Phone.press(STAR);
        assertTrue(hero.isSkillMode);
        // Both x positions are read before holding right. In skill mode only the companion should
        // move.
        int x = hero.originX, companionX = hero.sprite.originX;
        Phone.hold(RIGHT, 6);
        assertTrue("the arrows steer the companion", hero.sprite.originX > companionX);
        assertEquals("the hero stays", x, hero.originX);
        Phone.press(STAR);
        assertFalse("back to the hero", hero.isSkillMode);
    }
}
