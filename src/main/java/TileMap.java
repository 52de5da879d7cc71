/*
 * Holds one tile map of 16-pixel cells read from a per-map data file, its objects, a scrolling
 * tile cache and a small path search. Each cell has a tile byte, a 16-bit flag word and a 32-bit
 * word of four object-id bytes. enterMapAt runs loadMapFile, which calls readMap and then
 * loadTileset. readMap first saves the objects of the map being left, then unloads, then builds
 * the cells and objects, using saved object words on a return visit. updateView keeps a
 * wrap-around back buffer in step with the scroll position and copies it to the screen in up to
 * four pieces. The static cell and cursor helpers reach the cells through
 * GameGraphics.screen.level, and most of them overwrite the one shared static cursor.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    /**
     * Pixel size of one map cell; the literal 16, shifts by 4 and the +8 cell-centre offsets used
     * throughout this class all assume this size.
     */
    public static final int TILE_WIDTH = 16;
    public static final int TILE_HEIGHT = 16;

    GameCanvas game;

    /**
     * Shared scratch position, written by cursorAt, moveCursor, scrollObject and others, so a
     * caller must read left and top before calling another helper that moves it. cursorAt stores a
     * pixel centre in it, while moveCursor checks its fields with inBounds as cell coordinates.
     */
    static Cursor cursor;

    Image tileset;

    int tilesetPixelWidth;
    int tilesetPixelHeight;
    /**
     * Number of 16-pixel tiles across the tileset image; drawTile uses it to turn a tile index
     * into a column and row.
     */
    int tilesetCols;
    int tilesetRows;

    /**
     * Set to 7 by readMap and used as the length of the per-map packed and saved arrays;
     * clearSavedMaps does nothing while it is still 0.
     */
    static int mapCount;
    static int mapCols;
    static int mapRows;

    static int mapPixelWidth;
    static int mapPixelHeight;

    /**
     * Stays -1 until the first readMap; readMap checks it to decide whether there is a previous
     * map whose objects must be saved.
     */
    static int loadedMap = -1;

    static int cellCount;

    /**
     * One tile byte per cell in row-major order (index x + y * mapCols). getCell reads it as
     * unsigned, and drawTiles subtracts 1, so a stored 0 draws a black cell.
     */
    byte[] cellTiles;

    /**
     * Packs three fields per cell: bits 0-3 (kind 2), bits 4-9 (kind 3, the value isPassable
     * tests) and bits 10-15 (kind 4, the trigger that checkTriggers runs).
     */
    short[] cellFlags;

    /**
     * Four object-id bytes per cell, one per layer. Layer n sits at bits 8n to 8n+7 and is reached
     * as kind n + 5.
     */
    int[] cellExtras;

    static int extraCount;
    static int objectCount;
    static int offsetCount;

    /**
     * In both offset tables, entry 0 is fixed at 0 and the later entries come from the file;
     * getExtraOffset returns 0 for any index outside 1 to extraCount - 1.
     */
    static int[] extraOffsets;
    static int[] offsets;

    /**
     * Indexed by object id minus 1. Cells store id i + 1, so a stored 0 means that no object is on
     * that layer.
     */
    Walker[] objects;
    /**
     * The draw list. readMap adds the hero first and then each object that is not in state 9, and
     * sortObjects orders it.
     */
    Vector objectList;

    /**
     * Scratch results of loadCellInfo, holding kinds 2, 3 and 4 of the last cell inspected. They
     * are static, so every caller shares them.
     */
    static int cellGround;
    static int cellCollision;
    static int cellTrigger;
    static int[] cellObjectIds = new int[4];

    /**
     * packedHeaders and packedParams keep the words exactly as read from each map file.
     * savedHeaders and savedParams keep the live state written by saveObjectWords, and a return
     * visit loads objects from them.
     */
    int[][] packedHeaders;
    int[][] packedParams;
    /**
     * True when readMap has just allocated saved arrays for the map; the object loop then takes
     * the file values and copies them into the saved arrays.
     */
    boolean freshLoad;
    int[][] savedHeaders;
    int[][] savedParams;

    /**
     * A wrap-around tile cache of 272 x 304 pixels, which is 17 x 19 cells. updateView paints it
     * by cell and blits it out by pixel.
     */
    Image backBuffer;
    Graphics backGraphics;
    int bufferWidth;
    int bufferHeight;

    boolean redrawAll = true;
    /**
     * The cell range the back buffer currently holds. updateView compares it with the new range to
     * find the newly exposed columns and rows.
     */
    int viewStartX;
    int viewEndX;
    int viewStartY;
    int viewEndY;

    boolean loaded = false;

    /**
     * Target of a delayed enter, stored by enter but not used to load anything in this class.
     */
    int enterMap;
    int enterX;
    int enterY;
    int enterDirection;

    /**
     * These values match the kind codes 1 to 8 that getCell and setCell take.
     */
    static final int KIND_1 = 1;
    static final int KIND_2 = 2;
    static final int KIND_3 = 3;
    static final int KIND_4 = 4;
    static final int KIND_5 = 5;
    static final int KIND_6 = 6;
    static final int KIND_7 = 7;
    static final int KIND_8 = 8;

    /**
     * Creates a new static cursor, so constructing another TileMap replaces the cursor used by all
     * the static helpers.
     */
    public TileMap(GameCanvas game) {
        this.game = game;
        cursor = new Cursor();

        // 272 = 17 cells and 304 = 19 cells, which is the span updateView paints: one cell of
        // margin before the view and the rest after it.
        bufferWidth = 272;
        bufferHeight = 304;

        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        backGraphics = backBuffer.getGraphics();
        objectList = new Vector();
    }

    /**
     * Drops the per-map cell arrays, the objects and the tileset, and resets the static
     * objectCount so getObjectById returns null. The packed and saved arrays are kept, so object
     * state saved for earlier maps survives.
     */
    void unload() {
        if (objects != null) {
            int n = objects.length;
            for (int i = 0; i < n; i++)
                objects[i] = null;
            objects = null;
        }
        objectCount = 0;
        objectList.removeAllElements();
        cellTiles = null;
        cellFlags = null;
        cellExtras = null;
        extraOffsets = null;
        offsets = null;
        tileset = null;
        loaded = false;
    }

    /**
     * Once the saved arrays are null, the next readMap reallocates them and sets freshLoad, so
     * every map reloads its objects from the file values.
     */
    void clearSavedMaps() {
        if (mapCount <= 0)
            return;
        for (int k = 0; k < mapCount; k++) {
            savedHeaders[k] = null;
            savedParams[k] = null;
        }
        savedHeaders = null;
        savedParams = null;
    }

    /**
     * With delayed set, only the target is stored, along with a pending action and a particle
     * effect. Without it, the map loads at once.
     */
    public void enter(int mapId, int x, int y, int dir, boolean delayed) {
        if (delayed) {
            enterMap = mapId;
            enterX = x;
            enterY = y;
            enterDirection = dir;
            GameGraphics.pendingAction = 3;

            GameGraphics.startParticles(2, false, 2, 0);
        } else {
            enterMapAt(mapId, x, y, dir);
        }
    }

    /**
     * The order matters. readMap must rebuild objectList with the hero first before the hero is
     * placed and sorted, and loaded is set last because updateView does nothing until then.
     */
    public void enterMapAt(int mapId, int x, int y, int dir) {
        loadMapFile(mapId);

        initObjectAt(GameCanvas.hero, x, y);

        GameGraphics.screen.clearTarget();
        GameGraphics.screen.hero.setState(dir, 0);
        GameGraphics.screen.worldItems.removeAllElements();
        sortObjects();

        // The screen cursor is moved to the hero's current origin, then to the pixel centre of the
        // entry cell that cursorAt computes; for cell (3,2) that is (56,40).
        GameGraphics.screen.moveCursor(GameGraphics.screen.hero.originX, GameGraphics.screen.hero.originY);
        cursorAt(x, y);
        GameGraphics.screen.moveCursor(cursor.left, cursor.top);
        // Forces the next updateView to repaint the whole back buffer, since it still holds the
        // previous map.
        redrawAll = true;
        GameCanvas.dropHeldKeys = false;
        loaded = true;
    }

    /**
     * For map 3 the path is "/res/date/m3.dat". Any exception is printed and swallowed, so
     * enterMapAt goes on even when loading failed.
     */
    public void loadMapFile(int mapId) {
        try {
            GameGraphics.reader = GameGraphics.openResource("/res/date/m" + mapId + ".dat");
            readMap(GameGraphics.reader, mapId);
            loadTileset(mapId);
            GameGraphics.reader.close();
            GameGraphics.reader = null;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error! === LoadMap");
        }
    }

    /**
     * The image slots are released first. After a tileset image is taken, its slot is set to null,
     * so the image is held only through tileset. Maps 0 and 2 share one tileset, and map 0 also
     * loads one more image.
     */
    public void loadTileset(int mapId) throws Exception {
        GameGraphics.releaseImages();
        tileset = null;

        if (mapId == 0)
            GameGraphics.loadImage(0x28);

        switch (mapId) {
            case 2:
            case 0:
                GameGraphics.loadImage(0xc);
                tileset = GameGraphics.images[0xc];
                GameGraphics.images[0xc] = null;
                break;
            case 1:
                GameGraphics.loadImage(0xb);
                tileset = GameGraphics.images[0xb];
                GameGraphics.images[0xb] = null;
                break;
            case 3:
                GameGraphics.loadImage(0xd);
                tileset = GameGraphics.images[0xd];
                GameGraphics.images[0xd] = null;
                break;
            case 4:
                GameGraphics.loadImage(0xe);
                tileset = GameGraphics.images[0xe];
                GameGraphics.images[0xe] = null;
                break;
            case 5:
                GameGraphics.loadImage(0xf);
                tileset = GameGraphics.images[0xf];
                GameGraphics.images[0xf] = null;
                break;
            case 6:
                GameGraphics.loadImage(0x10);
                tileset = GameGraphics.images[0x10];
                GameGraphics.images[0x10] = null;
                break;
        }
        // Any map id outside 0 to 6 leaves tileset null, so getWidth throws and loadMapFile's
        // catch reports it.
        tilesetPixelWidth = tileset.getWidth();
        tilesetPixelHeight = tileset.getHeight();
        // A tileset 256 pixels wide, for example, gives 16 columns, so tile 18 lies at column 2,
        // row 1.
        tilesetCols = tilesetPixelWidth / 16;
        tilesetRows = tilesetPixelHeight / 16;
    }

    public void readMap(DataInputStream in, int mapIndex) throws Exception {
        freshLoad = false;
        // Map ids of 7 or more return at the next check, after these arrays are allocated but
        // before anything is read or unloaded.
        mapCount = 7;
        if (packedHeaders == null) {
            packedHeaders = new int[mapCount][];
            packedParams = new int[mapCount][];
        }
        // The saved arrays are null on the first load and after clearSavedMaps. Allocating them
        // marks this as a fresh load, so the objects take their file values.
        if (savedHeaders == null) {
            savedHeaders = new int[mapCount][];
            savedParams = new int[mapCount][];
            freshLoad = true;
        }
        if (mapIndex >= mapCount)
            return;
        // Saving must run before unload, which drops the objects array that saveObjectWords reads.
        // loadedMap still names the map being left at this point.
        if (loadedMap >= 0 && objects != null)
            saveObjectWords();
        unload();
        loadedMap = mapIndex;
        // The file begins with two shorts, the column count and then the row count.
        mapCols = in.readShort();
        mapRows = in.readShort();
        mapPixelWidth = mapCols * 16;
        mapPixelHeight = mapRows * 16;
        // Minus 8 is the centre of the last cell; 20 columns give 320 pixels and a maximum x of
        // 312, the centre of column 19.
        GameGraphics.screen.hero.mapMaxX = mapPixelWidth - 8;
        GameGraphics.screen.hero.mapMaxY = mapPixelHeight - 8;
        // The scroll range is the map size minus the view size, clamped at 0 so a map smaller than
        // the view does not scroll. A 320-pixel map with a 240-pixel view gives 80.
        game.mapRect.setBounds(0, 0, Math.max(0, mapPixelWidth - game.cursorRect.width), Math.max(0, mapPixelHeight - game.cursorRect.height));
        cellCount = mapCols * mapRows;
        cellTiles = new byte[cellCount];
        cellFlags = new short[cellCount];
        cellExtras = new int[cellCount];
        // The file interleaves the data per cell: one tile byte, then one flag short.
        for (int i = 0; i < cellCount; i++) {
            cellTiles[i] = in.readByte();
            cellFlags[i] = in.readShort();
        }

        // The count on file excludes slot 0, which is fixed at 0, so that index 0 can mean "none".
        offsetCount = in.readShort() + 1;
        offsets = new int[offsetCount];
        offsets[0] = 0;
        for (int i = 1; i < offsetCount; i++)
            offsets[i] = in.readInt();

        extraCount = in.readShort() + 1;
        extraOffsets = new int[extraCount];
        extraOffsets[0] = 0;
        for (int i = 1; i < extraCount; i++)
            extraOffsets[i] = in.readInt();

        // This count also bounds getObjectById, because objectCount is static.
        objectCount = in.readShort();

        // These arrays are allocated on the first visit only, sized by the object count read now.
        // A later visit reuses them, so their length must match what the file gives.
        if (packedHeaders[loadedMap] == null) {
            packedHeaders[loadedMap] = new int[objectCount];
            packedParams[loadedMap] = new int[objectCount];
        }
        if (savedHeaders[loadedMap] == null) {
            savedHeaders[loadedMap] = new int[objectCount];
            savedParams[loadedMap] = new int[objectCount];
            freshLoad = true;
        }

        // Stays null when the map has no objects. The loop below then does nothing, and only the
        // hero is in objectList.
        objects = objectCount > 0 ? new Walker[objectCount] : null;

        objectList.addElement(GameGraphics.screen.hero);

        for (int i = 0; i < objectCount; i++) {
            // Header word: kind (8 bits), state (4), direction (3), layer (3), tile x (7), tile y (7)
            int packedHeader = packedHeaders[loadedMap][i] = in.readInt();
            // For example, a word with kind 0x0d, state 0, direction 2, layer 1, x 5 and y 3
            // decodes to those six values. The 7-bit mask on the top field strips the sign that
            // the arithmetic shift brings in.
            int fileKind = packedHeader & 0xff;
            int fileState = packedHeader >> 8 & 0xf;
            int fileDir = packedHeader >> 12 & 0x7;
            int fileLayer = packedHeader >> 15 & 0x7;
            int fileTileX = packedHeader >> 18 & 0x7f;
            int fileTileY = packedHeader >> 25 & 0x7f;
            // The file values are kept apart from the live values because setHome always receives
            // the file values, even on a return visit.
            int kind = fileKind;
            int state = fileState;
            int dir = fileDir;
            int layer = fileLayer;
            int tileX = fileTileX;
            int tileY = fileTileY;
            // On a return visit, the saved word replaces the kind, state, direction, layer and
            // position, and the file header is only recorded in packedHeaders.
            if (!freshLoad) {
                packedHeader = savedHeaders[loadedMap][i];
                kind = packedHeader & 0xff;
                state = packedHeader >> 8 & 0xf;
                dir = packedHeader >> 12 & 0x7;
                layer = packedHeader >> 15 & 0x7;
                tileX = packedHeader >> 18 & 0x7f;
                tileY = packedHeader >> 25 & 0x7f;
            } else {
                savedHeaders[loadedMap][i] = packedHeader;
            }
            // The parameter follows the same rule: the file value on a fresh load, otherwise the
            // saved value.
            int param = packedParams[loadedMap][i] = in.readInt();
            if (!freshLoad)
                param = savedParams[loadedMap][i];
            else
                savedParams[loadedMap][i] = param;
            // The kind picks the class: up to 0x35 a Creature, 0x36 to 0x3b an Item, 0x3c to 0x44
            // an Actor, 99 a TrailDrawer, and 0x4c, 0x4f, 0x50 or 0x51 a Creature. Any other kind
            // leaves objects[i] null.
            if (kind <= 0x35) {
                // Kind 0x29 always takes its direction from the file, even when a saved word
                // exists.
                if (kind == 0x29)
                    dir = fileDir;
                // These event flags force state 9, the state eraseObject sets; objects in it are
                // left out of objectList at the end of the loop.
                if (kind == 0xd && game.events[5])
                    state = 9;
                if (kind == 0x2a && game.events[6])
                    state = 9;
                if (kind == 0xf && game.events[7])
                    state = 9;
                // i + 1 is the object id that cells and getObjectById use.
                objects[i] = Creature.create(kind, state, dir, layer, tileX, tileY, i + 1);
                ((Creature) objects[i]).setHome(fileTileX, fileTileY, fileDir, fileLayer, fileState);
                objects[i].param = param;
                ((Creature) objects[i]).refresh();
                if (objects[i].sequenceIndex == 0x24 && objects[i].subtype == 0x21 && GameGraphics.screen.events[0x21])
                    ((Creature) objects[i]).enterState(9);
                if (kind == 0x10 && loadedMap == 6)
                    ((Creature) objects[i]).setDrawing(0);
            } else if (kind <= 0x3b) {
                // In scriptedMode, set by unlockAbilities, an item saved in state 9 comes back in
                // state 0.
                if (scriptedMode && state == 9)
                    state = 0;
                objects[i] = Item.create(kind, state, dir, layer, tileX, tileY, false, 0);
                objects[i].objectId = i + 1;
                // Only visible items write their id into the object byte for their layer, as kind
                // layer + 5.
                if (objects[i].objectState != 9)
                    setCell(tileX, tileY, layer + 5, i + 1);
                objects[i].param = param;
                ((Item) objects[i]).readFlags();
            } else if (kind <= 0x44) {
                // In scriptedMode every actor is loaded in state 9, though it is still registered
                // in its cell below.
                if (scriptedMode)
                    state = 9;
                // Only the last actor read stays in screen.boss. Earlier ones remain reachable
                // only through objects.
                GameGraphics.screen.boss = Actor.createActor(kind, state, dir, layer, tileX, tileY);
                GameGraphics.screen.boss.objectId = i + 1;
                setCell(tileX, tileY, layer + 5, i + 1);
                GameGraphics.screen.boss.param = param;
                GameGraphics.screen.boss.unpackState();
                // The origin is the centre of the cell: tile 5 gives 5 * 16 + 8 = 88.
                GameGraphics.screen.boss.originX = tileX * 16 + 8;
                GameGraphics.screen.boss.originY = tileY * 16 + 8;
                objects[i] = GameGraphics.screen.boss;
            } else if (kind == 99) {
                objects[i] = new TrailDrawer(tileX, tileY);
                ((TrailDrawer) objects[i]).enterState(state);
                objects[i].objectId = i + 1;
                objects[i].layer = layer;
                objects[i].param = param;
                ((TrailDrawer) objects[i]).resetState();
                // On map 6 every trail drawer is loaded with drawing turned off.
                if (loadedMap == 6)
                    objects[i].drawing = false;
            } else if (kind == 0x4f || kind == 0x50 || kind == 0x4c || kind == 0x51) {
                objects[i] = Creature.create(kind, state, dir, layer, tileX, tileY, i + 1);
                ((Creature) objects[i]).setHome(fileTileX, fileTileY, fileDir, fileLayer, fileState);
                objects[i].param = param;
                ((Creature) objects[i]).refresh();
                // On map 5, kind 0x4c is hidden unless event 0x21 is set and event 8 is not. When
                // it is shown, hero input is enabled.
                if (kind == 0x4c && loadedMap == 5)
                    if (!GameGraphics.screen.events[0x21] || GameGraphics.screen.events[8]) {
                        ((Creature) objects[i]).setDrawing(0);
                    } else {
                        GameGraphics.screen.hero.inputEnabled = true;
                    }
            }
            // An object in state 9 keeps its slot in objects but is not drawn.
            if (objects[i] != null && objects[i].objectState != 9)
                objectList.addElement(objects[i]);
        }

        // Each map id picks a music track. Maps 0 and 4 share track 2, and maps 3 and 6 share
        // track 4.
        switch (loadedMap) {
            case 0:
                game.playTrack(2, -1);
                break;
            case 1:
                game.playTrack(0, -1);
                break;
            case 2:
                game.playTrack(1, -1);
                break;
            case 3:
                game.playTrack(4, -1);
                break;
            case 4:
                game.playTrack(2, -1);
                break;
            case 5:
                game.playTrack(3, -1);
                break;
            case 6:
                game.playTrack(4, -1);
                break;
        }
    }

    /**
     * Repacks each live object into the same bit layout as the file header, stores it in the saved
     * arrays of loadedMap, and writes the recomputed cells back into the objects. A null slot
     * throws; the exception is printed, and that slot's saved word is left as it was.
     */
    void saveObjectWords() {
        for (int i = 0; i < objectCount; i++) {
            int header = 0;
            try {
                int packed = header | objects[i].sequenceIndex & 0xff | (objects[i].objectState & 0xf) << 8 | (objects[i].direction & 0x7) << 12 | (objects[i].layer & 0x7) << 15;
                // The cell comes from the pixel origin divided by 16; an origin of 88 gives cell
                // 5. Values above 127 wrap when masked to 7 bits.
                objects[i].tileX = objects[i].originX >> 4;
                objects[i].tileY = objects[i].originY >> 4;
                int word = packed | (objects[i].tileX & 0x7f) << 18 | (objects[i].tileY & 0x7f) << 25;
                savedHeaders[loadedMap][i] = word;
                savedParams[loadedMap][i] = objects[i].param;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * scrollX and scrollY are the pixel position of the view's top-left corner on the map.
     */
    void updateView(int scrollX, int scrollY) {
        if (!loaded) {
            return;
        }

        // The first column is one cell before the view. With scrollX = 40, floorDiv gives 2, so
        // the columns run from 1 to 17, 17 columns in all; the rows span 19 cells the same way.
        int startCol = GameGraphics.floorDiv(scrollX, 16) - 1;
        int endCol = startCol + bufferWidth / 16 - 1;
        int startRow = GameGraphics.floorDiv(scrollY, 16) - 1;
        int endRow = startRow + bufferHeight / 16 - 1;

        if (redrawAll) {
            drawTiles(backGraphics, startCol, startRow, endCol, endRow);
            viewStartX = startCol;
            viewEndX = endCol;
            viewStartY = startRow;
            viewEndY = endRow;
            redrawAll = false;
        }

        // Only redraw the newly exposed columns and rows of the wrap-around buffer
        if (viewStartX != startCol) {
            int drawFromCol;
            int drawToCol;

            if (viewStartX < startCol) {
                drawFromCol = endCol - (startCol - viewStartX) + 1;
                drawToCol = endCol;
            } else {
                drawFromCol = startCol;
                drawToCol = viewStartX - 1;
            }

            drawTiles(backGraphics, drawFromCol, startRow, drawToCol, endRow);
            viewStartX = startCol;
            viewEndX = endCol;
        }

        // Rows are handled apart from columns and use the new column range, so a diagonal scroll
        // redraws both the exposed strip of columns and the exposed strip of rows.
        if (viewStartY != startRow) {
            int drawFromRow;
            int drawToRow;

            if (viewStartY < startRow) {
                drawFromRow = endRow - (startRow - viewStartY) + 1;
                drawToRow = endRow;
            } else {
                drawFromRow = startRow;
                drawToRow = viewStartY - 1;
            }

            drawTiles(backGraphics, startCol, drawFromRow, endCol, drawToRow);
            viewStartY = startRow;
            viewEndY = endRow;
        }

        // floorMod maps the scroll to a position in the back buffer. For example, with a 240-wide
        // view, scrollX = 300 gives startX 28 and endX 268, so a single piece is enough
        // horizontally.
        int startX = GameGraphics.floorMod(scrollX, bufferWidth);
        int startY = GameGraphics.floorMod(scrollY, bufferHeight);
        int endX = GameGraphics.floorMod(scrollX + game.cursorRect.width, bufferWidth);
        int endY = GameGraphics.floorMod(scrollY + game.cursorRect.height, bufferHeight);

        // When the view wraps past the buffer edge, endX falls at or below startX. With scrollX =
        // 100 and the same view, buffer x 100 to 271 fill screen x 0 to 171, and buffer x 0 to 67
        // fill the remaining 68 pixels.
        if (endX > startX) {
            if (endY > startY) {
                blitToScreen(0, 0, game.cursorRect.width, game.cursorRect.height, startX, startY);
            } else {
                blitToScreen(0, 0, game.cursorRect.width, game.cursorRect.height - endY, startX, startY);
                blitToScreen(0, game.cursorRect.height - endY, game.cursorRect.width, endY, startX, 0);
            }
        } else if (endY > startY) {
            blitToScreen(0, 0, game.cursorRect.width - endX, game.cursorRect.height, startX, startY);
            blitToScreen(game.cursorRect.width - endX, 0, endX, game.cursorRect.height, 0, startY);
        } else {
            blitToScreen(0, 0, game.cursorRect.width - endX, game.cursorRect.height - endY, startX, startY);
            blitToScreen(0, game.cursorRect.height - endY, game.cursorRect.width - endX, endY, startX, 0);
            blitToScreen(game.cursorRect.width - endX, 0, endX, game.cursorRect.height - endY, 0, startY);
            blitToScreen(game.cursorRect.width - endX, game.cursorRect.height - endY, endX, endY, 0, 0);
        }
    }

    /**
     * clipRect intersects with the current clip, which drawTiles resets to the whole buffer before
     * each call, so only the target cell is touched. Any negative index fills the cell black
     * instead.
     */
    void drawTile(Graphics g, int tileIndex, int x, int y, int width, int height, int offsetX, int offsetY) {
        g.clipRect(x, y, width, height);
        if (tileIndex < 0) {
            g.setColor(0);
            g.fillRect(x, y, width, height);
            return;
        }
        // The whole tileset is drawn shifted so that the wanted tile lands on (x,y). With 16
        // columns, tile 18 is drawn at x - 32, y - 16. The value 20 is the MIDP anchor TOP | LEFT.
        g.drawImage(
            tileset,
            x - tileIndex % tilesetCols * width - offsetX,
            y - tileIndex / tilesetCols * height - offsetY,
            20
        );
    }

    void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow) {
        int offsetX = 0;
        int tileW = 16;
        int tileH = 16;

        // floorMod places the margin column -1 at the right edge of the buffer: floorMod(-16, 272)
        // = 256.
        int startX = GameGraphics.floorMod(startCol * tileW, bufferWidth);
        int drawY = GameGraphics.floorMod(startRow * tileH, bufferHeight);

        for (int row = startRow; row <= endRow; row++) {
            int drawX = startX;

            for (int col = startCol; col <= endCol; col++) {
                g.setClip(0, 0, bufferWidth, bufferHeight);
                // Cells off the map read tile 0 and become index -1, which draws black. While the
                // cell arrays are null, getCell returns -1, which becomes -2 and also draws black.
                drawTile(g, getCell(col, row, 1) - 1, drawX, drawY, tileW, tileH, offsetX, 0);
                drawX += tileW;

                // Wraps within the row so a strip of cells that crosses the buffer's right edge
                // continues at x = 0.
                if (drawX >= bufferWidth) {
                    drawX -= bufferWidth;
                }
            }

            drawY += tileH;
            if (drawY >= bufferHeight) {
                drawY -= bufferHeight;
            }
        }
    }

    /**
     * Draws the whole buffer shifted so that buffer pixel (bufferX,bufferY) lands at screen pixel
     * (clipX,clipY), with only the clipped piece showing.
     */
    void blitToScreen(int clipX, int clipY, int clipW, int clipH, int bufferX, int bufferY) {
        game.currentGraphics.setClip(clipX, clipY, clipW, clipH);
        game.currentGraphics.drawImage(
            backBuffer,
            clipX - bufferX,
            clipY - bufferY,
            20
        );
    }

    /**
     * Turns a cell into the pixel centre of that cell; cell (3,2) gives (56,40). The shared cursor
     * is returned, not a copy.
     */
    public static Cursor cursorAt(int cellX, int cellY) {
        cursor.clear();
        cursor.left = cellX * 16 + 8;
        cursor.top = cellY * 16 + 8;
        return cursor;
    }

    static boolean inBounds(int cellX, int cellY) {
        if (cellX < 0 || cellY < 0 || cellX >= mapCols || cellY >= mapRows)
            return false;
        return true;
    }

    // Kind 1: tile byte; 2-4: bit fields of the flag word; 5-8: object id bytes per layer
    static void setCell(int cellX, int cellY, int kind, int value) {
        // Writes outside the map are ignored. All writes go to GameGraphics.screen.level rather
        // than to this instance.
        if (!inBounds(cellX, cellY))
            return;
        switch (kind) {
            case 1:
                GameGraphics.screen.level.cellTiles[cellX + cellY * mapCols] = (byte) value;
                break;

            case 2:
                // Each flag case first clears its own bit range and then ORs in the masked value,
                // so the other fields are kept. Value 0x13 stored as kind 2 keeps only 3.
                GameGraphics.screen.level.cellFlags[cellX + cellY * mapCols] &= 0xfff0;
                int index = cellX + cellY * mapCols;
                GameGraphics.screen.level.cellFlags[index] |= value & 0xf;
                break;

            case 3:
                GameGraphics.screen.level.cellFlags[cellX + cellY * mapCols] &= 0xfc0f;
                index = cellX + cellY * mapCols;
                GameGraphics.screen.level.cellFlags[index] |= (value & 0x3f) << 4;
                break;

            case 4:
                // Kind 4 fills bits 10 to 15, so values of 32 or more set the short's sign bit;
                // getCell masks after shifting, so the value reads back unchanged.
                GameGraphics.screen.level.cellFlags[cellX + cellY * mapCols] &= 0x3ff;
                index = cellX + cellY * mapCols;
                GameGraphics.screen.level.cellFlags[index] |= (value & 0x3f) << 10;
                break;

            case 5:
            case 6:
            case 7:
            case 8:
                // The byte shift is (kind - 5) * 8; kind 7 gives 16, so layer 2's id occupies bits
                // 16 to 23.
                int shift = kind - 5 << 3;
                GameGraphics.screen.level.cellExtras[cellX + cellY * mapCols] &= ~(255 << shift);
                int idx = cellX + cellY * mapCols;
                GameGraphics.screen.level.cellExtras[idx] |= (value & 255) << shift;
                break;
        }
    }

    static int getCell(int cellX, int cellY, int kind) {
        // While the cell arrays are null, every kind returns -1.
        if (GameGraphics.screen.level.cellFlags == null || GameGraphics.screen.level.cellTiles == null)
            return -1;
        int result = 0;

        if (inBounds(cellX, cellY)) {
            switch (kind) {
                case 1:
                    // The tile byte is masked to read as unsigned, 0 to 255.
                    result = GameGraphics.screen.level.cellTiles[cellX + cellY * mapCols] & 0xff;
                    break;

                case 2:
                    result = GameGraphics.screen.level.cellFlags[cellX + cellY * mapCols] & 0xf;
                    break;

                case 3:
                    result = GameGraphics.screen.level.cellFlags[cellX + cellY * mapCols] >> 4 & 0x3f;
                    break;

                case 4:
                    result = GameGraphics.screen.level.cellFlags[cellX + cellY * mapCols] >> 10 & 0x3f;
                    break;

                case 5:
                case 6:
                case 7:
                case 8:
                    int shift = kind - 5 << 3;
                    result = GameGraphics.screen.level.cellExtras[cellX + cellY * mapCols] >> shift & 0xff;
                    break;
            }
        } else {
            switch (kind) {
                case 2:
                    result = -1;
                    break;

                case 3:
                    result = 1;
                    break;
            }
        }

        return result;
    }

    /**
     * Fills the shared static scratch fields, so a second call overwrites the results of the
     * first.
     */
    static void loadCellInfo(int cellX, int cellY) {
        cellGround = getCell(cellX, cellY, 2);
        cellCollision = getCell(cellX, cellY, 3);
        cellTrigger = getCell(cellX, cellY, 4);
        for (int i = 0; i < 4; i++)
            cellObjectIds[i] = getCell(cellX, cellY, 5 + i);
    }

    /** Runs the script trigger of the hero's cell, as a step onto it does. */
    void checkTriggers() {
        loadCellInfo(GameCanvas.hero.tileX, GameCanvas.hero.tileY);
        // A trigger value of 0 means the cell has no script.
        if (cellTrigger != 0)
            GameCanvas.hero.triggerTile(cellTrigger);
    }

    /**
     * When the neighbour is off the map, returns false and leaves the previous cell info
     * untouched.
     */
    static boolean moveCursorLoad(int x, int y, int direction) {
        if (!moveCursor(x, y, direction))
            return false;
        loadCellInfo(cursor.left, cursor.top);
        return true;
    }

    /**
     * Returns -1 for a neighbour off the map, so for kind 3 the caller gets -1 there rather than
     * the 1 that getCell gives off the map.
     */
    static int moveCursorGetCell(int x, int y, int direction, int kind) {
        if (!moveCursor(x, y, direction))
            return -1;
        return getCell(cursor.left, cursor.top, kind);
    }

    /**
     * x and y are pixels, and the step is one cell: 0 up, 1 left, 2 down, 3 right. Any other
     * direction keeps the same cell. From (40,8), direction 0 reaches cell (2,-1), so the cursor
     * is set to (-1,-1) and false is returned.
     */
    public static boolean moveCursor(int x, int y, int direction) {
        cursor.setTile(x / 16, y / 16);
        switch (direction) {
            case 0:
                cursor.top--;
                break;
            case 1:
                cursor.left--;
                break;
            case 2:
                cursor.top++;
                break;
            case 3:
                cursor.left++;
                break;
        }
        if (!inBounds(cursor.left, cursor.top)) {
            cursor.setTile(-1, -1);
            return false;
        }
        return true;
    }

    /**
     * Moves the walker to the centre of the cell holding the pixel; x = 37 falls in cell 2, which
     * has its centre at 40.
     */
    public static void snapObjectToTile(Walker walker, int x, int y) {
        cursorAt(x / 16, y / 16);
        setObjectPosition(walker, cursor.left, cursor.top);
    }

    /**
     * Integer division rounds toward zero, so 37 gives 40, and any x from -15 to 15 gives 8.
     */
    public static int centerOfTileX(int x) {
        return 8 + x / 16 * 16;
    }

    /**
     * The test is strict: x = 44 with tolerance 4 is 4 away from the centre 40, so it returns
     * false.
     */
    public static boolean isNearCenterX(int x, int tolerance) {
        return Math.abs(x - centerOfTileX(x)) < tolerance;
    }

    public static int centerOfTile(int y) {
        return 8 + y / 16 * 16;
    }

    public static boolean isNearCenterY(int y, int tolerance) {
        return Math.abs(y - centerOfTile(y)) < tolerance;
    }

    /**
     * Only sets the velocity from the step that screen.computeStep works out; the origin is not
     * changed here.
     */
    public static void moveObjectPixels(Walker walker, int targetX, int targetY, int speed) {
        GameGraphics.screen.computeStep(walker.originX, walker.originY, targetX, targetY, speed);
        walker.velocityX = GameGraphics.screen.stepX;
        walker.velocityY = GameGraphics.screen.stepY;
    }

    /**
     * An object with sequenceIndex 0 always takes the kind-2 value of its new cell. Any other
     * object takes it only when that value is above 0 and the cell's layer-0 object byte is empty;
     * otherwise it keeps its previous cell value.
     */
    public static void setObjectPosition(Walker walker, int x, int y) {
        walker.tileX = x / 16;
        walker.tileY = y / 16;
        if (walker.sequenceIndex == 0) {
            walker.cell = getCell(walker.tileX, walker.tileY, 2);
        } else if (getCell(walker.tileX, walker.tileY, 2) > 0 && getCell(walker.tileX, walker.tileY, 5) == 0) {
            walker.cell = getCell(walker.tileX, walker.tileY, 2);
        }
        walker.setOrigin(x, y);
    }

    /**
     * Sets a target one cell, 16 pixels, further on in the given direction, clamped between 0 and
     * the map's pixel size. The object is not moved here.
     */
    public static void scrollObject(Walker walker, int x, int y, int direction) {
        cursor.setTile(x, y);

        switch (direction) {
            case 0:
                cursor.top = Math.max(0, cursor.top - 16);
                break;
            case 1:
                cursor.left = Math.max(0, cursor.left - 16);
                break;
            case 2:
                cursor.top = Math.min(mapPixelHeight, cursor.top + 16);
                break;
            case 3:
                cursor.left = Math.min(mapPixelWidth, cursor.left + 16);
                break;
        }

        walker.targetX = cursor.left;
        walker.targetY = cursor.top;
        walker.targetTileX = cursor.left / 16;
        walker.targetTileY = cursor.top / 16;
    }

    /**
     * Like scrollObject, but the moved coordinate is snapped to a cell centre: top 37 moving up
     * gives max(0, 21) = 21, which snaps to 24.
     */
    public static void scrollObjectSnapped(Walker walker, int x, int y, int direction) {
        cursor.setTile(x, y);

        switch (direction) {
            case 0:
                cursor.top = centerOfTile(Math.max(0, cursor.top - 16));
                break;
            case 1:
                cursor.left = centerOfTileX(Math.max(0, cursor.left - 16));
                break;
            case 2:
                cursor.top = centerOfTile(Math.min(mapPixelHeight, cursor.top + 16));
                break;
            case 3:
                cursor.left = centerOfTileX(Math.min(mapPixelWidth, cursor.left + 16));
                break;
        }

        walker.targetX = cursor.left;
        walker.targetY = cursor.top;
        walker.targetTileX = cursor.left / 16;
        walker.targetTileY = cursor.top / 16;
    }

    /**
     * Sets the cell fields before setObjectPosition, which reads them again from the pixel centre
     * that cursorAt gives.
     */
    public static void initObjectAt(Walker walker, int cellX, int cellY) {
        walker.tileX = cellX;
        walker.tileY = cellY;
        TileMap level = GameGraphics.screen.level;
        cursorAt(cellX, cellY);
        setObjectPosition(walker, cursor.left, cursor.top);
    }

    /**
     * Clears the id byte at the walker's current cell and layer, so it must run before tileX,
     * tileY or layer change.
     */
    public static void removeObjectCell(Walker walker) {
        setCell(walker.tileX, walker.tileY, walker.layer + 5, 0);
    }

    public static void clearCellAt(int cellX, int cellY, int layer) {
        setCell(cellX, cellY, layer + 5, 0);
    }

    public static void placeObjectCell(Walker walker) {
        setCellAt(walker.tileX, walker.tileY, walker.layer + 5, walker.objectId);
    }

    public static void setCellAt(int cellX, int cellY, int kind, int value) {
        setCell(cellX, cellY, kind, value);
    }

    /**
     * The old cell entry is removed under the old layer before the new layer is written and
     * placed.
     */
    public static void setObjectLayer(Walker walker, int layer) {
        removeObjectCell(walker);
        walker.layer = layer;
        placeObjectCell(walker);
    }

    /**
     * Clears the object's cell entry and then sets state 9, the state in which readMap leaves
     * objects out of the draw list.
     */
    public static void eraseObject(Walker walker) {
        clearCellAt(walker.tileX, walker.tileY, walker.layer);
        walker.enterState(9);
    }

    /**
     * The kind argument is a layer index from 0 to 3, turned into cell kinds 5 to 8.
     */
    public static Walker getObjectAt(int cellX, int cellY, int kind) {
        return getObjectById(getCell(cellX, cellY, kind + 5));
    }

    /**
     * Valid ids run from 1 to objectCount; 0, the empty cell marker, and any out-of-range id give
     * null.
     */
    public static Walker getObjectById(int objectId) {
        if (objectId <= 0 || objectId > objectCount)
            return null;
        return GameGraphics.screen.level.objects[objectId - 1];
    }

    static int getExtraOffset(int extraIndex) {
        if (extraIndex <= 0 || extraIndex >= extraCount)
            return 0;
        return extraOffsets[extraIndex];
    }

    /**
     * These helpers pull fixed bit fields out of a packed int; getBits16to31 of 0x12345678, for
     * example, returns 0x1234.
     */
    static int getLowNibble(int value) {
        return value & 0xf;
    }

    static int getTileLayer(int packed) {
        return packed >> 4 & 0xff;
    }

    static int getTileGroup(int packed) {
        return packed >> 4 & 0xff;
    }

    static int getBits16to23(int packed) {
        return packed >> 16 & 0xff;
    }

    static int getByte24(int packed) {
        return packed >> 24 & 0xff;
    }

    static int getTileKind(int packed) {
        return packed >> 4 & 0xff;
    }

    static int getSecondByte(int packed) {
        return packed >> 16 & 0xff;
    }

    static int getBits16to31(int packed) {
        return packed >> 16 & 0xffff;
    }

    public void scanObjects(int kind, int flag) {
        for (int i = 0; i < objectCount; i++)
            if (objects[i] == null || objects[i].sequenceIndex == kind) {}
    }

    /**
     * A ring-buffer queue of cell indices and a per-cell flag word used by findPath. Both are
     * reallocated by initQueue on each search.
     */
    int queueSize;
    int queueHead;
    int queueTail;
    short[] searchFlags;
    short[] searchQueue;
    int pathStartX;
    int pathStartY;
    int pathTargetX;
    int pathTargetY;

    /**
     * searchFlags is sized by cellCount, so the arrays belong to the map that is loaded when the
     * search starts.
     */
    void initQueue(int size) {
        queueSize = size;
        searchQueue = new short[queueSize];
        queueTail = 0;
        queueHead = 0;
        searchFlags = new short[cellCount];
    }

    void clearSearch() {
        searchFlags = null;
        searchQueue = null;
    }

    /**
     * One slot always stays empty so full and empty can be told apart. With size 4 and head 0, a
     * tail of 3 is full while holding 3 entries.
     */
    boolean isQueueFull() {
        return (queueHead + queueSize - 1) % queueSize == queueTail;
    }

    boolean isQueueEmpty() {
        return queueHead == queueTail;
    }

    /**
     * Each enqueued cell is marked visited. An entry offered while the queue is full is dropped
     * without notice.
     */
    void enqueue(short packed) {
        if (isQueueFull())
            return;
        markVisited(indexToX(packed), indexToY(packed));
        searchQueue[queueTail] = packed;
        queueTail = (queueTail + 1) % queueSize;
    }

    /**
     * Returns 0 when the queue is empty, the same value as cell index 0, so callers test
     * isQueueEmpty first, as findPath does.
     */
    short dequeue() {
        int value = 0;
        if (isQueueEmpty()) {
            return (short) value;
        } else {
            value = searchQueue[queueHead];
            queueHead = (queueHead + 1) % queueSize;
            return (short) value;
        }
    }

    // Search flags per cell: bit 15 visited, bit 14 closed, bits 7-13 parent x, bits 0-6 parent y
    void markVisited(int cellX, int cellY) {
        int idx = toIndex(cellX, cellY);
        // -32769 is every bit but bit 15, so the visited bit is cleared and then set. Setting bit
        // 15 makes the short negative, which isVisited handles by masking after the shift.
        searchFlags[idx] &= -32769;
        int bit = 1 << 15;
        searchFlags[idx] |= bit;
    }

    boolean isVisited(int cellX, int cellY) {
        return (searchFlags[toIndex(cellX, cellY)] >> 15 & 1) == 1;
    }

    void markClosed(int cellX, int cellY) {
        int idx = toIndex(cellX, cellY);
        // -16385 clears only bit 14 before the closed bit is set.
        searchFlags[idx] &= -16385;
        int bit = 1 << 14;
        searchFlags[idx] |= bit;
    }

    boolean isClosed(int cellX, int cellY) {
        return (searchFlags[toIndex(cellX, cellY)] >> 14 & 1) == 1;
    }

    /**
     * Parent coordinates keep 7 bits each, so only values from 0 to 127 round-trip.
     */
    void setSearchParent(int cellX, int cellY, int parentX, int parentY) {
        short idx = toIndex(cellX, cellY);
        searchFlags[idx] &= ~0x3f80;
        searchFlags[idx] |= (parentX & 127) << 7;
        searchFlags[idx] &= -128;
        searchFlags[idx] |= parentY & 127;
    }

    int getParentX(int cellX, int cellY) {
        return searchFlags[toIndex(cellX, cellY)] >> 7 & 127;
    }

    int getParentY(int cellX, int cellY) {
        return searchFlags[toIndex(cellX, cellY)] & 127;
    }

    /**
     * Indices above 32767 turn negative in the short. indexToX and indexToY mask with 0xffff to
     * read them back unsigned, so up to 65535 cells can be addressed.
     */
    short toIndex(int cellX, int cellY) {
        return (short) (cellX + cellY * mapCols);
    }

    int indexToX(short idx) {
        return (idx & '\uffff') % mapCols;
    }

    int indexToY(short idx) {
        return (idx & '\uffff') / mapCols;
    }

    // Breadth-first search over passable cells
    short[] findPath(Walker walker, int startX, int startY, int endX, int endY) {
        if (startX == endX && startY == endY)
            return null;
        initQueue(cellCount);
        pathStartX = startX;
        pathStartY = startY;
        int startIdx = 0;
        startIdx = toIndex(pathStartX, pathStartY);
        pathTargetX = endX;
        pathTargetY = endY;
        enqueue((short) startIdx);
        while (!isQueueEmpty()) {
            startIdx = dequeue();
            int curX = indexToX((short) startIdx);
            int curY = indexToY((short) startIdx);
            markClosed(curX, curY);

            for (int dir = 0; dir < 4; dir++) {
                int nx = curX + dirDx[dir];
                int ny = curY + dirDy[dir];
                if (inBounds(nx, ny)) {
                    // A blocked neighbour is marked closed so that it is not tested again from
                    // another cell.
                    if (!isPassable(walker, nx, ny)) {
                        markClosed(nx, ny);
                    } else {
                        // The target is checked before the visited test, so the search ends the
                        // first time it is reached from any neighbour.
                        if (nx == pathTargetX && ny == pathTargetY) {
                            int step = 0;
                            startIdx = toIndex(nx, ny);
                            setSearchParent(nx, ny, curX, curY);
                            return buildPath();
                        }

                        if (!isClosed(nx, ny) && !isVisited(nx, ny)) {
                            int step = 0;
                            startIdx = toIndex(nx, ny);
                            setSearchParent(nx, ny, curX, curY);
                            enqueue((short) startIdx);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * The first four entries are up, left, down and right; the last four are diagonal steps that
     * findPath does not use.
     */
    static int[] dirDx = new int[] { 0, -1, 0, 1, -1, -1, 1, 1 };
    static int[] dirDy = new int[] { -1, 0, 1, 0, -1, 1, 1, -1 };

    /**
     * Only a collision value of 0 passes. A cell off the map reads as 1, so it is blocked.
     */
    boolean isPassable(Walker walker, int cellX, int cellY) {
        int passability = getCell(cellX, cellY, 3);
        switch (passability) {
            case 0:
                return true;
        }
        return false;
    }

    // Each entry packs x in the high byte and y in the low byte, from start to target
    short[] buildPath() {
        // The first walk follows parents back from the target to count the steps. The start's own
        // parent is never read in this walk, because the loop stops on reaching the start.
        int pathLen = 0;
        int backX = pathTargetX;

        int backY;
        for (backY = pathTargetY; backX != pathStartX || backY != pathStartY; pathLen++) {
            int parentX = getParentX(backX, backY);
            int parentY = getParentY(backX, backY);
            backX = parentX;
            backY = parentY;
        }

        backX = pathLen + 1;
        short[] result = new short[backX];
        backX = pathTargetX;
        backY = pathTargetY;

        // Filled from the end backward, so index 0 holds the start and the last entry holds the
        // target. For start (2,2) and target (4,2), the result is (2,2), (3,2), (4,2), with (3,2)
        // stored as 0x0302.
        for (int i = pathLen; i >= 0; i--) {
            result[i] = 0;
            result[i] |= (backX & 255) << 8;
            result[i] |= backY & 255;
            int parentX = getParentX(backX, backY);
            int parentY = getParentY(backX, backY);
            backX = parentX;
            backY = parentY;
        }

        clearSearch();
        return result;
    }

    /**
     * With snapToTile set, cellX and cellY are cells and the target is their centre pixel.
     * Otherwise they are used directly as pixel coordinates. Each matching object gets a target
     * and a velocity at speed 1024 and enters state 8, and the method returns true if any object
     * matched.
     */
    public boolean placeObjectsOfType(int objectType, int group, int cellX, int cellY, boolean snapToTile) {
        boolean result = false;

        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i].sequenceIndex == objectType) {
                // A negative groupId matches any group.
                if (objects[i].groupId >= 0 && objects[i].groupId != group)
                    continue;

                if (snapToTile) {
                    cursorAt(cellX, cellY);
                } else {
                    cursor.left = cellX;
                    cursor.top = cellY;
                }

                objects[i].targetX = cursor.left;
                objects[i].targetY = cursor.top;
                moveObjectPixels(objects[i], cursor.left, cursor.top, 1024);

                if (snapToTile) {
                    objects[i].direction = objects[i].getRelativeDirection(cellX, cellY);
                }

                objects[i].enterState(8);
                result = true;
            }
        }

        return result;
    }

    /**
     * Only objectType decides the result: true when any non-null object has that sequenceIndex.
     */
    public boolean hasObjectOfType(int objectType, int group, int extraParam, boolean strict) {
        boolean result = false;
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i].sequenceIndex == objectType) {
                result = true;
            }
        }
        return result;
    }

    /**
     * active == 1 shows the matching objects, and any other value hides them.
     */
    public void setObjectsActive(int objectType, int group, int active) {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i].sequenceIndex == objectType) {
                // Kinds 60 to 64 ignore the group. Any other kind is cast to Creature, and its
                // groupId must match.
                if (objectType >= 60 && objectType <= 64) {
                    objects[i].drawing = active == 1;
                } else if (((Creature) objects[i]).groupId == group) {
                    objects[i].drawing = active == 1;
                }
            }
        }
    }

    boolean dirty = false;
    int pendingY;

    // Simple exchange sort by draw order
    void sortObjects() {
        // Each pass compares the object at position i with every later one and swaps whenever the
        // later one sorts first, so after pass i, position i holds the earliest remaining object.
        // The cost is quadratic in the list size.
        int size = objectList.size();

        for (int i = 0; i < size; i++) {
            Walker current = (Walker) objectList.elementAt(i);

            for (int j = i + 1; j < size; j++) {
                Walker candidate = (Walker) objectList.elementAt(j);
                if (isBefore(candidate, current)) {
                    swapObjects(i, j);
                    current = (Walker) objectList.elementAt(i);
                }
                candidate = null;
            }

            current = null;
        }
    }

    /**
     * Objects are ordered by layer, then originY, then tileY. Kind 99 comes after any other object
     * that ties on all three.
     */
    boolean isBefore(Walker a, Walker b) {
        if (a.layer < b.layer)
            return true;
        if (a.layer > b.layer)
            return false;
        if (a.originY < b.originY)
            return true;
        if (a.originY > b.originY)
            return false;
        if (a.tileY < b.tileY)
            return true;
        if (a.tileY > b.tileY)
            return false;
        if (b.sequenceIndex == 99)
            return true;
        if (a.sequenceIndex == 99)
            return false;
        return false;
    }

    /**
     * Exchanges two draw-list entries in place; the contents of the objects are not changed.
     */
    void swapObjects(int idx1, int idx2) {
        Walker temp = (Walker) objectList.elementAt(idx1);
        objectList.setElementAt((Walker) objectList.elementAt(idx2), idx1);
        objectList.setElementAt(temp, idx2);
    }

    /**
     * The walker must be a Creature, because the casts below throw for any other Walker. Subtype
     * 12 also sets a screen flag and starts script block 62.
     */
    void activateObject(Walker walker) {
        walker.enterState(2);
        GameGraphics.screen.addItem(((Creature) walker).subtype, ((Creature) walker).variant, true);
        if (((Creature) walker).subtype == 12) {
            GameGraphics.screen.setFlagAt(0, 19, true);
            GameGraphics.screen.startScriptBlock(62);
        }
    }

    void refreshObjectsByFlag(int flagId) {
        // Does nothing while the event is set. Otherwise it returns each object with sequenceIndex
        // up to 53, subtype equal to flagId and state 0 to its home cell, layer, direction and
        // state.
        if (GameGraphics.screen.events[flagId])
            return;

        GameGraphics.screen.hero.cancelInteraction();

        for (int i = 0; i < objectCount; i++) {
            if (objects[i] == null || objects[i].sequenceIndex > 53 || objects[i].subtype != flagId || objects[i].objectState != 0)
                continue;

            switch (objects[i].sequenceIndex) {
                case 99:
                    break;

                default:
                    // The cell entry is cleared at the old position and layer, and placed again
                    // only after the home layer is set, so the id never stays behind in a stale
                    // cell.
                    removeObjectCell(objects[i]);
                    initObjectAt(objects[i], ((Creature) objects[i]).homeTileX, ((Creature) objects[i]).homeTileY);
                    objects[i].layer = ((Creature) objects[i]).homeLayer;
                    placeObjectCell(objects[i]);
                    ((Creature) objects[i]).setDirectionAndState(((Creature) objects[i]).homeDirection, ((Creature) objects[i]).homeState);
                    objects[i].resetOffset();
                    break;
            }
        }

        // Forces a full repaint of the back buffer on the next updateView.
        redrawAll = true;
    }

    /**
     * Read by readMap for items and actors. It is set by unlockAbilities and not reset here, so it
     * affects every later map load.
     */
    boolean scriptedMode;

    /**
     * Sets scriptedMode and a fixed group of screen events and flags in one step.
     */
    public void unlockAbilities() {
        scriptedMode = true;
        GameGraphics.screen.events[10] = true;
        GameGraphics.screen.events[30] = true;
        GameGraphics.screen.events[31] = true;
        GameGraphics.screen.events[32] = true;
        GameGraphics.screen.flags[21] = true;
        GameGraphics.screen.flags[22] = true;
        GameGraphics.screen.flags[23] = true;
        GameGraphics.screen.flags[24] = true;
    }
}
