import java.io.DataInputStream;

/**
 * The story script: numbered blocks of commands read from /res/date/sc.dat.
 *
 * <pre>
 * short blockCount
 * blockCount x { short id; short length; length bytes of commands }
 * a command: byte opcode, then its arguments, each a short
 * </pre>
 *
 * state 0: idle; 1: running (runLoop executes commands each frame); 2: waiting for an outside
 * event (a dialog closing, a camera pan or a walk arriving), whose end calls resume(); 3: a timed
 * wait, resumed by the game loop when delay reaches 0. A block that opens a screen taking keys
 * (the shop, the map overview) waits at state 0, so that keys reach it, and its exit resumes.
 */
public class ScriptRunner {
    static final int END = 0;
    static final int DIALOG = 1;          // type, t.dat string, hint: waits for the dialog to close
    static final int SET_FLAG = 2;        // flag, value
    static final int IF_NOT = 3;          // condition, value, target: jumps when checkCondition differs
    static final int SET_OPTION = 4;      // value, option
    static final int SHOP = 5;            // mode: waits for the shop's exit
    static final int MAP_OVERVIEW = 6;    // waits for the overview's exit
    static final int PAN_CAMERA = 7;      // tile x, y: waits for the camera to arrive
    static final int NEXT_SCENE = 8;      // scene, fade: goes on at once; a WAIT after it lets a fade end first
    static final int ENTER_MAP = 9;       // map, tile x, y, direction, delayed
    static final int PLACE_OBJECTS = 10;  // kind, group, x, y, snap: waits for their arrival
    static final int SET_ACTIVE = 11;     // kind, group, on
    static final int REFRESH_OBJECTS = 12; // event
    static final int UNLOCK_ABILITIES = 13;
    static final int WALK_HERO = 14;      // tile x, y: waits for the hero's arrival
    static final int SUBTRACT_STAMINA = 15; // amount
    static final int ADD_ITEM = 16;       // id, count, message: a message waits to be closed
    static final int SET_FLAG_AT = 17;    // table, index, value
    static final int RESET_FLAGS = 18;    // which
    static final int SWITCH_SCENE = 19;   // scene, transition
    static final int PLAY_TRACK = 20;     // track, loops
    static final int STOP_TRACK = 21;
    static final int SET_CHAPTER = 22;    // chapter
    static final int WAIT = 23;           // frames
    static final int ZOOM = 24;           // growing, on the hero: the view opens from (or closes on) the hero

    static int state;
    static int delay;

    static byte[][] blocks = new byte[0][];
    static byte[] block;
    static int pc;

    static void loadDefaultScript() {
        try {
            DataInputStream in = GameGraphics.openResource("/res/date/sc.dat");
            int count = in.readShort();
            blocks = new byte[GameCanvas.FLAG_COUNT][];
            for (int i = 0; i < count; i++) {
                int id = in.readShort();
                blocks[id] = new byte[in.readShort()];
                in.readFully(blocks[id]);
            }
            in.close();
        } catch (Exception e) {
            System.out.println("Error! === LoadScript");
        }
        state = 0;
        block = null;
    }

    /** A block that does not exist starts nothing. */
    static void startBlock(int id) {
        if (id < 0 || id >= blocks.length || blocks[id] == null) {
            return;
        }
        block = blocks[id];
        pc = 0;
        delay = 0;
        state = 1;
    }

    /** Goes on after a wait; with no block waiting it does nothing. */
    static void resume() {
        if (block != null && state != 1) {
            state = 1;
        }
    }

    static void runLoop() {
        while (state == 1) {
            if (block == null || pc >= block.length) {
                block = null;
                state = 0;
                return;
            }
            execute(block[pc++]);
        }
    }

    static int next() {
        int value = (short) (((block[pc] & 0xff) << 8) | (block[pc + 1] & 0xff));
        pc += 2;
        return value;
    }

    static void execute(int opcode) {
        GameCanvas screen = GameGraphics.screen;
        switch (opcode) {
            case END:
                block = null;
                state = 0;
                break;
            case DIALOG: {
                int type = next();
                String text = GameGraphics.getString(next());
                screen.scene.showDialog(type, text, next() != 0);
                state = 2;
                break;
            }
            case SET_FLAG: {
                int flag = next();
                screen.setFlag(flag, next());
                break;
            }
            case IF_NOT: {
                int condition = next();
                int value = next();
                int target = next();
                if (screen.checkCondition(condition) != value) {
                    pc = target;
                }
                break;
            }
            case SET_OPTION: {
                int value = next();
                screen.setOption(value, next());
                break;
            }
            case SHOP:
                screen.startShop(next());
                state = 0;
                break;
            case MAP_OVERVIEW:
                screen.setupGrid();
                state = 0;
                break;
            case PAN_CAMERA: {
                int x = next();
                screen.setTarget(x, next());
                state = 2;
                break;
            }
            case NEXT_SCENE: {
                int scene = next();
                screen.setNextScene(scene, next() != 0);
                break;
            }
            case ENTER_MAP: {
                int map = next();
                int x = next();
                int y = next();
                int dir = next();
                screen.level.enter(map, x, y, dir, next() != 0);
                break;
            }
            case PLACE_OBJECTS: {
                int kind = next();
                int group = next();
                int x = next();
                int y = next();
                if (screen.level.placeObjectsOfType(kind, group, x, y, next() != 0)) {
                    state = 2;
                }
                break;
            }
            case SET_ACTIVE: {
                int kind = next();
                int group = next();
                screen.level.setObjectsActive(kind, group, next());
                break;
            }
            case REFRESH_OBJECTS:
                screen.level.refreshObjectsByFlag(next());
                break;
            case UNLOCK_ABILITIES:
                screen.level.unlockAbilities();
                break;
            case WALK_HERO: {
                int x = next();
                GameCanvas.hero.beginPath(x, next());
                state = 2;
                break;
            }
            case SUBTRACT_STAMINA:
                GameCanvas.hero.addEnergy(next());
                break;
            case ADD_ITEM: {
                int id = next();
                int count = next();
                boolean message = next() != 0;
                screen.addItem(id, count, message);
                if (message) {
                    state = 2;
                }
                break;
            }
            case SET_FLAG_AT: {
                int table = next();
                int index = next();
                screen.setFlagAt(table, index, next() != 0);
                break;
            }
            case RESET_FLAGS:
                screen.clearEventTables(next());
                break;
            case SWITCH_SCENE: {
                int scene = next();
                screen.switchScene(scene, next());
                break;
            }
            case PLAY_TRACK: {
                int track = next();
                screen.playTrack(track, next());
                break;
            }
            case STOP_TRACK:
                screen.stopTrack();
                break;
            case SET_CHAPTER:
                GameCanvas.chapter = next();
                break;
            case WAIT:
                delay = next();
                state = 3;
                break;
            case ZOOM: {
                boolean growing = next() != 0;
                screen.scene.setZoom(growing, next() != 0);
                break;
            }
            default:
                System.out.println("Error! === Script opcode " + opcode);
                block = null;
                state = 0;
        }
    }
}
