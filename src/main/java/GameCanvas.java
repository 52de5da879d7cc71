/*
 * Runs the game's full-screen canvas: a thread started by the constructor calls runFrame, repaints
 * and then waits out at least frameDelayMs per frame, while paint draws whatever the current stage
 * and sub-scene select. keyPressed and keyReleased write input into GameGraphics.layout[0..3], and
 * once per frame updateKeyEdges turns it into the pressedMask that every handler tests through
 * isJustPressed. Stage and sub-scene changes go through changeState and switchScene. Each either
 * switches at once or queues its target behind a particle transition, and finishTransition
 * completes that transition by reading GameGraphics.pendingAction. The same object also keeps the
 * save record, the music players, the shop and equipment menus with their price and stat tables,
 * the event and flag tables that scripts test, and a camera that follows the hero or a fixed
 * point.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * As Runnable it is the body of the frame loop, and as PlayerListener it receives the media events
 * that drive music looping and error recovery; the constructor stores this instance in
 * GameGraphics.screen.
 */
public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

    /**
     * Values for state, which paint and runFrame switch on. STAGE_INIT builds the GameScreen on
     * the first frame, STAGE_END sets quitRequested, and STAGE_LOADING only paints. STAGE_RESERVED
     * has no case in either switch.
     */
    public static final int STAGE_INIT = 1, STAGE_TITLE = 2,

    STAGE_LOADING = 3, STAGE_MAIN_MENU = 4,

    STAGE_IN_GAME = 5,

    STAGE_SOUND = 6,

    STAGE_HELP = 8, STAGE_SAVE = 9,

    STAGE_GAME_MENU = 20,

    STAGE_RESERVED = 25,

    STAGE_END = 100;

    public static final int CREATURE_NONE = 0, weapon = 1, shield = 3,

    safeZone = 4, shopZone = 5, trigger = 6,

    hitZone = 7, healZone = 8, questLead = 9,
    keyZone = 10,
     num = 11, key = 12;

    public static final int QUEST_DEV = 0,
            QUEST_REGULAR = 1, QUEST_DESTROY = 2;

    public static final int MAP_SELF = 0, MAP_BOTH = 1;

    int pauseTimer;
    int keyMask;
    /**
     * Frame numbers from GameGraphics.frameCounter at the latest press and release. keyPressed
     * stores their gap in layout[3] and keyReleased stores the held time in layout[2], both
     * counted in frames.
     */
    long pressTime;
    long releaseTime;
    boolean needsRedraw;
    boolean visible;
    boolean paused;
    /**
     * Minimum frame length in milliseconds. After each frame, run yields in a loop until this much
     * time has passed, so logic runs at most about 12 frames per second.
     */
    long frameDelayMs = 83L;
    static final int FRAME_TICKS = 12;
    static Graphics currentGraphics;  // 当前绘制目标
    /**
     * Current stage, one of the STAGE_ values. enterState writes it last, after the entry work, so
     * code called during entry still sees the old stage.
     */
    int state;
    /**
     * Sub-scene inside STAGE_IN_GAME that updateScene and paintScene switch on: 0 world, 1, 8 and
     * 9 scrolling text, 4 camera pan, 7 panel scene, 10 shop, 11 equipment menu, 12 map grid.
     */
    int currentScene = 0;
    /**
     * Variant of sub-scene 7. Only subState 0 has code in applyScene, updateActors and paintScene,
     * and finishTransition sets it from queuedSubState.
     */
    int subState = 0;
    int menuCursor = 0;
    int menuColumns = 2;
    int menuOffset = 0;
    /**
     * Created in initGame. Most methods here use it without a null check, so they may only run
     * after the title stage has loaded.
     */
    public static PlayerCharacter hero; // 玩家角色实例
    public static Actor boss;
    public static int knockbackCooldown = 0;
    /**
     * MovingUnit objects kept outside the map's object table. updateWorldItems ticks them and
     * removes any in state 9, renderWorldItems draws them after the map objects, and clearSaveData
     * empties the vector.
     */
    Vector worldItems = new Vector();
    /**
     * Built on the first STAGE_INIT frame. paint and runFrame call into it for menus, dialogs and
     * the HUD, and only the dialog layer in paint checks it for null.
     */
    GameScreen scene;
    /**
     * Created in initGame. It holds the object table, the drawing list and the saved per-map
     * tables that the world update and the save code use.
     */
    TileMap level;
    /**
     * Created on the first map-3 frame while event 6 is unset, and dropped once event 6 is set.
     * drawWorldFrame keeps its origin in world coordinates and wraps it around the view.
     */
    SpriteAnimator scrollingOverlay;
    static boolean keyHeldFlag;
    /**
     * Starts false, so keyPressed records nothing until keyReleased or clearKeys sets it.
     * enterState calls clearKeys, so entering the title stage arms it.
     */
    static boolean keyReadyFlag;
    /**
     * Bits that turned on in this frame, computed by updateKeyEdges from layout[0] and layout[1];
     * isJustPressed reads it.
     */
    static int pressedMask;
    static boolean dropHeldKeys;
    public static final int MAX_SLOTS_UNUSED = 8;
    /**
     * Stack of earlier stages, one byte each and eight deep. pushState adds to it, popState
     * restores state from the top, and clearStack empties it when the main menu is entered.
     */
    byte[] stateStack;
    /**
     * Index of the top entry; -1 means the stack is empty.
     */
    int stackTop = -1;
    /**
     * The one sub-scene that restoreScene returns to. It holds a single value, so saveScene calls
     * do not nest.
     */
    int savedScene;
    /**
     * resetGame clears it and a successful load sets it.
     */
    boolean hudShown;
    boolean saveFlag;
    RecordStore saveStore;
    /**
     * True once the record store holds any record. initGame sets it from hasSaveRecord and each
     * save sets it. It picks setRecord over addRecord when saving, and the whole read branch of
     * saveOrLoad depends on it.
     */
    boolean saveExists = false;
    boolean saveEnabled = false;
    int musicVolume = 1;
    /**
     * While true, canSave refuses. loadGame and entry to the main menu clear it.
     */
    boolean bossFightActive;
    /**
     * Stage that finishTransition enters when pendingAction is 1.
     */
    int queuedState;
    /**
     * Sub-scene that finishTransition applies when pendingAction is 2; an immediate switchScene
     * sets it to -1.
     */
    int sceneArg;
    /**
     * Background layers of scene 7. drawBackground draws each twice, one screen width apart, and
     * scrollBackground moves A by 3 pixels and B by 1 pixel per frame.
     */
    SpriteAnimator panelA;
    SpriteAnimator panelB;
    public String LOADING_TEXT = "数据载入中";
    public int loadProgress = 0;
    /**
     * While set, the pause screen shows SHOP_TEXTS[14] in place of string 11; resuming from pause
     * clears it.
     */
    boolean savedNotice;
    int pageStep;
    /**
     * Last step from computeStep in 8.8 fixed point, where 256 is one pixel; moveToward shifts
     * each right by 8 to get whole pixels.
     */
    int stepX;
    int stepY;
    /**
     * The view rectangle in world pixels, 240 x 272. left and top are the camera corner that
     * drawing subtracts, and moveCursor keeps them inside mapRect's range.
     */
    Cursor cursorRect;
    /**
     * Center of cursorRect. moveCursor keeps the two in step, and every camera step starts from
     * here.
     */
    Cursor viewCenter;
    /**
     * Range for the view corner: left runs from mapRect.left to left + width, and top from
     * mapRect.top to top + height.
     */
    Cursor mapRect;
    /**
     * 0 makes the camera follow the hero and 1 makes it head for targetX and targetY. updateWorld
     * reads it only while ScriptRunner.state is 0.
     */
    int targetMode;
    int targetX;
    int targetY;
    int cameraX;
    /**
     * Camera speed in 8.8 fixed point: 2048 is 8 pixels per frame.
     */
    int cameraSpeed = 2048;
    int moveCounter;
    int moveLimit;
    /**
     * Point that scene 4 moves the view center toward; setTarget sets it.
     */
    int lastTargetX;
    int lastTargetY;
    /**
     * subState applied when a pendingAction-4 transition ends.
     */
    int queuedSubState;
    /**
     * Track whose player stopTrack, pauseMusic and adjustVolume act on; -1 until a track has been
     * played.
     */
    int musicIndex = -1;
    /**
     * Track that resetMusic restarts after a pause or a music error; -1 until playTrack has run.
     */
    int lastMusicIndex = -1;
    /**
     * Replays left: -1 loops forever, 0 means none, and n makes playerUpdate rewind and restart
     * the track n more times.
     */
    int loopCount = 0;
    static int MUSIC_COUNT = 6;
    /**
     * Set when playTrack fails or an error event arrives. playTrack does nothing while it is set;
     * runFrame clears it and retries once audioReady is true and the stage is at least
     * STAGE_MAIN_MENU.
     */
    boolean musicError;
    /**
     * The deviceUnavailable and deviceAvailable events clear and set it, and playTrack does
     * nothing while it is false.
     */
    boolean audioReady = true;
    /**
     * One Player per track, loaded as MIDI from /res/date/<n>.mid. stopTrack closes and nulls an
     * entry and playTrack builds it again on demand; releaseMusic nulls the whole array.
     */
    static Player[] players = new Player[MUSIC_COUNT];
    /**
     * Volume step from 0 to 5; VolumeControl receives volume * 20, so 0 to 100.
     */
    int volume;
    /**
     * Owned count per item id, 0 to 47. The same id indexes itemPrices (two values per id),
     * itemStats (three per id) and the word table. rebuildLists groups ids 0-14, 15-26, 27-33 and
     * 34-47, and the whole array is saved as bytes.
     */
    public static byte[] itemCounts = new byte[48];
    public final byte BYTE_A = 14;
    public final byte BYTE_B = 26;
    public final byte BYTE_C = 33;
    public final byte BYTE_D = 47;
    public boolean listDirty;//列表脏标志
    /**
     * Pairs of (id, count) built by rebuildLists, so each length is twice the number of owned ids
     * in its group; row i reads [2i] and [2i + 1].
     */
    public byte[] ownedWeapons;
    public byte[] ownedArmor;
    public byte[] ownedMagic;
    public byte[] ownedItems;
    public byte ownedWeaponCount;
    public byte ownedArmorCount;
    public byte ownedMagicCount;
    public byte ownedItemCount;
    /**
     * Two prices per item id. [2*id] is charged when an item is added in the shop with buyMode
     * set; [2*id+1] is paid out when it is removed. A zero second price means the item cannot be
     * removed. Example: id 1 has 80 at index 2 and 40 at index 3.
     */
    public short itemPrices[] = {60, 30, 80, 40, 150, 60, 200, 80, 600, 120, 600, 120, 800, 200, 1500, 300, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 200, 50, 300, 60, 400, 70, 500, 100, 800, 150, 1000, 200, 1500, 300, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 30, 300, 60, 500, 100, 100, 30, 300, 60,
        500, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Three values per item id, starting at 3 * id. For weapon and armor rows they are min, max
     * and a resist code split into tens and units. For usable items below id 40 the first two are
     * the hp and mana gains.
     */
    public short itemStats[] = {8, 12, -1, 10, 15, -1, 12, 16, -1, 8, 12, 5, 15, 20, -1, 13, 18, 35, 8, 28, -1, 8, 14, -1, 13,
        17, 8, 15, 19, 18, 15, 20, 35, 19, 25, 20, 0, 0, -1, 33, 38, -1, 20, 25, 18, 1, 1, -1, 1, 2, -1, 2, 2,
        -1, 1, 1, 11, 2, 3, -1, 3, 3, -1, 4, 6, -1, 2, 2, 12, 1, 3, 22, 5, 5, -1, 2, 3, 2, 3, 3, 48, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 0, 0, 100, 0, 0, 200, 0, 0, 0, 50, 0, 0, 100, 0,
        0, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Starts at 5000, and clearSaveData puts it back to 5000. Shop trades and addItem with id 48
     * change it.
     */
    static int gold = 5000;
    /**
     * Item group the shop shows. loadItemList picks the stock by it and SHOP_TEXTS[shopMode]
     * titles the page. Only mode 2 lets the player buy an item already owned, or more than one at
     * a time.
     */
    static int shopMode;
    static final byte MODE_BUY = 0, MODE_SELL = 1, MODE_EQUIP = 2, MODE_USE = 3;
    /**
     * True to buy, false to sell. It is toggled on the first shop step and selects the price
     * column, the list source and the pop-up texts.
     */
    boolean buyMode;
    /**
     * Yes or no choice in the trade confirm step; each entry into that step starts on no.
     */
    boolean confirmYes;
    /**
     * Item count for the current trade. It starts at 1 and is bounded by gold and a total under 99
     * when buying, or by the number owned when selling.
     */
    static byte tradeQuantity;
    /**
     * Item id picked on the list step; the quantity, confirm and detail code read it.
     */
    static byte selectedItem;
    /**
     * Shop step: 0 buy or sell choice, 1 list, 2 quantity, 3 yes or no, 4 refusal message.
     */
    static byte shopStep;
    final byte FLAG_FIRST = 0, FLAG_SECOND = 1, FLAG_THIRD = 2, FLAG_FOURTH = 3, FLAG_FIFTH = 4;
    SpriteAnimator shopSprite;
    /**
     * Travel of the scroll thumb in pixels, so scrollMax is scrollMin + 109.
     */
    final byte SCROLL_LENGTH = 109;
    /**
     * Thumb move per page, computed by setPageStep.
     */
    short scrollStep;
    /**
     * Rows per page. Both list views draw at most 6 rows and turn the page when the selection
     * crosses a multiple of 6.
     */
    final byte ITEM_ROW_STEP = 6;
    /**
     * Index of the first visible row; the input code moves it by whole pages of 6.
     */
    byte pageBase;
    /**
     * Selected row as an index into the whole list, across all pages.
     */
    byte selectedRow;
    final byte ITEM_COLUMN = 2,
            ITEM_SIZE = 4,
            ITEM_PAD = 5,
            ITEM_GAP = 6,
            ITEM_LEFT = 3,
            ITEM_RIGHT = 7,
            ITEM_TOP = 8,
            ITEM_BOTTOM = 0,
            ITEM_WIDTH = 10,
            ITEM_HEIGHT = 9, ITEM_COUNT = 11;
    /**
     * Screen layout in pixels. Several values come from GameGraphics.layout[4] and [5], the screen
     * width and height, so those entries must be set before this object is built. panelY is height
     * - 101, panelBaseY is panelY - 149, rowStartY is panelBaseY + 3 and infoY is panelBaseY - 29.
     * The scroll range runs from fieldY + 12 to fieldY + 121.
     */
    final short CENTER_BOX_W = 100,
            CENTER_BOX_H = 45,
            CENTER_X = (short) (GameGraphics.layout[4] - CENTER_BOX_W >> 1) /*x居中*/,
            CENTER_Y = (short) (GameGraphics.layout[5] - CENTER_BOX_H >> 1) /*y居中*/,
            BTN_H = 238, BTN_Y = 77, BTN_GAP = 1, panelY = (short) (GameGraphics.layout[5] - 24 - BTN_Y),
            BTN_W = 222, PANEL_W = 149, PANEL_H = 1,
            panelBaseY = (short) (panelY - PANEL_W),// 面板基准y坐标
            INNER_PAD = 4, rowStartY = (short) (panelBaseY + 3),  // 列表起始y
            INNER_H = 216, menuSel = 24, BOX_LINE = 4, boxX = (short) (panelBaseY + 3), BOX_PAD = 4,
            boxRightX = (short) (panelY + 3), ICON_W = 49, menuX = (short) (GameGraphics.layout[4] - ICON_W >> 1), MARGIN = 9, PANEL_ROWS = 59, BAR_H = 29,
            LINE_W = 1, infoY = (short) (panelBaseY - BAR_H), BOX_Y = 223, fieldY = panelBaseY, scrollMax = (short) (fieldY + 12 + SCROLL_LENGTH), scrollMin = (short) (fieldY + 12), HEADER_Y = 226;
    /**
     * Scroll thumb y. It starts at scrollMin, and every list reset puts it back there.
     */
    short scrollY = (short) (fieldY + 12);
    /**
     * Ids the shop list shows. It is null until loadItemList runs, and after that the shop input
     * and drawing read it without a null check.
     */
    public static byte[] currentList;
    public static byte stockCount;
    /**
     * While true, animatePanel shrinks the pop-up band instead of growing it.
     */
    boolean panelClosing;// 等待确认
    /**
     * animatePanel sets it once a closing band reaches height 0; drawShop then moves to the next
     * step.
     */
    boolean animDone;
    /**
     * menuY is half the screen height, and the pop-up band is centered on it.
     */
    final short TOP_Y = 0,
            menuY = (short) (GameGraphics.layout[5] >> 1);
    short menuWidth = (short) GameGraphics.layout[4];
    /**
     * Height of the pop-up band, from 0 to 56 in steps of 14. Shop steps 0, 2 and 4 ignore input
     * until it reaches 56.
     */
    short menuAnim;

    /**
     * Texts by index: 0 to 3 title the tabs and shop groups, 4 and 5 the two trade choices, and 6
     * prefixes the gold amount. 14 is shown on the pause screen while savedNotice is set, 19 marks
     * owned items and 20 marks learned magic.
     */
    public static final String SHOP_TEXTS[] = {"武器", "护甲", "道具", "魔法", "购买", "售出", "金钱", "总价", "确认吗", "是", "否",
        "没有任何物品", "[已装备]", "装备", "保存完成", "使用", "取消", "金钱不足", "暂不能出售", "已有", "[已学习]"};
    /**
     * Equipment menu step: 0 browsing, 1 the yes or no box.
     */
    static byte equipStep;
    /**
     * Tab 0 to 3, showing ownedWeapons, ownedArmor, ownedItems and ownedMagic in that order.
     */
    static byte equipTab;
    /**
     * False when the description of the selected row must be set again; drawEquipMenu sets the
     * text and marks this true.
     */
    boolean detailTextSet;
    final byte COLOR_DIM = 0, COLOR_LIT = 1;
    byte tabIndex;// 标签索引
    byte rowIndex;    // 行索引
    /**
     * Yes or no choice in the equipment confirm box; it starts false each time the box opens.
     */
    boolean equipConfirm;
    /**
     * Set when item 40 is used from the equipment menu; nothing in this class clears it.
     */
    public boolean useItemDone;
    static int FLAG_COUNT = 150;
    /**
     * Script flags, one per block number; startScriptBlock does not start a block whose flag is
     * set. All 150 are saved.
     */
    boolean[] flags = new boolean[FLAG_COUNT];
    static int EVENT_COUNT = 55;
    /**
     * Story events, set through triggerEvent and read by checkCondition and the drawing code. All
     * 55 are saved.
     */
    boolean[] events = new boolean[EVENT_COUNT];
    static int SLOT_COUNT = 10;
    /**
     * Second flag table, written by setFlagAt. It is cleared together with the events but is not
     * saved.
     */
    boolean[] slots = new boolean[SLOT_COUNT];
    /**
     * Story chapter, 0 on a new game. canSave needs it above 0, and checkCondition cases 12 to 16
     * branch on it.
     */
    static int chapter = 0;
    /**
     * Shake state for updateCounters: frames left, the view corner restored at the end, a sign
     * flipped each frame, and a kind whose value 61 adds an action at the end.
     */
    int shakeCount, savedX, savedY, shakeDir = 1, shakeKind;
    /**
     * Map grid layout from setupGrid: cell count, columns, rows, cell size in pixels, left margin
     * and the hero's cell.
     */
    int gridCellCount, gridCols, gridH, cellW, cellH, gridLeft, cursorCol, cursorRow;
    /**
     * Frame counter for the grid's blinking; it wraps at 65535.
     */
    int blinkTick;

    /**
     * Registers this object as GameGraphics.screen, makes it the current display of
     * GMIDlet.instance and starts the frame thread. state 1 (STAGE_INIT) makes the first frame
     * build the GameScreen. The layout constants above read GameGraphics.layout while the fields
     * are initialized, before this body runs.
     */
    public GameCanvas() {
        GameGraphics.screen = this;
        this.initStack();
        this.state = 1;
        Display.getDisplay(GMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    protected void initStack() {
        this.resetStack();
    }

    /**
     * Acts only from STAGE_TITLE on. It stops the music, stops frames by clearing visible, and
     * pauses, so showNotify alone does not resume play; the 131072 key resumes it in runFrame.
     */
    protected void hideNotify() {
        if (state >= 2) {
            this.pauseMusic();
            this.visible = false;
            paused = true;
        }
    }

    /**
     * Lets frames run again but leaves paused set, so a game that was hidden comes back on the
     * pause screen.
     */
    protected void showNotify() {
        this.needsRedraw = true;
        this.visible = true;
    }

    /**
     * Records the pressed key mask and the time since the last release.
     */
    protected void keyPressed(int keyCode) {
        // A press is recorded only after a release has set keyReadyFlag, so a second key pressed
        // while the first is held is ignored. Presses also count only while dialogMode is non-zero, no
        // script is running, or the game is paused.
        if (keyReadyFlag && (GameGraphics.dialogMode != 0 || ScriptRunner.state == 0 || paused)) {
            GameGraphics.layout[0] |= this.keyToMask(keyCode);
            keyHeldFlag = true;
            keyReadyFlag = false;
        }
        // frameCounter counts frames in run, so layout[3] is the number of frames between the last
        // release and this press.
        pressTime = GameGraphics.frameCounter;
        GameGraphics.layout[3] = (int) (pressTime - releaseTime);
    }

    /**
     * Any release clears the whole held mask and rearms keyPressed; layout[2] receives the number
     * of frames the key was held.
     */
    protected void keyReleased(int keyCode) {
        GameGraphics.layout[0] = 0;
        keyReadyFlag = true;
        keyHeldFlag = false;
        releaseTime = GameGraphics.frameCounter;
        GameGraphics.layout[2] = (int) (releaseTime - pressTime);
    }

    /**
     * Maps a key code to one bit mask, folding negative codes onto positive ones with Math.abs.
     * Codes 1 to 8 get fixed masks, 35 and 42 get 2048 and 1024, and digit codes 48 to 57 get 1 <<
     * (code - 48), so 50 gives 4. Code 5 gives 262176, which is 262144 plus 32 (the bit of code
     * 53), so either key satisfies isJustPressed(32).
     */
    private int keyToMask(int keyCode) {
        int rkc = Math.abs(keyCode);
        if (rkc < 35) {
            switch (rkc) {
                case 1:
                    keyMask = 4096;
                    break;
                case 2:
                    keyMask = 16384;
                    break;
                case 3:
                    keyMask = 32768;
                    break;
                case 4:
                    keyMask = 8192;
                    break;
                case 5:
                    keyMask = 262176;
                    break;
                case 6:
                    keyMask = 65536;
                    break;
                case 7:
                    keyMask = 131072;
                    break;
                case 8:
                    keyMask = 524288;
                    break;
            }
        } else if (rkc < 48) {
            switch (rkc) {
                case 35:
                    keyMask = 2048;
                    break;
                case 42:
                    keyMask = 1024;
                    break;
            }
        } else if (rkc <= 57) {
            keyMask = 1 << (rkc - 48);
        }
        return keyMask;
    }

    /**
     * layout[0] holds the keys down now and layout[1] those seen last frame; XOR then AND keeps
     * only the bits that just turned on. Example: 4 last frame and 20 now give (4 ^ 20) & 20 = 16.
     * It must run once per frame before any isJustPressed test, which is why runFrame calls it
     * first.
     */
    private void updateKeyEdges() {
        pressedMask = (GameGraphics.layout[1]
                ^ GameGraphics.layout[0])
                & GameGraphics.layout[0];
        GameGraphics.layout[1] = GameGraphics.layout[0];
    }

    /**
     * Drops held keys, edges and timings and rearms keyPressed. enterState calls it on every stage
     * change, so the new stage never sees the key that caused the change.
     */
    public final void clearKeys() {
        GameGraphics.layout[3] = GameGraphics.layout[2] = GameGraphics.layout[1]
                = GameGraphics.layout[0] = pressedMask = 0;
        keyReadyFlag = true;
        keyHeldFlag = false;
    }

    /**
     * True if any bit of keyMask turned on this frame; a combined mask such as 4100 tests two keys
     * in one call.
     */
    public static final boolean isJustPressed(int keyMask) {
        return (pressedMask & keyMask) != 0;
    }

    /**
     * Reads layout[1], the copy updateKeyEdges took this frame, so it agrees with isJustPressed
     * for the same frame.
     */
    public final boolean isHeld(int keyMask) {
        return (GameGraphics.layout[1] & keyMask) != 0;
    }

    public final boolean noKeysHeld() {
        return GameGraphics.layout[0] == 0;
    }

    /**
     * Unlike clearKeys, it keeps keyReadyFlag and the press timings.
     */
    public final void clearEdges() {
        GameGraphics.layout[1] = GameGraphics.layout[0] = pressedMask = 0;
    }

    public boolean isDirection(int dir) {
        return this.currentDirection() == dir;
    }

    // ----------------------------------------
    // Direction index from the held or just-pressed direction masks:
    // 4100 -> 0, 32784 -> 1, 8256 -> 3, 16640 -> 2, otherwise -1.
    // ----------------------------------------
    public int currentDirection() {
        // The tests run in a fixed order, so when two directions are down the earlier one wins.
        // Each mask joins two keys from keyToMask: 4100 is 4096 (code 1) plus 4 (code 50), 32784
        // is 32768 (code 3) plus 16 (code 52), 8256 is 8192 (code 4) plus 64 (code 54), and 16640
        // is 16384 (code 2) plus 256 (code 56).
        if (this.isHeld(4100) || this.isJustPressed(4100)) {
            return 0;
        }
        if (this.isHeld(32784) || this.isJustPressed(32784)) {
            return 1;
        }
        if (this.isHeld(8256) || this.isJustPressed(8256)) {
            return 3;
        }
        if (this.isHeld(16640) || this.isJustPressed(16640)) {
            return 2;
        }
        return -1;
    }

    /**
     * Eight entries, so callers must keep at most eight stages on the stack between pops.
     */
    void resetStack() {
        this.stateStack = new byte[8];
        this.stackTop = -1;
    }

    /**
     * Zeroes the entries as well as emptying the stack; entry to the main menu uses it.
     */
    void clearStack() {
        for (int i = 0; i < this.stateStack.length; i++) {
            this.stateStack[i] = 0;
        }
        this.stackTop = -1;
    }

    boolean stackEmpty() {
        return this.stackTop == -1;
    }

    /**
     * A value equal to the current top is not pushed again, so entering the same stage twice
     * leaves one entry. On an empty stack peekStack gives -1, so any stage is pushed.
     */
    void pushState(int s) {
        if (s == this.peekStack()) {
            return;
        }
        this.stateStack[++this.stackTop] = (byte) s;
    }

    /**
     * On an empty stack popStackValue returns state itself, so state stays as it is.
     */
    int popState() {
        return this.state = this.popStackValue();
    }

    int popStackValue() {
        if (this.stackEmpty()) {
            return this.state;
        }
        return this.stateStack[this.stackTop--];
    }

    int peekStack() {
        if (this.stackTop < 0) {
            return -1;
        }
        return this.stateStack[this.stackTop];
    }

    // ----------------------------------------
    // Remembers the current sub-scene.
    // ----------------------------------------
    void saveScene() {
        // savedScene holds one value, so a second saveScene before restoreScene replaces the
        // first.
        this.savedScene = this.currentScene;
    }

    // ----------------------------------------
    // Returns to the remembered sub-scene.
    // ----------------------------------------
    void restoreScene() {
        this.currentScene = this.savedScene;
    }

    /**
     * Stores g in currentGraphics for the helpers that read that static, and nulls it at the end,
     * so drawing outside paint must not use it. The pause screen takes the place of every stage.
     * STAGE_SAVE is drawn with paintHelp, like STAGE_HELP. The dialog layer and then the particles
     * are drawn over each stage, and exceptions are printed and swallowed so one failing frame
     * does not stop painting.
     */
    protected void paint(Graphics g) {
        currentGraphics = g;
        try {
            if (paused) {
                this.drawPauseScreen();
            } else {
                switch (state) {
                    case STAGE_TITLE:
                        scene.paintTitle(currentGraphics);
                        break;
                    case STAGE_LOADING:
                        this.drawLoading();
                        break;
                    case STAGE_MAIN_MENU:
                        scene.paintMenu(currentGraphics);
                        break;
                    case STAGE_IN_GAME:
                        this.paintScene(this.currentScene);
                        break;
                    case STAGE_SOUND:
                        scene.paintSound(currentGraphics);
                        break;
                    case STAGE_HELP:
                        scene.paintHelp(currentGraphics);
                        break;
                    case STAGE_SAVE:
                        scene.paintHelp(currentGraphics);
                        break;
                    case STAGE_GAME_MENU:
                        scene.paintOptions();
                        break;
                    default:
                        break;
                }
                if (scene != null) {
                    scene.paintDialog();
                }
                GameGraphics.updateParticles();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentGraphics = null;
    }

    /**
     * Main loop. It runs until GameGraphics.quitRequested turns true (set in STAGE_END), then releases
     * music and exits the app. Frames run only while the canvas is visible.
     */
    public void run() {
        // While the canvas is not visible the loop only yields, so no logic or repaint runs until
        // showNotify sets visible again.
        while (!GameGraphics.quitRequested) {
            Thread.yield();
            if (this.visible) {
                long frameStart = System.currentTimeMillis();
                try {
                    this.runFrame();
                    this.repaintNow();
                    if (GameGraphics.enabled) {
                        // frameCounter counts frames; keyPressed and keyReleased measure durations
                        // in these units.
                        GameGraphics.frameCounter++;
                        // timerFrames counts only in-game frames with dialogMode 0, so game time
                        // stands still in menus and transitions.
                        if (state == STAGE_IN_GAME && GameGraphics.dialogMode == 0) {
                            GameGraphics.timerFrames++;
                        }
                        // Runs every 13 counted frames, because the test is greater than 12 and
                        // the count restarts at 0.
                        if (GameGraphics.timerFrames > 12L) {
                            GameGraphics.tickTimer(false);
                            GameGraphics.timerFrames = 0L;
                        }
                    }
                    // Waits with yields until frameDelayMs have passed since frameStart; the
                    // elapsed >= 0 test ends the wait if the clock steps backwards.
                    long elapsed;
                    do {
                        Thread.yield();
                    } while ((elapsed = System.currentTimeMillis() - frameStart) < frameDelayMs && elapsed >= 0L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached only after quitRequested, which STAGE_END sets; the players are released before
        // the app exits.
        this.releaseMusic();
        GMIDlet.exitApp();
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so each frame is drawn before the
     * loop goes on.
     */
    public void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * The same as repaintNow followed by a 60 ms sleep.
     */
    public void repaintAndSleep() {
        this.repaint();
        this.serviceRepaints();
        this.sleepMs(60);
    }

    /**
     * An interrupt or other exception is printed, and the method returns early.
     */
    public void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One logic step. Edges are computed first, so every handler sees the same just-pressed set.
     * While paused, only the 131072 key is tested; it restarts the last track and unpauses.
     * Otherwise input reaches the stage only while no transition runs, and finishTransition is
     * checked at the end of every unpaused frame.
     */
    void runFrame() throws Exception {
        try {
            this.updateKeyEdges();
            if (paused) {
                if (this.isJustPressed(131072)) {
                    this.resetMusic();
                    this.needsRedraw = true;
                    paused = false;
                    this.savedNotice = false;
                }
            } else {
                if (musicError && audioReady && state >= STAGE_MAIN_MENU) {
                    musicError = false;
                    this.resetMusic();
                }
                if (!GameGraphics.particlesActive) {
                    // While dialogMode is non-zero and not 3, the scene's own tick replaces the state
                    // dispatch.
                    if (GameGraphics.dialogMode != 0 && GameGraphics.dialogMode != 3) {
                        scene.handleTick();
                    } else {
                        switch (state) {
                            // STAGE_INIT builds the scene once and moves straight on to STAGE_TITLE.
                            case STAGE_INIT:
                                scene = new GameScreen(this);
                                this.changeState(STAGE_TITLE, -1);
                                break;
                            case STAGE_TITLE:
                                scene.onKeyPressed(STAGE_TITLE);
                                break;
                            case STAGE_MAIN_MENU:
                                scene.onKeyPressed(STAGE_MAIN_MENU);
                                break;
                            case STAGE_IN_GAME:
                                // With dropHeldKeys set, held keys are dropped each game frame, so
                                // nothing repeats.
                                if (dropHeldKeys && GameGraphics.dialogMode == 0) {
                                    this.clearKeys();
                                }
                                // ScriptRunner.state 1 hands the frame to the script. The menu and
                                // pause keys still work, and runLoop runs in place of the scene
                                // update.
                                if (ScriptRunner.state == 1) {
                                    if (this.isJustPressed(65536)) {
                                        this.changeState(STAGE_GAME_MENU, -1);
                                    } else if (this.isJustPressed(131072)) {
                                        this.pauseMusic();
                                        paused = true;
                                    }
                                    ScriptRunner.runLoop();
                                    break;
                                }
                                // delay counts frames down to 0. When it reaches 0 in state 3 the
                                // script resumes, and the scene still updates in the same frame.
                                if (ScriptRunner.delay > 0) {
                                    ScriptRunner.delay = Math.max(0, ScriptRunner.delay - 1);
                                }
                                if (ScriptRunner.state == 3 && ScriptRunner.delay == 0) {
                                    ScriptRunner.resume();
                                }
                                this.updateScene(this.currentScene);
                                break;
                            case STAGE_SOUND:
                                scene.onKeyPressed(STAGE_SOUND);
                                break;
                            case STAGE_HELP:
                                scene.onKeyPressed(STAGE_HELP);
                                break;
                            case STAGE_SAVE:
                                scene.onKeyPressed(STAGE_SAVE);
                                break;
                            case STAGE_GAME_MENU:
                                scene.onKeyPressed(STAGE_GAME_MENU);
                                break;
                            case STAGE_END:
                                GameGraphics.quitRequested = true;
                                break;
                            default:
                                break;
                        }
                    }
                }
                this.finishTransition();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Load run on entering STAGE_TITLE. It pushes the current stage, shows STAGE_LOADING and
     * repaints at once so the loading text is on screen during the load. It then loads text,
     * scripts, tables and sequences, and builds the view, the hero, the scene and the map. Trace
     * from the first frame: enterState has already pushed 1, so this push is skipped as a
     * duplicate, state goes to 3, and popState sets it back to 1; enterState then stores 2. An
     * error is printed, and the rest of the load is skipped.
     */
    void initGame() {
        try {
            this.pushState(this.state);
            this.state = 3;
            this.repaintNow();
            GameGraphics.loadTextData();
            ScriptRunner.loadDefaultScript();
            // The view is 240 x 272, and viewCenter starts at its center (120, 136).
            cursorRect = new Cursor(0, 0, 240, 272);
            viewCenter = new Cursor(120, 136);
            mapRect = new Cursor();
            GameGraphics.loadSineTable();
            GameGraphics.loadAllSequences();
            hero = new PlayerCharacter(0, 0);
            scene.init();
            level = new TileMap(this);
            saveExists = this.hasSaveRecord();
            this.sleepMs(100);
            this.popState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new game: wipes saved data, resets the hero and starts script block 1 through
     * startScriptBlock.
     */
    void resetGame() {
        hudShown = false;
        this.clearSaveData();
        hero.resetState();
        this.startScriptBlock(1);
        // clearTarget makes the camera follow the hero again.
        this.clearTarget();
    }

    /**
     * Clears the chapter, world items, map, all events and slots, all flags and both item count
     * tables.
     * Gold goes back to its starting sum.
     */
    void clearSaveData() {
        chapter = 0;
        gold = 5000;
        worldItems.removeAllElements();
        level.unload();
        level.clearSavedMaps();
        this.clearEventTables(-1);
        this.clearFlags();
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        // Only the hero's item counts are cleared here. The hero's other fields are reset by
        // resetState in resetGame or by the load code.
        for (int i = 0; i < hero.itemCounts.length; i++) {
            hero.itemCounts[i] = 0;
        }
    }

    /**
     * Opens the record store, creating it if needed, and reports whether it holds any record; it
     * does not matter which slot holds it. Exceptions are swallowed.
     */
    boolean hasSaveRecord() {
        boolean r = false;
        RecordEnumeration re = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Devil_N73", true);
            re = rs.enumerateRecords(null, null,
                    false);
            r = re.hasNextElement() ? true : false;
            re.destroy();
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return r;
    }

    /**
     * Does nothing unless saveExists is set. After a successful read, saveOrLoad has already
     * queued the return to STAGE_IN_GAME.
     */
    void loadGame(int slot) {
        this.saveOrLoad(false, slot);
        bossFightActive = false;
    }

    /**
     * Saving is refused while flag 68 is set without 69, or 38 without 39, while bossFightActive
     * is set, before chapter 1, or when the hero state is not 0.
     */
    boolean canSave() {
        if (flags[68] && !flags[69]) {
            return false;
        }
        if (flags[38] && !flags[39]) {
            return false;
        }
        return !bossFightActive && (chapter > 0) && hero.objectState == 0;
    }

    /**
     * Returns false without writing when canSave refuses. level.saveObjectWords runs before the
     * record is built, because the record includes level.savedHeaders and savedParams.
     */
    boolean trySave(int slot) {
        if (!this.canSave()) {
            return false;
        }
        level.saveObjectWords();
        this.saveOrLoad(true, slot);
        return true;
    }

    /**
     * Writes or reads one save record. The read branch must take the fields in exactly the order
     * and width they are written: a byte, ints, six booleans, ints, a second inputEnabled boolean,
     * hero.itemCounts as ints, skills and itemCounts as bytes, EVENT_COUNT and FLAG_COUNT
     * booleans, then the layer lists. Adding, removing or resizing one field on one side shifts
     * every later value.
     */
    void saveOrLoad(boolean save, int slot) {
        RecordEnumeration re = null;
        RecordStore rs = null;
        byte[] b;
        try {
            rs = RecordStore.openRecordStore("Devil_N73", true);
            re = rs.enumerateRecords(null, null,
                    false);
            if (save) {
                GameGraphics.byteWriter = new ByteArrayOutputStream();
                GameGraphics.writer = new DataOutputStream(GameGraphics.byteWriter);
                GameGraphics.writer.writeByte(PlayerCharacter.selectedSkill);
                GameGraphics.writer.writeInt(TileMap.loadedMap);
                GameGraphics.writer.writeInt(chapter);
                GameGraphics.writer.writeInt(gold);
                GameGraphics.writer.writeInt(hero.rideTimer);
                GameGraphics.writer.writeBoolean(hero.isHidden);
                GameGraphics.writer.writeBoolean(hero.canDefend);
                GameGraphics.writer.writeBoolean(hero.isCharging);
                GameGraphics.writer.writeBoolean(hero.canCast);
                GameGraphics.writer.writeBoolean(hero.isRiding);
                GameGraphics.writer.writeBoolean(hero.inputEnabled);
                GameGraphics.writer.writeInt(hero.tileX);
                GameGraphics.writer.writeInt(hero.tileY);
                GameGraphics.writer.writeInt(hero.direction);
                GameGraphics.writer.writeInt(hero.objectState);
                GameGraphics.writer.writeInt(hero.health);
                GameGraphics.writer.writeInt(PlayerCharacter.previousSlot);
                GameGraphics.writer.writeInt(PlayerCharacter.currentSlot);
                GameGraphics.writer.writeInt(hero.experience);
                GameGraphics.writer.writeInt(hero.rank);
                GameGraphics.writer.writeInt(PlayerCharacter.attackMax);
                GameGraphics.writer.writeInt(PlayerCharacter.attackMin);
                GameGraphics.writer.writeInt(PlayerCharacter.defenseMax);
                GameGraphics.writer.writeInt(PlayerCharacter.defenseMin);
                GameGraphics.writer.writeBoolean(hero.inputEnabled);
                for (int i = 0; i < hero.itemCounts.length; i++) {
                    GameGraphics.writer.writeInt(hero.itemCounts[i]);
                }
                for (int i = 0; i < PlayerCharacter.skills.length; i++) {
                    GameGraphics.writer.writeByte(PlayerCharacter.skills[i]);
                }
                for (int i = 0; i < itemCounts.length; i++) {
                    GameGraphics.writer.writeByte(itemCounts[i]);
                }
                for (int i = 0; i < GameCanvas.EVENT_COUNT; i++) {
                    GameGraphics.writer.writeBoolean(events[i]);
                }
                for (int i = 0; i < GameCanvas.FLAG_COUNT; i++) {
                    GameGraphics.writer.writeBoolean(flags[i]);
                }
                // Map tables are written as a count of maps, then for each map an object count and
                // two ints per object. A null table is written as count 0 and comes back as null
                // on load.
                GameGraphics.writer.writeShort(TileMap.mapCount);
                for (int i = 0; i < TileMap.mapCount; i++) {
                    if (level.savedHeaders[i] == null) {
                        GameGraphics.writer.writeShort(0);
                        continue;
                    }
                    int objCount = GameGraphics.screen.level.savedHeaders[i].length;
                    GameGraphics.writer.writeShort(objCount);
                    for (int j = 0; j < objCount; j++) {
                        GameGraphics.writer.writeInt(GameGraphics.screen.level.savedHeaders[i][j]);
                        GameGraphics.writer.writeInt(GameGraphics.screen.level.savedParams[i][j]);
                    }
                }
                GameGraphics.writer.flush();
                b = GameGraphics.byteWriter.toByteArray();
                // saveExists is true once the store holds records. The first save adds the same bytes
                // twice, so two record ids exist. In a new RecordStore ids start at 1, and later
                // saves overwrite a slot with setRecord.
                if (saveExists) {
                    rs.setRecord(slot, b, 0, b.length);
                } else {
                    rs.addRecord(b, 0, b.length);
                    rs.addRecord(b, 0, b.length);
                }
                GameGraphics.byteWriter.close();
                GameGraphics.writer.close();
                GameGraphics.byteWriter = null;
                GameGraphics.writer = null;
                b = null;
                saveExists = true;
            } else {
                if (saveExists) {
                    b = rs.getRecord(slot);
                    GameGraphics.byteReader = new ByteArrayInputStream(b);
                    GameGraphics.reader = new DataInputStream(GameGraphics.byteReader);
                    // clearSaveData runs first, so anything the record does not carry starts from
                    // new-game values, including worldItems and the unloaded map.
                    this.clearSaveData();
                    PlayerCharacter.selectedSkill = GameGraphics.reader.readByte();
                    // Layer, tile position, facing and hero state are held in locals. They are
                    // applied only after the whole record is read, through enterMapAt and setState.
                    int layer = GameGraphics.reader.readInt();
                    chapter = GameGraphics.reader.readInt();
                    gold = GameGraphics.reader.readInt();
                    hero.rideTimer = GameGraphics.reader.readInt();
                    hero.isHidden = GameGraphics.reader.readBoolean();
                    hero.canDefend = GameGraphics.reader.readBoolean();
                    hero.isCharging = GameGraphics.reader.readBoolean();
                    hero.canCast = GameGraphics.reader.readBoolean();
                    hero.isRiding = GameGraphics.reader.readBoolean();
                    hero.inputEnabled = GameGraphics.reader.readBoolean();
                    int tileX = GameGraphics.reader.readInt();
                    int tileY = GameGraphics.reader.readInt();
                    int facing = GameGraphics.reader.readInt();
                    int heroState = GameGraphics.reader.readInt();
                    hero.health = GameGraphics.reader.readInt();
                    PlayerCharacter.previousSlot = GameGraphics.reader.readInt();
                    PlayerCharacter.currentSlot = GameGraphics.reader.readInt();
                    hero.experience = GameGraphics.reader.readInt();
                    hero.rank = GameGraphics.reader.readInt();
                    PlayerCharacter.attackMax = GameGraphics.reader.readInt();
                    PlayerCharacter.attackMin = GameGraphics.reader.readInt();
                    PlayerCharacter.defenseMax = GameGraphics.reader.readInt();
                    PlayerCharacter.defenseMin = GameGraphics.reader.readInt();
                    hero.inputEnabled = GameGraphics.reader.readBoolean();
                    for (int i = 0; i < hero.itemCounts.length; i++) {
                        hero.itemCounts[i] = GameGraphics.reader.readInt();
                    }
                    for (int i = 0; i < PlayerCharacter.skills.length; i++) {
                        PlayerCharacter.skills[i] = GameGraphics.reader.readByte();
                    }
                    for (int i = 0; i < itemCounts.length; i++) {
                        itemCounts[i] = GameGraphics.reader.readByte();
                    }
                    for (int i = 0; i < GameCanvas.EVENT_COUNT; i++) {
                        events[i] = GameGraphics.reader.readBoolean();
                    }
                    for (int i = 0; i < GameCanvas.FLAG_COUNT; i++) {
                        flags[i] = GameGraphics.reader.readBoolean();
                    }
                    // mapCount is replaced by the count in the record, and both saved tables are
                    // reallocated to that size before they are filled.
                    TileMap.mapCount = GameGraphics.reader.readShort();
                    level.savedHeaders = new int[TileMap.mapCount][];
                    level.savedParams = new int[TileMap.mapCount][];
                    for (int i = 0; i < TileMap.mapCount; i++) {
                        short objCount = GameGraphics.reader.readShort();
                        if (objCount > 0) {
                            level.savedHeaders[i] = new int[objCount];
                            GameGraphics.screen.level.savedParams[i] = new int[objCount];
                            for (int j = 0; j < objCount; j++) {
                                GameGraphics.screen.level.savedHeaders[i][j] = GameGraphics.reader.readInt();
                                GameGraphics.screen.level.savedParams[i][j] = GameGraphics.reader.readInt();
                            }
                        }
                    }
                    GameGraphics.reader.close();
                    GameGraphics.byteReader.close();
                    GameGraphics.reader = null;
                    GameGraphics.byteReader = null;
                    b = null;
                    level.enterMapAt(layer, tileX, tileY, facing);
                    hero.enterState(heroState);
                    this.clearTarget();
                    hudShown = true;
                    // A count of 2 only queues STAGE_IN_GAME behind a transition. switchScene(0,
                    // -1) right after it leaves pendingAction at 1, so the queued state change
                    // still happens when the transition ends.
                    this.changeState(STAGE_IN_GAME, 2);
                    this.switchScene(0, -1);
                }
            }
            re.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The store is closed in its own try, so it is closed even when reading or writing above
        // threw.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A negative pCount switches at once. Otherwise the target is kept in queuedState,
     * pendingAction becomes 1 and a transition of pCount runs. finishTransition calls back here
     * with -1 when the transition ends.
     */
    void changeState(int newState, int pCount) {
        if (pCount < 0) {
            // An immediate change cancels a queued state change (pendingAction 1) but leaves any
            // other pending action as it is.
            if (GameGraphics.pendingAction == 1) {
                GameGraphics.pendingAction = 0;
            }
            // queuedState is -1 while no state change is queued.
            this.queuedState = -1;
            this.enterState(newState);
        } else {
            GameGraphics.pendingAction = 1;
            this.queuedState = newState;
            GameGraphics.startParticles(pCount, false, 2, 0);
        }
    }

    /**
     * Pushes the old stage when it differs and runs the entry work for the new one. It then clears
     * every key, so the new stage does not see the key that caused the change, and only then
     * stores the new state, cast to a byte.
     */
    void enterState(int newState) {
        try {
            if (this.state != newState) {
                this.pushState(this.state);
            }
            this.needsRedraw = true;
            switch (newState) {
                case STAGE_TITLE:
                    this.initGame();
                    scene.onEnterState(newState);
                    break;
                case STAGE_LOADING:
                    pauseTimer = 0;
                    break;
                // Leaving play for the main menu turns off the hero's input, skill mode and
                // sprite, marks the map unloaded, empties the stage stack, resets the hero and
                // loops track 1. A boss on sequence 61 or 64 sets an Actor static first.
                case STAGE_MAIN_MENU:
                    hero.isSkillMode = false;
                    hero.inputEnabled = false;
                    hero.sprite = null;
                    if (boss != null) {
                        if (boss.sequenceIndex == 61) {
                            Actor.lockedMode = true;
                        } else if (boss.sequenceIndex == 64) {
                            Actor.isNight = false;
                        }
                    }
                    scene.zoomActive = false;
                    bossFightActive = false;
                    level.loaded = false;
                    TileMap.loadedMap = -1;
                    this.clearStack();
                    scene.onEnterState(STAGE_MAIN_MENU);
                    hero.resetState();
                    this.playTrack(1, -1);
                    break;
                case STAGE_SOUND:
                    scene.onEnterState(STAGE_SOUND);
                    break;
                case STAGE_HELP:
                    scene.onEnterState(STAGE_HELP);
                    break;
                case STAGE_GAME_MENU:
                    scene.onEnterState(STAGE_GAME_MENU);
                    break;
                default:
                    break;
            }
            this.clearKeys();
            this.state = (byte) newState;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like changeState, for sub-scenes within STAGE_IN_GAME. A negative pCount applies the
     * scene at once. Otherwise sceneArg holds the target, and pendingAction 2 makes the end of the
     * transition enter STAGE_IN_GAME and apply it.
     */
    void switchScene(int sceneId, int pCount) {
        if (pCount < 0) {
            // Unlike changeState, an immediate scene switch keeps a queued state change
            // (pendingAction 1) and clears any other pending action.
            if (GameGraphics.pendingAction != 1) {
                GameGraphics.pendingAction = 0;
            }
            this.sceneArg = -1;
            this.applyScene(sceneId);
        } else {
            GameGraphics.pendingAction = 2;
            this.sceneArg = sceneId;
            GameGraphics.startParticles(pCount, false, 2, 0);
        }
    }

    /**
     * Every case ends with currentScene set to sceneId. Scenes 1, 8 and 9 also reset the scrolling
     * text and load its word.
     */
    void applyScene(int sceneId) {
        switch (sceneId) {
            case 1:
                GameGraphics.bottomReached = false;
                GameGraphics.scrollOffset = 0;
                GameGraphics.setSlotText(1, GameGraphics.getWord(97));
                break;
            case 7:
                // With subState 0, builds the scene-7 set: two background panels and four objects,
                // replacing level.objects.
                // No map counts as loaded meanwhile, so the next map entry saves none of these
                // objects over the map left behind, whose saved table stays.
                if (this.subState == 0) {
                    TileMap.loadedMap = -1;
                    TileMap.objectCount = 4;
                    level.objects = new Walker[TileMap.objectCount];
                    this.panelA = new Creature(73, 0);
                    this.panelA.setOrigin(0, 0);
                    this.panelB = new Creature(73, 1);
                    this.panelB.setOrigin(0, GameGraphics.layout[5]);
                    level.objects[0] = new Creature(72, 0);
                    level.objects[0].setOrigin(45, 60);
                    level.objects[1] = new Creature(72, 0);
                    level.objects[1].setOrigin(60, 90);
                    level.objects[2] = new Creature(72, 0);
                    level.objects[2].setOrigin(30, 110);
                    level.objects[3] = new Creature(71, 0);
                    level.objects[3].setOrigin(GameGraphics.layout[8], GameGraphics.layout[11]);
                    this.currentScene = sceneId;
                    break;
                }
                // Other subStates only change the scene.
                this.currentScene = sceneId;
                break;
            case 8:
                GameGraphics.bottomReached = false;
                GameGraphics.scrollOffset = 0;
                GameGraphics.setSlotText(1, GameGraphics.getWord(98));
                break;
            case 9:
                GameGraphics.bottomReached = false;
                GameGraphics.scrollOffset = 0;
                GameGraphics.setSlotText(1, GameGraphics.getWord(96));
                break;
            default:
                break;
        }
        this.currentScene = sceneId;
    }

    /**
     * Per-frame logic for each sub-scene. Scenes 0 and 7 take the menu key (65536) and the pause
     * key (131072) before updating. Scenes 1, 8 and 9 scroll their text up 2 pixels a frame and
     * end when the text reaches the bottom or a skip key is pressed. Scenes 1 and 9 then return to
     * the main menu behind a 2-step transition.
     */
    void updateScene(int sceneId) throws Exception {
        switch (sceneId) {
            case 0:
            case 7:
                if (this.isJustPressed(65536)) {
                    this.changeState(STAGE_GAME_MENU, -1);
                } else if (this.isJustPressed(131072)) {
                    this.pauseMusic();
                    paused = true;
                }
                if (sceneId == 0) {
                    this.updateWorld();
                    break;
                }
                this.updateActors();
                break;
            case 1:
                GameGraphics.scrollOffset += 2;
                if (!GameGraphics.bottomReached && !this.isJustPressed(131072) && !this.isJustPressed(524288)) {
                    break;
                }
                this.changeState(STAGE_MAIN_MENU, 2);
                break;
            case 4:
                // Camera pan: keys are dropped, and the visible objects are gathered for drawing
                // without being ticked. When moveToward reports no movement, the world scene
                // returns and the script resumes.
                this.clearKeys();
                this.collectActors();
                if (!this.moveToward(this.lastTargetX, this.lastTargetY)) {
                    this.applyScene(0);
                    ScriptRunner.resume();
                }
                break;
            case 8:
                GameGraphics.scrollOffset += 2;
                if (!GameGraphics.bottomReached && !this.isJustPressed(131072)) {
                    break;
                }
                // The end of text 8 starts a new game: resetGame runs, STAGE_IN_GAME is queued
                // behind a 2-step transition, and scene 0 is applied at once.
                this.resetGame();
                this.changeState(STAGE_IN_GAME, 2);
                this.switchScene(0, -1);
                break;
            case 9:
                GameGraphics.scrollOffset += 2;
                if (!GameGraphics.bottomReached && !this.isJustPressed(131072) && !this.isJustPressed(524288)) {
                    break;
                }
                this.changeState(STAGE_MAIN_MENU, 2);
                break;
            //商店
            case 10:
                this.updateShopInput();
                break;
            case 11:
                this.updateEquipInput();
                break;
            case 12:
                this.updateGrid();
                break;
            default:
                break;
        }
    }

    /**
     * Scenes 0 and 4 draw the world with the HUD and zoom, scenes 1, 8 and 9 share the
     * scrolling-text layout, and scene 7 draws its panels only for subState 0.
     */
    void paintScene(int sceneId) throws Exception {
        switch (sceneId) {
            case 0:
            case 4:
                this.drawWorldFrame();
                scene.paintHud(currentGraphics);
                scene.updateZoom();
                break;
            case 1:
            case 8:
            case 9:
                GameGraphics.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5], 0);
                currentGraphics.setClip(0, 0, GameGraphics.layout[4], GameGraphics.layout[5] - (GameGraphics.layout[7] << 1));
                // The top of the text starts at screen height minus 2 * layout[7] and moves up by
                // scrollOffset. It is clipped above the bottom strip that holds the skip label.
                GameGraphics.drawScrollingText(currentGraphics, GameGraphics.secondTextBuffer.toString(), 10 + (GameGraphics.layout[4] % GameGraphics.layout[6] >> 1), GameGraphics.layout[5] - (GameGraphics.layout[7] << 1) - GameGraphics.scrollOffset, GameGraphics.layout[4] - 20);
                currentGraphics.setClip(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
                GameGraphics.drawText(currentGraphics, "跳过", GameGraphics.layout[4], GameGraphics.layout[5], 40, 16777215);
                break;
            case 7:
                if (this.subState == 0) {
                    GameGraphics.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5], 128);
                    this.drawBackground();
                    for (int i = 0; i < TileMap.objectCount; i++) {
                        level.objects[i].drawAtOrigin();
                    }
                }
                break;
            case 10:
                this.drawShop();
                break;
            case 11:
                this.drawEquipMenu();
                break;
            case 12:
                this.drawGrid();
                break;
            default:
                break;
        }
    }

    /**
     * Each layer moves left and snaps back to 0 when it reaches minus one screen width.
     * drawBackground draws a second copy one width to the right, so no gap shows. For a width of
     * 240, A goes 0, -3, ..., -240 and then back to 0, which is 80 frames per cycle; B takes 240
     * frames.
     */
    void scrollBackground() {
        this.panelA.originX = Math.max(-GameGraphics.layout[4], this.panelA.originX - 3);
        if (this.panelA.originX == -GameGraphics.layout[4]) {
            this.panelA.originX = 0;
        }
        this.panelB.originX = Math.max(-GameGraphics.layout[4], this.panelB.originX - 1);
        if (this.panelB.originX == -GameGraphics.layout[4]) {
            this.panelB.originX = 0;
        }
    }

    /**
     * The second copy of each layer is drawn one screen width to the right of its origin.
     */
    void drawBackground() throws Exception {
        this.panelA.drawAtOrigin();
        this.panelA.draw(this.panelA.originX + GameGraphics.layout[4], this.panelA.originY);
        this.panelB.drawAtOrigin();
        this.panelB.draw(this.panelB.originX + GameGraphics.layout[4], this.panelB.originY);
    }

    //---------------------------------
    // Completes a finished screen transition.
    //---------------------------------
    public void finishTransition() {
        // Does nothing unless particles are running. When they finish, pendingAction picks the
        // follow-up: 0 stops, 1 enters queuedState, 2 enters STAGE_IN_GAME with sceneArg, 3 enters
        // the map stored in level's enter fields, and 4 applies queuedSubState to scene 7. Cases 1
        // to 4 start a second particle run, and their immediate switches leave pendingAction at 0,
        // so the particles stop when that second run finishes.
        if (!GameGraphics.particlesActive) {
            return;
        }
        if (GameGraphics.particlesDone()) {
            // If any images are loaded, all of them are released and only images 37 and 41 are
            // loaded again.
            if (GameGraphics.loadedImageCount > 0) {
                GameGraphics.releaseImages();
                GameGraphics.loadImage(37);
                GameGraphics.loadImage(41);
            }
            switch (GameGraphics.pendingAction) {
                case 0:
                    GameGraphics.stopParticles();
                    break;
                case 1:
                    this.changeState(this.queuedState, -1);
                    GameGraphics.startParticles(3, true, 2, 0);
                    break;
                case 2:
                    this.changeState(STAGE_IN_GAME, -1);
                    this.switchScene(this.sceneArg, -1);
                    GameGraphics.startParticles(3, true, 2, 0);
                    break;
                case 3:
                    level.enterMapAt(this.level.enterMap,
                            this.level.enterX,
                            this.level.enterY,
                            this.level.enterDirection);
                    this.changeState(STAGE_IN_GAME, -1);
                    this.switchScene(0, -1);
                    GameGraphics.startParticles(3, true, 2, 0);
                    break;
                case 4:
                    this.subState = this.queuedSubState;
                    this.changeState(STAGE_IN_GAME, -1);
                    this.switchScene(7, -1);
                    GameGraphics.startParticles(3, true, 2, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the screen and draws LOADING_TEXT centered across the width, 5 pixels above the bottom
     * edge.
     */
    void drawLoading() {
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
        GameGraphics.drawText(currentGraphics,
                LOADING_TEXT,
                GameGraphics.layout[4] - GameGraphics.font.stringWidth(LOADING_TEXT) >> 1,
                GameGraphics.layout[5] - 5, 36, 0xff00);
    }

    void drawPauseScreen() {
        GameGraphics.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5], 0);
        // Image 1 is loaded on the first paused frame and drawn from the next one on. Anchor 20 is
        // Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at the screen corner.
        if (GameGraphics.images[1] != null) {
            currentGraphics.drawImage(GameGraphics.images[1], 0, 0, 20);
        } else {
            GameGraphics.loadImage(1);
        }
        //实现阴影文字效果
        GameGraphics.drawText(currentGraphics, this.savedNotice ? SHOP_TEXTS[14] : GameGraphics.getString(11), GameGraphics.layout[8], GameGraphics.layout[11], 17, 0x0);//阴影
        GameGraphics.drawText(currentGraphics, GameGraphics.getString(16), GameGraphics.layout[4], GameGraphics.layout[5], 40, 0x0);
        GameGraphics.drawText(currentGraphics, this.savedNotice ? SHOP_TEXTS[14] : GameGraphics.getString(11), GameGraphics.layout[8] + 1, GameGraphics.layout[11] + 1, 17, 0xffff00);
        GameGraphics.drawText(currentGraphics, GameGraphics.getString(16), GameGraphics.layout[4] - 1, GameGraphics.layout[5] - 1, 40, 0xffff00);
    }

    /**
     * Pattern 1 fills the screen with the color. Patterns 2 and 3 draw lines at distance i on both
     * sides of row layout[11] or column layout[8], each with intensity 2 * (that value - i), so
     * the highest value is at i = 0. The color picks the channel shift: 255 gives 0, 65280 gives
     * 8, anything else 16. Any other pattern draws nothing.
     */
    void fillPattern(int color, int pattern) {
        int ci;
        switch (pattern) {
            case 1:
                currentGraphics.setColor(color);
                currentGraphics.setClip(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
                currentGraphics.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
                break;
            case 2:
                ci = color == 255 ? 0 : (color == 65280 ? 1 : 2);
                for (int i = 0; i < GameGraphics.layout[11]; i++) {
                    currentGraphics.setColor(GameGraphics.layout[11] - i << 1 << (ci << 3));
                    currentGraphics.drawLine(0, GameGraphics.layout[11] - i, GameGraphics.layout[4], GameGraphics.layout[11] - i);
                    currentGraphics.drawLine(0, GameGraphics.layout[11] + i, GameGraphics.layout[4], GameGraphics.layout[11] + i);
                }
                break;
            case 3:
                ci = color == 255 ? 0 : (color == 65280 ? 1 : 2);
                for (int i = 0; i < GameGraphics.layout[8]; i++) {
                    currentGraphics.setColor(GameGraphics.layout[8] - i << 1 << (ci << 3));
                    currentGraphics.drawLine(GameGraphics.layout[8] - i, 0, GameGraphics.layout[8] - i, GameGraphics.layout[5]);
                    currentGraphics.drawLine(GameGraphics.layout[8] + i, 0, GameGraphics.layout[8] + i, GameGraphics.layout[5]);
                }
                break;
        }
    }

    /**
     * True marks an object that updateWorld and collectActors skip. That covers the listed kinds,
     * kind 63 once flag 70 is set, kind 64 once flag 76 is set, kind 16 on layer 6, and anything
     * more than 20 pixels outside the view.
     */
    boolean isOutOfPlay(Walker c) {
        if (c.sequenceIndex == 42
                || c.sequenceIndex == 14
                || c.sequenceIndex == 41
                || c.sequenceIndex == 99
                || c.sequenceIndex == 79
                || c.sequenceIndex == 80
                || c.sequenceIndex == 15
                || c.sequenceIndex == 76
                || (c.sequenceIndex == 63 && flags[70])
                || (c.sequenceIndex == 64 && flags[76])
                || c.sequenceIndex == 81) {
            // The kinds listed here return false, so they stay in the update and draw lists
            // wherever they are; only the off-view test below can return true.
            return false;
        }

        if (c.sequenceIndex == 16 && TileMap.loadedMap == 6) {
            return false;
        }
        // Test in view-relative coordinates: the object counts as out of play when its origin lies
        // outside the view grown by 20 pixels on each side, which is a 280 x 312 box for a 240 x
        // 272 screen.
        return !GameGraphics.pointInRect(c.originX - GameGraphics.screen.cursorRect.left,
                c.originY - GameGraphics.screen.cursorRect.top,
                -20, -20, GameGraphics.layout[4] + 40, GameGraphics.layout[5] + 40);
    }

    /**
     * Rebuilds level.objectList each frame from the objects in play that are not in state 9,
     * ticking each one. It then adds and ticks the hero, sorts the list for drawing, ticks the
     * world items, moves the camera and steps the shake. moveBlocked is cleared before any tick
     * runs.
     */
    void updateWorld() throws Exception {
        hero.moveBlocked = false;
        level.objectList.removeAllElements();
        for (int i = 0; i < TileMap.objectCount; i++) {
            if (isOutOfPlay(level.objects[i]) || (level.objects[i].objectState == 9)) {
                continue;
            }
            level.objects[i].tick();
            level.objectList.addElement(level.objects[i]);
        }
        level.objectList.addElement(hero);
        hero.tick();
        level.sortObjects();
        this.updateWorldItems();

        // The camera moves only while ScriptRunner.state is 0. Mode 0 follows the hero's origin,
        // and mode 1 follows the point set by setTargetPoint.
        if (ScriptRunner.state == 0) {
            switch (targetMode) {
                case 0:
                    this.moveToward(hero.originX, hero.originY);
                    break;
                case 1:
                    this.moveToward(targetX, targetY);
                    break;
            }
        }
        this.updateCounters();
    }

    /**
     * Scene 7 with subState 0 scrolls the background and ticks every object in the scene-7 table;
     * other subStates do nothing.
     */
    void updateActors() {
        switch (subState) {
            case 0:
                this.scrollBackground();
                for (int i = 0; i < TileMap.objectCount; i++) {
                    level.objects[i].tick();
                }
                break;
        }
    }

    /**
     * Builds the same list as updateWorld but ticks nothing; the camera pan in scene 4 uses it.
     * The hero goes in first here, and sortObjects then orders the list.
     */
    void collectActors() {
        level.objectList.removeAllElements();
        level.objectList.addElement(hero);
        for (int i = 0; i < TileMap.objectCount; i++) {
            if (isOutOfPlay(level.objects[i]) || (level.objects[i].objectState == 9)) {
                continue;
            }
            level.objectList.addElement(level.objects[i]);
        }
        level.sortObjects();
    }

    /**
     * Removing an item shifts later ones down, so i steps back and size is read again. An item in
     * state 9 is removed without a last tick.
     */
    public void updateWorldItems() {

        int size = worldItems.size();
        for (int i = 0; i < size; i++) {
            MovingUnit s = (MovingUnit) worldItems.elementAt(i);
            if (s.objectState != 9) {
                s.tick();
            } else {
                worldItems.removeElementAt(i);
                s = null;
                i--;
                size = worldItems.size();
            }
        }
    }

    /**
     * Draws the map view at the camera corner, then the objects in sorted order, then the world
     * items. Last come the map-3 overlay while event 6 is unset and the map-2 counter.
     */
    void drawWorldFrame() throws Exception {
        level.updateView(cursorRect.left, cursorRect.top);
        renderObjects();

        renderWorldItems();
        if (TileMap.loadedMap == 3 && !events[6]) {
            if (scrollingOverlay == null) {
                this.scrollingOverlay = new SpriteAnimator(28, 0);
                this.scrollingOverlay.setOrigin(this.cursorRect.left, this.cursorRect.top + 136);
            }

            // The overlay's y wraps inside the 272-pixel band starting at cursorRect.top. Its x
            // moves left one pixel a frame and wraps every 124 pixels, and four copies 124 apart
            // cover the view width.
            if (this.scrollingOverlay.originY < this.cursorRect.top) {
                this.scrollingOverlay.originY = this.cursorRect.top + 272;
            } else if (this.scrollingOverlay.originY > this.cursorRect.top + 272) {
                this.scrollingOverlay.originY = this.cursorRect.top;
            }
            this.scrollingOverlay.originX--;
            if (this.scrollingOverlay.originX <= this.cursorRect.left - 124) {
                this.scrollingOverlay.originX = this.cursorRect.left;
            }
            this.scrollingOverlay.draw(-124 + this.scrollingOverlay.originX - this.cursorRect.left, this.scrollingOverlay.originY - this.cursorRect.top);
            this.scrollingOverlay.draw(this.scrollingOverlay.originX - this.cursorRect.left, this.scrollingOverlay.originY - this.cursorRect.top);
            this.scrollingOverlay.draw(124 + this.scrollingOverlay.originX - this.cursorRect.left, this.scrollingOverlay.originY - this.cursorRect.top);
            this.scrollingOverlay.draw(248 + this.scrollingOverlay.originX - this.cursorRect.left, this.scrollingOverlay.originY - this.cursorRect.top);
        } else if (TileMap.loadedMap == 3 && events[6]) {
            if (this.scrollingOverlay != null) {
                this.scrollingOverlay = null;
            }
        }

        // Counter of the hero's item 5, shown on map 2 while flag 63 is set and fewer than 10 are
        // held.
        if (TileMap.loadedMap == 2 && flags[63] && hero.itemCounts[5] < 10) {
            GameGraphics.drawText(currentGraphics, "晶铁矿 ：" + hero.itemCounts[5], 5, 15, 20, 0xffffff);
        }

    }

    /**
     * Draws in list order, which sortObjects set during the update.
     */
    void renderObjects() {
        int size = level.objectList.size();
        for (int i = 0; i < size; i++) {
            ((Walker) level.objectList.elementAt(i)).render();
        }
    }

    /**
     * An exception while rendering ends the loop, so later items are not drawn in that frame.
     */
    void renderWorldItems() {
        int size = this.worldItems.size();
        int i = 0;
        while (i < size) {
            MovingUnit s = (MovingUnit) this.worldItems.elementAt(i);
            try {
                s.render();
                i++;
            } catch (Exception e) {
                return;
            }
        }
    }

    //--------------------------------
    // 空操作，占位函数。
    //--------------------------------
    void noOpStep() throws Exception {
    }

    // Step toward (x2, y2) in 8.8 fixed point, at most speed long; returns the distance.
    int computeStep(int x1, int y1, int x2, int y2, int speed) {
        this.stepX = 0;
        this.stepY = 0;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int dist = GameGraphics.approxLength(dx, dy);
        if (dist != 0) {
            // When the gap is shorter than one step (speed >> 8 pixels), the whole gap is taken so
            // the move lands exactly. Example with speed 2048 (8 pixels) and a gap of (30, 40)
            // taken as length 50: the step is (30 * 2048 / 50, 40 * 2048 / 50) = (1228, 1638),
            // which moveToward turns into 4 and 6 pixels.
            if (dist < (speed >> 8)) {
                this.stepX = dx << 8;
                this.stepY = dy << 8;
            } else {
                this.stepX = dx * speed / dist;
                this.stepY = dy * speed / dist;
            }
        }
        return dist;
    }

    /**
     * Pans the camera to a tile; a negative x or y means the hero's tile. The top-left of
     * TileMap.cursor after cursorAt becomes the point that scene 4 moves the view center toward,
     * and scene 4 resumes the script when the view stops.
     */
    void setTarget(int x, int y) {
        if (x >= 0 && y >= 0) {
            TileMap.cursorAt(x, y);
        } else {
            TileMap.cursorAt(hero.tileX, hero.tileY);
        }
        this.lastTargetX = TileMap.cursor.left;
        this.lastTargetY = TileMap.cursor.top;
        this.applyScene(4);
    }

    /**
     * Switches the camera to a fixed point, the top-left corner of the tile at (x, y); it returns
     * true every time.
     */
    boolean setTargetPoint(int x, int y) {
        this.targetMode = 1;
        TileMap.cursorAt(x, y);
        this.targetX = TileMap.cursor.left;
        this.targetY = TileMap.cursor.top;
        return true;
    }

    /**
     * The camera follows the hero again; returns true every time.
     */
    boolean clearTarget() {
        this.targetMode = 0;
        return true;
    }

    /**
     * Returns false once the view stops moving, either because it has reached the point or because
     * the mapRect clamp holds it back.
     */
    boolean moveToward(int tx, int ty) {
        this.computeStep(this.viewCenter.left, this.viewCenter.top, tx, ty, this.cameraSpeed);
        return this.moveCursor(this.viewCenter.left + (this.stepX >> 8), this.viewCenter.top + (this.stepY >> 8));
    }

    /**
     * Centers the view on (cx, cy), clamps the corner into mapRect's range, and then takes the
     * center from the clamped corner. Returns false when that center equals the current one.
     * Example: with a 240 x 272 view and mapRect.left 0, cx 50 gives left = max(0, 50 - 120) = 0,
     * so the center stays at x 120.
     */
    boolean moveCursor(int cx, int cy) {
        int halfCW = this.cursorRect.width >> 1;
        int halfCH = this.cursorRect.height >> 1;
        this.cursorRect.left = Math.min(this.mapRect.left + this.mapRect.width,
                Math.max(this.mapRect.left, cx - halfCW));
        this.cursorRect.top = Math.min(this.mapRect.top + this.mapRect.height,
                Math.max(this.mapRect.top, cy - halfCH));
        int cx2 = this.cursorRect.left + halfCW;
        int cy2 = this.cursorRect.top + halfCH;
        if (this.viewCenter.isAt(cx2, cy2)) {
            return false;
        }
        this.viewCenter.moveTo(cx2, cy2);
        return true;
    }

    /**
     * True only when both axes sit at one end of their range, that is, at a corner of the map.
     */
    boolean atCameraBounds() {
        boolean atX = (this.cursorRect.left == this.mapRect.left + this.mapRect.width)
                || (this.cursorRect.left == this.mapRect.left);
        boolean atY = (this.cursorRect.top == this.mapRect.top + this.mapRect.height)
                || (this.cursorRect.top == this.mapRect.top);
        return atX && atY;
    }

    /**
     * The box starts at mapRect's corner and spans its range plus one view size on each axis.
     */
    boolean isOnMap(int x, int y) {
        return GameGraphics.pointInRect(x, y, this.mapRect.left,
                this.mapRect.top, this.mapRect.width + this.cursorRect.width, this.mapRect.height + this.cursorRect.height);
    }

    /**
     * The box has the view's width but a fixed height of 260 pixels.
     */
    boolean isInView(int x, int y) {
        return GameGraphics.pointInRect(x, y, this.cursorRect.left,
                this.cursorRect.top, this.cursorRect.width, 260);
    }

    /**
     * With fade set, the sub-scene is queued behind a transition as action 4; otherwise it is
     * applied at once as scene 7.
     */
    void setNextScene(int newSubState, boolean fade) {
        if (fade) {
            this.queuedSubState = newSubState;
            GameGraphics.pendingAction = 4;
            GameGraphics.startParticles(2, false, 2, 0);
        } else {
            this.subState = newSubState;
            this.applyScene(7);
        }
    }

    //--------------------------------
    // 空操作，占位函数。
    //--------------------------------
    void noOpHook() {
    }

    /**
     * Creates every player up front and registers this object as their listener; audioReady is set
     * once all of them are built.
     */
    void loadMusic() throws Exception {
        players = new Player[MUSIC_COUNT];
        for (int i = 0; i < MUSIC_COUNT; i++) {
            players[i] = Manager.createPlayer(getClass().getResourceAsStream("/res/date/" + i + ".mid"), "audio/midi");
            players[i].addPlayerListener(this);
        }
        this.audioReady = true;
    }

    /**
     * Stops the previous track only when a different one is asked for. loops < 0 loops forever,
     * and loops n plays now and leaves n - 1 replays for playerUpdate, so 3 means three plays in
     * all. With sound off or loops 0 the music is paused, but the track is still recorded so
     * resetMusic can start it later. Any exception sets musicError and still records the track.
     */
    void playTrack(int track, int loops) {
        if (players == null) {
            return;
        }
        if (musicError || (!audioReady)) {
            return;
        }
        try {
            if (track < 0 || track >= MUSIC_COUNT) {
                return;
            }
            if (track != this.lastMusicIndex && this.lastMusicIndex >= 0) {
                this.stopTrack();
            }
            if (players[track] == null) {
                players[track] = Manager.createPlayer(getClass().getResourceAsStream("/res/date/" + track + ".mid"), "audio/midi");
                players[track].realize();
                players[track].addPlayerListener(this);
            }
            this.loopCount = loops < 0 ? -1 : loops;
            if (GameGraphics.soundEnabled && loopCount != 0) {
                ((VolumeControl) ((Controllable) players[track]).getControl("VolumeControl")).setLevel(volume * 20);
                players[track].start();
                if (loops > 0) {
                    this.loopCount = loops - 1;
                }
            } else {
                this.pauseMusic();
            }
            this.musicIndex = track;
            this.lastMusicIndex = track;
        } catch (Exception e) {
            this.musicError = true;
            this.musicIndex = track;
            this.lastMusicIndex = track;
        }
    }

    /**
     * Stops the player, deallocates it until it is back in REALIZED, closes it and nulls the
     * entry, so the next playTrack of that track builds a new player. Errors are ignored.
     */
    public void stopTrack() {
        if (players == null) {
            return;
        }
        if (this.musicIndex >= 0 && players[this.musicIndex] != null) {
            try {
                players[this.musicIndex].stop();
                players[this.musicIndex].deallocate();
                while (players[this.musicIndex].getState() != Player.REALIZED) {
                    players[this.musicIndex].deallocate();
                }
                players[this.musicIndex].close();
                players[this.musicIndex] = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stops without releasing the player, so a later start continues it.
     */
    void pauseMusic() {
        try {
            if (players == null) {
                return;
            }
            if (this.musicIndex >= 0 && players[this.musicIndex] != null) {
                players[this.musicIndex].stop();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Replays the last track in an endless loop. When no track has played yet, index -1 fails
     * playTrack's range check and nothing plays.
     */
    void resetMusic() {
        this.loopCount = -1;
        this.playTrack(this.lastMusicIndex, this.loopCount);
    }

    /**
     * Afterwards players is null, so playTrack, stopTrack and pauseMusic return at once.
     */
    void releaseMusic() {
        try {
            if (players == null) {
                return;
            }
            for (int i = 0; i < MUSIC_COUNT; i++) {
                if (players[i] != null) {
                    players[i].stop();
                }
                players[i] = null;
            }
            this.loopCount = 0;
            players = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Clamps the step to 0..5 and applies it at once to the current track.
     */
    void adjustVolume(boolean increase) {
        if (increase) {
            this.volume = Math.min(5, this.volume + 1);
        } else {
            this.volume = Math.max(0, this.volume - 1);
        }
        if (this.musicIndex >= 0 && this.musicIndex < MUSIC_COUNT) {
            ((VolumeControl) ((Controllable) players[this.musicIndex]).getControl("VolumeControl")).setLevel(volume * 20);
        }
    }

    /**
     * On endOfMedia, the track rewinds and restarts with the count going down while loopCount is
     * above 0, restarts with no count at -1, and stays stopped at 0. deviceUnavailable and
     * deviceAvailable set audioReady, which runFrame uses to retry after an error.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        //支持循环播放
        try {
            if (event.equals("endOfMedia")) {
                if (loopCount > 0) {
                    player.setMediaTime(0L);
                    player.start();
                    loopCount--;
                } else if (loopCount < 0) {
                    player.start();
                }
            } else if (event.equals("error")) {
                this.musicError = true;
            } else if (event.equals("deviceUnavailable")) {
                this.audioReady = false;
            } else if (event.equals("deviceAvailable")) {
                this.audioReady = true;
            }
        } catch (Exception ex) {
            this.pauseMusic();
            this.musicError = true;
        }
    }

    /**
     * Resets the shop for the group given by mode and opens scene 10 behind a 2-step transition.
     * savedScene is not set here, so leaving the shop returns to the scene that saveScene stored
     * last.
     */
    public void startShop(int mode) {
        shopStep = 0;
        shopMode = mode;
        pageBase = 0;
        selectedRow = 0;
        scrollY = (short) (fieldY + 12);
        if (shopSprite == null) {
            this.shopSprite = new SpriteAnimator(3, 1);
        }
        menuAnim = 0;
        this.switchScene(10, 2);
    }

    /**
     * With isAll, the list is a group's full stock: ids 0 to 7, 15 to 21 or 34 to 39 for types 0,
     * 1 and 2. Otherwise it is the ids owned in the first, second or fourth group, taken from
     * every other byte of the owned arrays after a forced rebuild. Either way the selection, page
     * and thumb are reset. The shop passes buyMode as isAll, so buying lists the stock and selling
     * lists owned items.
     */
    public void loadItemList(int type, boolean isAll) {
        if (isAll) {
            if (GameCanvas.currentList != null) {
                GameCanvas.currentList = null;
            }
            switch (type) {
                case 0:
                    GameCanvas.stockCount = 4;
                    GameCanvas.stockCount = 6;
                    GameCanvas.stockCount = 8;
                    GameCanvas.currentList = new byte[GameCanvas.stockCount];
                    for (byte i = 0; i < GameCanvas.stockCount; i++) {
                        GameCanvas.currentList[i] = i;
                    }
                    break;
                case 1:
                    GameCanvas.currentList = new byte[7];
                    for (byte i = 15; i <= 21; i++) {
                        GameCanvas.currentList[i - 15] = i;
                    }
                    break;
                case 2:
                    GameCanvas.currentList = new byte[6];
                    for (byte i = 34; i <= 39; i++) {
                        GameCanvas.currentList[i - 34] = i;
                    }
                    break;
            }
            this.setPageStep(GameCanvas.currentList, true);
        } else {
            this.listDirty = true;
            this.rebuildLists();
            if (GameCanvas.currentList != null) {
                GameCanvas.currentList = null;
            }
            switch (type) {
                case 0:
                    GameCanvas.currentList = new byte[this.ownedWeapons.length >> 1];
                    for (byte i = 0; i < GameCanvas.currentList.length; i++) {
                        GameCanvas.currentList[i] = this.ownedWeapons[i << 1];
                    }
                    break;
                case 1:
                    GameCanvas.currentList = new byte[this.ownedArmor.length >> 1];
                    for (byte i = 0; i < GameCanvas.currentList.length; i++) {
                        GameCanvas.currentList[i] = this.ownedArmor[i << 1];
                    }
                    break;
                case 2:
                    GameCanvas.currentList = new byte[this.ownedItems.length >> 1];
                    for (byte i = 0; i < GameCanvas.currentList.length; i++) {
                        GameCanvas.currentList[i] = this.ownedItems[i << 1];
                    }
                    break;
            }
            this.setPageStep(GameCanvas.currentList, true);
        }
        this.selectedRow = 0;
        this.pageBase = 0;
        this.scrollY = (short) (this.fieldY
                + 12);
    }

    /**
     * Steps 0, 2 and 4 ignore input until the band is fully open (menuAnim 56). A step closes its
     * band by setting panelClosing, and drawShop changes the step once animatePanel reports that
     * the band has closed.
     */
    public void updateShopInput() {
        switch (shopStep) {
            case 0:
                if (this.menuAnim != 56) {
                    return;
                }
                // Either mask 32784 or 8256 toggles buyMode.
                if (this.isJustPressed(32784) || this.isJustPressed(8256)) {
                    buyMode = !buyMode;
                }
                if (this.isJustPressed(262176)
                        || this.isJustPressed(32)) {
                    panelClosing = true;
                }
                // The cancel keys leave the shop: the script resumes and the saved scene comes
                // back.
                if (!this.isJustPressed(131072)
                        && !this.isJustPressed(524288)) {
                    break;
                }
                ScriptRunner.resume();
                this.restoreScene();
                break;
            case 1:
                // The 131072 key goes back to the buy or sell choice with a fresh band.
                if (this.isJustPressed(131072)) {
                    menuAnim = 0;
                    animDone = false;
                    panelClosing = false;
                    shopStep = 0;
                }
                if (this.isJustPressed(16640)) {
                    // selectedRow is the selected row and pageBase the first visible one. Crossing a
                    // multiple of 6 moves a whole page and moves the scroll bar by scrollStep,
                    // clamped. The last row pins the bar to scrollMax.
                    if (selectedRow < currentList.length - 1) {
                        selectedRow++;
                        if (selectedRow % this.ITEM_ROW_STEP == 0) {
                            pageBase += this.ITEM_ROW_STEP;
                            scrollY += scrollStep;
                            if (scrollY > scrollMax) {
                                scrollY = scrollMax;
                            }
                        }
                        if (selectedRow == currentList.length - 1) {
                            scrollY = scrollMax;
                        }
                    }
                    this.shopSprite.setAnimation(4);
                    this.shopSprite.setOrigin(1, this.panelY);
                    this.shopSprite.reloadFrame();
                    // An item's description is word id + 48, the entry after the 48 item names.
                    GameGraphics.initSlot(1,
                            GameGraphics.getWord(currentList[selectedRow] + itemCounts.length),
                            this.shopSprite.hurtX,
                            this.shopSprite.hurtY,
                            this.shopSprite.hurtWidth,
                            this.shopSprite.hurtHeight);
                }
                if (this.isJustPressed(4100)) {
                    if (selectedRow > 0) {
                        selectedRow--;
                        if (selectedRow % this.ITEM_ROW_STEP == this.ITEM_ROW_STEP - 1) {
                            pageBase -= this.ITEM_ROW_STEP;
                            scrollY -= scrollStep;
                            if (scrollY < scrollMin) {
                                scrollY = scrollMin;
                            }
                        }
                        if (selectedRow == 0) {
                            scrollY = scrollMin;
                        }
                    }
                    this.shopSprite.setAnimation(4);
                    this.shopSprite.setOrigin(1, this.panelY);
                    this.shopSprite.reloadFrame();
                    GameGraphics.initSlot(1,
                            GameGraphics.getWord(currentList[selectedRow] + itemCounts.length),
                            this.shopSprite.hurtX,
                            this.shopSprite.hurtY,
                            this.shopSprite.hurtWidth,
                            this.shopSprite.hurtHeight);
                }
                if (!this.isJustPressed(262176)
                        && !this.isJustPressed(32)) {
                    break;
                }
                // An empty list reopens the buy or sell choice.
                if (currentList.length == 0) {
                    menuAnim = 0;
                    animDone = false;
                    panelClosing = false;
                    shopStep = 0;
                    return;
                }
                selectedItem = currentList[selectedRow];
                // With buyMode set, the item is added and itemPrices[2*id] is charged. Outside
                // mode 2 an item already owned cannot be picked, and too little gold goes to step
                // 4.
                if (buyMode) {
                    if (shopMode != 2 && itemCounts[selectedItem] > 0) {
                        return;
                    }
                    // 金额不足
                    if (gold < itemPrices[selectedItem << 1]) {
                        menuAnim = 0;
                        animDone = false;
                        panelClosing = false;
                        shopStep = 4;
                        break;
                    }
                    menuAnim = 0;
                    animDone = false;
                    panelClosing = false;
                    shopStep = 2;
                    tradeQuantity = 1;
                    confirmYes = false;
                    break;
                }
                // Selling reaches the quantity step only for an item that is in neither equipped
                // slot and whose buy price is not zero; any other item goes to step 4, the
                // refusal.
                menuAnim = 0;
                animDone = false;
                panelClosing = false;
                //装备中
                if (PlayerCharacter.previousSlot != selectedItem
                        && PlayerCharacter.currentSlot != selectedItem
                        && itemPrices[selectedItem << 1] != 0) {
                    shopStep = 2;
                    tradeQuantity = 1;
                    confirmYes = false;
                    break;
                }
                shopStep = 4;
                break;
            case 2:
                // Quantity step. In buy mode only shop mode 2 raises the count, and only while the
                // total stays under 99 and (quantity + 1) * price stays under gold. Example: price
                // 100 and gold 350 let the count go 1, 2, 3 and then stop, since 400 is not under
                // 350. When selling, the count is capped by the number owned.
                if (menuAnim != 56) {
                    return;
                }
                short price;
                if (buyMode) {
                    price = itemPrices[selectedItem << 1];
                } else {
                    price = itemPrices[(selectedItem << 1) + 1];
                }
                if (this.isJustPressed(32784) && tradeQuantity > 1) {
                    tradeQuantity--;
                }
                if (this.isJustPressed(8256)) {
                    if (buyMode) {
                        if (shopMode != 2) {
                            return;
                        }
                        if (tradeQuantity + itemCounts[selectedItem] < 99 && (tradeQuantity + 1) * price < gold) {
                            tradeQuantity++;
                        }
                    } else if (tradeQuantity < itemCounts[selectedItem]) {
                        tradeQuantity++;
                    }
                }
                // Confirm moves to the yes or no step with no preselected.
                if (this.isJustPressed(262176) || this.isJustPressed(32)) {
                    shopStep = 3;
                    confirmYes = false;
                }
                if (this.isJustPressed(131072)) {
                    animDone = false;
                    panelClosing = true;
                }
                break;
            case 3:
                // On yes, the trade is applied, the list is rebuilt (which puts the selection back
                // on row 0) and the band closes to step 1. On no, the quantity band opens again.
                if (this.isJustPressed(32784) || this.isJustPressed(8256)) {
                    confirmYes = !confirmYes;
                }
                if (!this.isJustPressed(262176) && !this.isJustPressed(32)) {
                    break;
                }
                if (confirmYes) {
                    if (buyMode) {
                        // Buying 2 of id 0 adds 2 and costs 2 * 60 = 120; selling pays the second
                        // price for each item.
                        this.addItem(selectedItem, tradeQuantity, false);
                        // 购买
                        gold -= tradeQuantity * itemPrices[selectedItem << 1];
                    } else if (itemPrices[(selectedItem << 1) + 1] != 0) {
                        this.addItem(selectedItem, -1 * tradeQuantity, false);
                        // 出售
                        gold += tradeQuantity * itemPrices[(selectedItem << 1) + 1];
                    }
                    this.loadItemList(shopMode, buyMode);
                    panelClosing = true;
                    if (currentList.length > 0) {
                        this.shopSprite.setAnimation(4);
                        this.shopSprite.setOrigin(1, panelY);
                        this.shopSprite.reloadFrame();
                        GameGraphics.initSlot(1,
                                GameGraphics.getWord(currentList[selectedRow] + itemCounts.length),
                                this.shopSprite.hurtX,
                                this.shopSprite.hurtY,
                                this.shopSprite.hurtWidth,
                                this.shopSprite.hurtHeight);
                    }
                    break;
                }
                menuAnim = 0;
                animDone = false;
                panelClosing = false;
                shopStep = 2;
                break;
            case 4:
                // Refusal step: a confirm key closes the band.
                if (menuAnim != 56) {
                    return;
                }
                if (!this.isJustPressed(262176) && !this.isJustPressed(32)) {
                    break;
                }
                panelClosing = true;
                break;
        }
    }

    /**
     * Draws the whole shop on every paint: background, title tab, list panel, scroll bar,
     * description panel and gold, then the band of the current step, then the corner sprite. The
     * panel boxes are filled over the hurt rectangles of sprite animations 7, 2 and 4, read back
     * through reloadFrame after each setOrigin.
     */
    public void drawShop() {
        if (shopSprite == null) {
            this.shopSprite = new SpriteAnimator(3, 1);
        }
        GameGraphics.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5], 0);
        this.shopSprite.setAnimation(7);
        this.shopSprite.setOrigin(1, this.infoY);
        this.shopSprite.drawAtOrigin();
        this.shopSprite.reloadFrame();
        GameGraphics.fillRect(this.shopSprite.hurtX,
                this.shopSprite.hurtY,
                this.shopSprite.hurtWidth,
                this.shopSprite.hurtHeight, 6570046);
        this.shopSprite.setOrigin(1, this.infoY);
        currentGraphics.setClip(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
        GameGraphics.drawText(currentGraphics, SHOP_TEXTS[shopMode], 1 + (59 - GameGraphics.font.stringWidth(SHOP_TEXTS[shopMode]) >> 1), this.infoY + (29 - GameGraphics.font.getHeight() >> 1), 20, 16777215);
        this.shopSprite.setAnimation(2);
        this.shopSprite.setOrigin(1, this.panelBaseY);
        this.shopSprite.drawAtOrigin();
        this.shopSprite.reloadFrame();
        GameGraphics.fillRect(this.shopSprite.hurtX,
                this.shopSprite.hurtY,
                this.shopSprite.hurtWidth,
                this.shopSprite.hurtHeight, 6570046);

        this.shopSprite.setAnimation(5);
        this.shopSprite.setOrigin(223, this.fieldY);
        this.shopSprite.drawAtOrigin();
        this.shopSprite.setAnimation(6);
        this.shopSprite.setOrigin(226, this.scrollY);
        this.shopSprite.drawAtOrigin();
        this.shopSprite.setAnimation(4);
        this.shopSprite.setOrigin(1, this.panelY);
        this.shopSprite.drawAtOrigin();
        this.shopSprite.reloadFrame();
        GameGraphics.fillRect(this.shopSprite.hurtX,
                this.shopSprite.hurtY,
                this.shopSprite.hurtWidth,
                this.shopSprite.hurtHeight, 6570046);

        currentGraphics.setClip(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
        GameGraphics.drawText(currentGraphics, SHOP_TEXTS[6] + gold, GameGraphics.layout[4] >> 1, this.infoY, 20, 65280);
        switch (shopStep) {
            case 0:
                if (this.animatePanel(panelClosing) && !animDone) {
                    this.shopSprite.setAnimation(9);
                    this.shopSprite.setOrigin(GameGraphics.layout[8], menuY + (menuAnim >> 1));
                    this.shopSprite.reloadFrame();
                    GameGraphics.fillRect(this.shopSprite.hurtX,
                            this.shopSprite.hurtY,
                            this.shopSprite.hurtWidth,
                            this.shopSprite.hurtHeight, 6640694);
                    this.shopSprite.drawAtOrigin();
                    GameGraphics.drawText(currentGraphics, SHOP_TEXTS[4], (GameGraphics.layout[4] >> 1) - 10, this.CENTER_Y + (45 - GameGraphics.font.getHeight() >> 1), 24, this.buyMode ? 65280 : 16777215);
                    GameGraphics.drawText(currentGraphics, SHOP_TEXTS[5], (GameGraphics.layout[4] >> 1) + 10, this.CENTER_Y + (45 - GameGraphics.font.getHeight() >> 1), 20, !this.buyMode ? 65280 : 16777215);
                }
                // The step changes that follow a closed band happen here in paint, not in
                // updateShopInput. After the buy or sell choice, the matching list loads, and the
                // first row's description is set when the list is not empty.
                if (animDone) {
                    panelClosing = false;
                    shopStep = 1;
                    selectedRow = 0;
                    this.loadItemList(shopMode, buyMode);
                    if (currentList.length > 0) {
                        this.shopSprite.setAnimation(4);
                        this.shopSprite.setOrigin(1, panelY);
                        this.shopSprite.reloadFrame();
                        GameGraphics.initSlot(1,
                                GameGraphics.getWord(currentList[selectedRow] + itemCounts.length),
                                this.shopSprite.hurtX,
                                this.shopSprite.hurtY,
                                this.shopSprite.hurtWidth,
                                this.shopSprite.hurtHeight);
                    }
                }
                break;
            case 1:
                currentGraphics.setClip(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
                if (currentList.length == 0) {
                    currentGraphics.setClip(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
                    GameGraphics.drawText(currentGraphics, SHOP_TEXTS[11], 111, fieldY + 74, 17, 16777215);
                    break;
                }
                this.drawItemRows();
                GameGraphics.drawSlotText(1, 16777215, false);
                break;
            case 2:
                this.drawItemRows();
                if (this.animatePanel(panelClosing) && !animDone) {
                    this.drawItemDetail();
                }
                // A closed quantity band returns to the list on step 1.
                if (animDone) {
                    shopStep = 1;
                }
                break;
            case 3:
                this.drawItemRows();
                if (this.animatePanel(panelClosing) && !animDone) {
                    this.drawItemDetail();
                    this.shopSprite.setAnimation(10);
                    this.shopSprite.setOrigin(GameGraphics.layout[8], menuY + (menuAnim >> 1) + 30);
                    this.shopSprite.reloadFrame();
                    currentGraphics.setClip(this.shopSprite.hurtX,
                            this.shopSprite.hurtY,
                            this.shopSprite.hurtWidth,
                            this.shopSprite.hurtHeight);
                    GameGraphics.fillRect(this.shopSprite.hurtX,
                            this.shopSprite.hurtY,
                            this.shopSprite.hurtWidth,
                            this.shopSprite.hurtHeight, 6640694);
                    this.shopSprite.drawAtOrigin();
                    GameGraphics.drawText(currentGraphics, SHOP_TEXTS[9], (GameGraphics.layout[4] >> 1) - 5, this.shopSprite.hurtY + (this.shopSprite.hurtHeight - GameGraphics.font.getHeight() >> 1), 24, confirmYes ? 65280 : 16777215);
                    GameGraphics.drawText(currentGraphics, SHOP_TEXTS[10], (GameGraphics.layout[4] >> 1) + 5, this.shopSprite.hurtY + (this.shopSprite.hurtHeight - GameGraphics.font.getHeight() >> 1), 20, !confirmYes ? 65280 : 16777215);
                }
                if (animDone) {
                    shopStep = 1;
                }
                break;
            case 4:
                this.drawItemRows();
                if (this.animatePanel(panelClosing) && !animDone) {
                    this.shopSprite.setAnimation(9);
                    this.shopSprite.setOrigin(GameGraphics.layout[8], menuY + (menuAnim >> 1));
                    this.shopSprite.reloadFrame();
                    GameGraphics.fillRect(this.shopSprite.hurtX,
                            this.shopSprite.hurtY,
                            this.shopSprite.hurtWidth,
                            this.shopSprite.hurtHeight, 6640694);
                    this.shopSprite.drawAtOrigin();
                    GameGraphics.drawText(currentGraphics, buyMode ? SHOP_TEXTS[17] : SHOP_TEXTS[18], GameGraphics.layout[8], menuY - (GameGraphics.layout[7] >> 1), 17, 16777215);
                }
                if (animDone) {
                    panelClosing = false;
                    shopStep = 1;
                }
                break;
        }
        this.shopSprite.setAnimation(11);
        this.shopSprite.setOrigin(GameGraphics.layout[4], GameGraphics.layout[5]);
        this.shopSprite.drawAtOrigin();
    }

    /**
     * Does nothing unless listDirty is set. It counts the owned ids in each group, sizes the pair
     * array to fit, and then fills (id, count) pairs in id order. Example: counts of 2 for id 3
     * and 1 for id 9 give ownedWeapons {3, 2, 9, 1}.
     */
    public void rebuildLists() {
        if (!listDirty) {
            return;
        }
        ownedWeaponCount = 0;
        ownedArmorCount = 0;
        ownedMagicCount = 0;
        ownedItemCount = 0;
        for (byte i = 0; i <= 14; i++) {
            if (itemCounts[i] > 0) {
                ownedWeaponCount++;
            }
        }
        if (this.ownedWeapons != null) {
            ownedWeapons = null;
        }
        ownedWeapons = new byte[ownedWeaponCount << 1];
        ownedWeaponCount = 0;
        for (byte i = 0; i <= 14; i++) {
            if (itemCounts[i] > 0) {
                ownedWeapons[ownedWeaponCount << 1] = i;
                ownedWeapons[(ownedWeaponCount << 1) + 1] = itemCounts[i];
                ownedWeaponCount++;
            }
        }
        for (byte i = 15; i <= 26; i++) {
            if (itemCounts[i] > 0) {
                ownedArmorCount++;
            }
        }
        if (this.ownedArmor != null) {
            ownedArmor = null;
        }
        ownedArmor = new byte[ownedArmorCount << 1];
        ownedArmorCount = 0;
        for (byte i = 15; i <= 26; i++) {
            if (itemCounts[i] > 0) {
                ownedArmor[ownedArmorCount << 1] = i;
                ownedArmor[(ownedArmorCount << 1) + 1] = itemCounts[i];
                ownedArmorCount++;
            }
        }
        for (byte i = 27; i <= 33; i++) {
            if (itemCounts[i] > 0) {
                ownedMagicCount++;
            }
        }
        if (this.ownedMagic != null) {
            ownedMagic = null;
        }
        ownedMagic = new byte[ownedMagicCount << 1];
        ownedMagicCount = 0;
        for (byte i = 27; i <= 33; i++) {
            if (itemCounts[i] > 0) {
                ownedMagic[ownedMagicCount << 1] = i;
                ownedMagic[(ownedMagicCount << 1) + 1] = itemCounts[i];
                ownedMagicCount++;
            }
        }
        for (byte i = 34; i <= 47; i++) {
            if (itemCounts[i] > 0) {
                ownedItemCount++;
            }
        }
        if (this.ownedItems != null) {
            ownedItems = null;
        }
        ownedItems = new byte[ownedItemCount << 1];
        ownedItemCount = 0;
        for (byte i = 34; i <= 47; i++) {
            if (itemCounts[i] > 0) {
                ownedItems[ownedItemCount << 1] = i;
                ownedItems[(ownedItemCount << 1) + 1] = itemCounts[i];
                ownedItemCount++;
            }
        }
        // Clearing detailTextSet makes drawEquipMenu refresh the detail text.
        listDirty = false;
        detailTextSet = false;
    }

    /**
     * id 48, one past the last item, stands for gold at 1000 per count. id 13 also sets event 18
     * and zeroes ids 12 and 46, and id 40 starts script block 51 and sets count to 3. A negative
     * count removes items, and the group lists are rebuilt at once.
     */
    public void addItem(int id, int count, boolean showMsg) {
        if (id == itemCounts.length) {
            gold += count * 1000;
            if (showMsg) {
                scene.showMessage("获得金钱 " + count * 1000);
            }

        } else {
            if (id == 13) {
                GameGraphics.screen.events[18] = true;
                itemCounts[12] = 0;
                itemCounts[46] = 0;
            }
            if (id == 40) {
                this.startScriptBlock(51);
                count = 3;
            }

            itemCounts[id] += count;
            listDirty = true;
            this.rebuildLists();
            if (showMsg) {
                scene.showMessage("获得 " + GameGraphics.getWord(id));
            }
        }
    }

    /**
     * Shows the action, the item name and the total, for example <3> 240 for three of id 1 with
     * buyMode set.
     */
    public void drawItemDetail() {
        this.shopSprite.setAnimation(9);
        this.shopSprite.setOrigin(GameGraphics.layout[8], menuY + (menuAnim >> 1));
        this.shopSprite.reloadFrame();
        GameGraphics.fillRect(this.shopSprite.hurtX,
                this.shopSprite.hurtY,
                this.shopSprite.hurtWidth,
                this.shopSprite.hurtHeight, 6640694);
        this.shopSprite.drawAtOrigin();

        GameGraphics.drawText(currentGraphics,
                SHOP_TEXTS[buyMode ? 4 : 5] + " " + GameGraphics.getWord(selectedItem),
                GameGraphics.layout[4] - GameGraphics.font.stringWidth(SHOP_TEXTS[buyMode ? 4 : 5] + " " + GameGraphics.getWord(selectedItem)) >> 1,
                this.shopSprite.hurtY,
                20,
                !buyMode ? 65280 : 16711680);

        GameGraphics.drawText(currentGraphics,
                "<" + tradeQuantity + "> " + SHOP_TEXTS[7] + " " + (tradeQuantity * itemPrices[(selectedItem << 1) + (buyMode ? 0 : 1)]),
                GameGraphics.layout[4] - GameGraphics.font.stringWidth("<" + tradeQuantity + "> " + SHOP_TEXTS[7] + " " + (tradeQuantity * itemPrices[(selectedItem << 1) + (buyMode ? 0 : 1)])) >> 1,
                this.shopSprite.hurtY + this.shopSprite.hurtHeight,
                36,
                16777215);
    }

    /**
     * Draws up to 6 rows starting at pageBase. Row y is rowStartY + (i % 6) * 24, so row 7 sits
     * where row 1 did. With buyMode set, owned items outside mode 2 show SHOP_TEXTS[19] instead
     * of a price.
     */
    public void drawItemRows() {
        currentGraphics.setClip(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
        for (byte i = pageBase; i < pageBase + this.ITEM_ROW_STEP; i++) {
            if (i < currentList.length) {
                if (i == selectedRow) {
                    GameGraphics.fillRect(4,
                            rowStartY + i % 6 * 24,
                            216,
                            24,
                            6640694);
                }
                if (buyMode) {
                    GameGraphics.drawText(currentGraphics,
                            GameGraphics.getWord(currentList[i]),
                            4,
                            rowStartY + i % 6 * 24 + (24 - GameGraphics.layout[7] >> 1),
                            20,
                            i == selectedRow ? 65280 : 16777215);
                    // In shop mode 2 an owned item still shows its price, and for the selected row
                    // the owned count is shown at the bottom.
                    if (itemCounts[currentList[i]] > 0) {
                        if (shopMode == 2) {
                            GameGraphics.drawText(currentGraphics,
                                    "" + itemPrices[currentList[i] << 1],
                                    220,
                                    rowStartY + i % 6 * 24 + (24 - GameGraphics.layout[7] >> 1),
                                    24,
                                    i == selectedRow ? 65280 : 16777215);
                            if (i == selectedRow) {
                                GameGraphics.drawText(currentGraphics,
                                        SHOP_TEXTS[19] + itemCounts[currentList[i]],
                                        0,
                                        GameGraphics.layout[5],
                                        36,
                                        16777215);
                            }
                        } else {
                            GameGraphics.drawText(currentGraphics,
                                    SHOP_TEXTS[19],
                                    220,
                                    rowStartY + i % 6 * 24 + (24 - GameGraphics.layout[7] >> 1),
                                    24,
                                    i == selectedRow ? 65280 : 16777215);
                        }
                    } else {
                        GameGraphics.drawText(currentGraphics,
                                "" + itemPrices[currentList[i] << 1],
                                220,
                                rowStartY + i % 6 * 24 + (24 - GameGraphics.layout[7] >> 1),
                                24,
                                i == selectedRow ? 65280 : 16777215);

                    }
                } else {
                    GameGraphics.drawText(currentGraphics,
                            GameGraphics.getWord(currentList[i]),
                            4,
                            rowStartY + i % 6 * 24 + (24 - GameGraphics.layout[7] >> 1),
                            20,
                            i == selectedRow ? 65280 : 16777215);
                    GameGraphics.drawText(currentGraphics,
                            "" + itemPrices[(currentList[i] << 1) + 1],
                            220,
                            rowStartY + i % 6 * 24 + (24 - GameGraphics.layout[7] >> 1),
                            24,
                            i == selectedRow ? 65280 : 16777215);
                }
            }
        }
    }

    /**
     * Equipment-menu version of drawItemRows over (id, count) pairs: there are data.length / 2
     * rows, and row i reads data[2i]. Only tab 2 prints counts and tab 3 marks learned magic. On
     * any tab, the ids held in either equipped slot are marked with SHOP_TEXTS[12].
     */
    public void drawRows(byte[] data) {
        currentGraphics.setClip(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
        if (data.length == 0) {
            GameGraphics.drawText(currentGraphics, SHOP_TEXTS[11], 111, fieldY + 74, 17, 16777215);
        } else {
            for (byte i = pageBase; i < pageBase + this.ITEM_ROW_STEP; i++) {
                if (i < data.length >> 1) {
                    if (i == selectedRow) {
                        GameGraphics.fillRect(4,
                                rowStartY + i % 6 * 24,
                                216,
                                24,
                                6570046);
                    }
                    if (equipTab != 2) {
                        GameGraphics.drawText(currentGraphics,
                                GameGraphics.getWord(data[i << 1]),
                                4,
                                rowStartY + i % 6 * 24 + (24 - GameGraphics.layout[7] >> 1),
                                20,
                                (i == selectedRow) ? 65280 : 16777215);
                        if (equipTab == 3) {
                            // Skills 27 to 32 count as learned when skills[id - 27] equals id
                            // - 22 (27 sets slot 0 to 5). Item 33 sets slot 6 to 12, not 11, so it
                            // is checked through hero.isHidden instead.
                            if (data[i << 1] - 22 == PlayerCharacter.skills[data[i << 1] - 27]
                                    || (data[i << 1] == 33
                                    && hero.isHidden)) {
                                GameGraphics.drawText(currentGraphics,
                                        SHOP_TEXTS[20],
                                        220,
                                        rowStartY + i % 6 * 24 + (24 - GameGraphics.layout[7] >> 1),
                                        24, (i == selectedRow) ? 65280 : 16777215);
                            }
                        }
                    } else {
                        GameGraphics.drawText(currentGraphics,
                                GameGraphics.getWord(data[i << 1]),
                                4,
                                rowStartY + i % 6 * 24 + (24 - GameGraphics.layout[7] >> 1),
                                20,
                                (i == selectedRow) ? 65280 : 16777215);
                        GameGraphics.drawText(currentGraphics,
                                "" + data[(i << 1) + 1],
                                220,
                                rowStartY + i % 6 * 24 + (24 - GameGraphics.layout[7] >> 1),
                                24, (i == selectedRow) ? 65280 : 16777215);
                    }
                    if (data[i << 1] == PlayerCharacter.currentSlot || data[i << 1] == PlayerCharacter.previousSlot) {
                        GameGraphics.drawText(currentGraphics, SHOP_TEXTS[12], 220, rowStartY + i % 6 * 24 + (24 - GameGraphics.layout[7] >> 1), 24, 65280);
                    }
                }
            }
        }
    }

    //--------------------------------
    // 面板动画
    //--------------------------------
    public boolean animatePanel(boolean close) {
        // Draws the band centered on menuY at its current height, then grows or shrinks it by 14
        // per call. When opening, it returns true from the fifth call, after heights 0, 14, 28 and
        // 42, once it finds 56. When closing, it returns true and sets animDone on reaching 0.
        if (!close) {
            GameGraphics.fillRect(0 + (GameGraphics.layout[4] - menuWidth >> 1),
                    menuY - (menuAnim >> 1),
                    menuWidth,
                    menuAnim, 6640694);
            if (menuAnim >= 56) {
                animDone = false;
                return true;
            }
            menuAnim += 14;
        } else {
            GameGraphics.fillRect(0 + (GameGraphics.layout[4] - menuWidth >> 1),
                    menuY - (menuAnim >> 1),
                    menuWidth,
                    menuAnim, 6640694);
            if (menuAnim <= 0) {
                animDone = true;
                return true;
            }
            menuAnim -= 14;
        }
        return false;
    }

    //--------------------------------
    // 打开物品菜单
    //--------------------------------
    public void openEquipMenu() {
        // Resets the tab, page and thumb, rebuilds the owned lists, stores the current scene for
        // restoreScene and opens scene 11 behind a 2-step transition.
        equipStep = 0;
        this.pageBase = 0;
        this.selectedRow = 0;
        this.scrollY = (short) (this.fieldY
                + 12);
        equipTab = 0;
        this.detailTextSet = false;
        if (shopSprite == null) {
            this.shopSprite = new SpriteAnimator(3, 1);
        }
        this.listDirty = true;
        this.rebuildLists();
        this.saveScene();
        this.switchScene(11, 2);
    }

    /**
     * Draws four tabs 62 pixels apart with the selected one lit, the list for equipTab, the scroll
     * bar and the description of the selected row. While equipStep is 1 it also draws the yes or
     * no box.
     */
    void drawEquipMenu() {
        if (shopSprite == null) {
            this.shopSprite = new SpriteAnimator(3, 1);
        }
        GameGraphics.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5], 0);
        this.shopSprite.setAnimation(3);
        this.shopSprite.setOrigin(this.menuX, 9);
        this.shopSprite.drawAtOrigin();

        for (byte tab = 0; tab < 4; tab++) {
            if (tab == equipTab) {
                this.shopSprite.setAnimation(7);
            } else {
                this.shopSprite.setAnimation(8);
            }
            this.shopSprite.setOrigin(1 + tab * 62, infoY);
            this.shopSprite.drawAtOrigin();
            this.shopSprite.reloadFrame();
            GameGraphics.fillRect(this.shopSprite.hurtX,
                    this.shopSprite.hurtY,
                    this.shopSprite.hurtWidth,
                    this.shopSprite.hurtHeight, tab != equipTab
                    ? 6570046
                    : 6640694);

            currentGraphics.setClip(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
            GameGraphics.drawText(currentGraphics, SHOP_TEXTS[tab], 1 + tab * 62 + (59 - GameGraphics.font.stringWidth(SHOP_TEXTS[shopMode]) >> 1), infoY + (29 - GameGraphics.font.getHeight() >> 1), 20, tab != equipTab ? 12554124 : 15787317);
        }
        this.shopSprite.setAnimation(2);
        this.shopSprite.setOrigin(1, this.panelBaseY);
        this.shopSprite.drawAtOrigin();
        this.shopSprite.reloadFrame();
        GameGraphics.fillRect(this.shopSprite.hurtX,
                this.shopSprite.hurtY,
                this.shopSprite.hurtWidth,
                this.shopSprite.hurtHeight, 6640694);
        switch (equipTab) {
            case 0:
                this.drawRows(this.ownedWeapons);
                break;
            case 1:
                this.drawRows(this.ownedArmor);
                break;
            case 2:
                this.drawRows(this.ownedItems);
                break;
            case 3:
                this.drawRows(this.ownedMagic);
                break;
        }
        this.shopSprite.setAnimation(5);
        this.shopSprite.setOrigin(223, this.fieldY);
        this.shopSprite.drawAtOrigin();
        this.shopSprite.setAnimation(6);
        this.shopSprite.setOrigin(226, this.scrollY);
        this.shopSprite.drawAtOrigin();
        this.shopSprite.setAnimation(4);
        this.shopSprite.setOrigin(1, this.panelY);
        this.shopSprite.drawAtOrigin();
        this.shopSprite.reloadFrame();
        GameGraphics.fillRect(this.shopSprite.hurtX,
                this.shopSprite.hurtY,
                this.shopSprite.hurtWidth,
                this.shopSprite.hurtHeight, 6640694);
        // The detail text is set once per selection change; detailTextSet guards it.
        if (!detailTextSet) {
            switch (equipTab) {
                case 0:
                    if (ownedWeapons.length > 0) {
                        GameGraphics.initSlot(1,
                                GameGraphics.getWord(ownedWeapons[selectedRow << 1] + itemCounts.length),
                                this.shopSprite.hurtX,
                                this.shopSprite.hurtY,
                                this.shopSprite.hurtWidth,
                                this.shopSprite.hurtHeight);
                    }
                    break;
                case 1:
                    if (ownedArmor.length > 0) {
                        GameGraphics.initSlot(1,
                                GameGraphics.getWord(ownedArmor[selectedRow << 1] + itemCounts.length),
                                this.shopSprite.hurtX,
                                this.shopSprite.hurtY,
                                this.shopSprite.hurtWidth,
                                this.shopSprite.hurtHeight);
                    }
                    break;
                case 2:
                    if (ownedItems.length > 0) {
                        GameGraphics.initSlot(1,
                                GameGraphics.getWord(ownedItems[selectedRow << 1] + itemCounts.length),
                                this.shopSprite.hurtX,
                                this.shopSprite.hurtY,
                                this.shopSprite.hurtWidth,
                                this.shopSprite.hurtHeight);
                    }
                    break;
                case 3:
                    if (ownedMagic.length > 0) {
                        GameGraphics.initSlot(1,
                                GameGraphics.getWord(ownedMagic[selectedRow << 1] + itemCounts.length),
                                this.shopSprite.hurtX,
                                this.shopSprite.hurtY,
                                this.shopSprite.hurtWidth,
                                this.shopSprite.hurtHeight);
                    }
                    break;
            }
            detailTextSet = true;
        }
        // The description is drawn only when the current tab has rows.
        switch (equipTab) {
            case 0:
                if (ownedWeapons.length > 0) {
                    GameGraphics.drawSlotText(1, 16777215, false);
                }
                break;
            case 1:
                if (ownedArmor.length > 0) {
                    GameGraphics.drawSlotText(1, 16777215, false);
                }
                break;
            case 2:
                if (ownedItems.length > 0) {
                    GameGraphics.drawSlotText(1, 16777215, false);
                }
                break;
            case 3:
                if (ownedMagic.length > 0) {
                    GameGraphics.drawSlotText(1, 16777215, false);
                }
                break;
        }

        if (equipStep == 1) {
            this.shopSprite.setAnimation(10);
            this.shopSprite.setOrigin(GameGraphics.layout[8], menuY + (menuAnim >> 1) + 30);
            this.shopSprite.reloadFrame();
            currentGraphics.setClip(this.shopSprite.hurtX,
                    this.shopSprite.hurtY,
                    this.shopSprite.hurtWidth,
                    this.shopSprite.hurtHeight);
            GameGraphics.fillRect(this.shopSprite.hurtX, this.shopSprite.hurtY, this.shopSprite.hurtWidth, this.shopSprite.hurtHeight, 6570046);
            this.shopSprite.drawAtOrigin();
            // On tabs 2 and 3 the action is labeled SHOP_TEXTS[15]; on tabs 0 and 1 it is
            // SHOP_TEXTS[13].
            GameGraphics.drawText(currentGraphics, (equipTab != 2 && equipTab != 3) ? SHOP_TEXTS[13] : SHOP_TEXTS[15], (GameGraphics.layout[4] >> 1) - 5, this.shopSprite.hurtY + (this.shopSprite.hurtHeight - GameGraphics.font.getHeight() >> 1), 24, equipConfirm ? 65280 : 16777215);
            GameGraphics.drawText(currentGraphics, SHOP_TEXTS[16], (GameGraphics.layout[4] >> 1) + 5, this.shopSprite.hurtY + (this.shopSprite.hurtHeight - GameGraphics.font.getHeight() >> 1), 20, !equipConfirm ? 65280 : 16777215);
        }
        this.shopSprite.setAnimation(11);
        this.shopSprite.setOrigin(GameGraphics.layout[4], GameGraphics.layout[5]);
        this.shopSprite.drawAtOrigin();
    }

    /**
     * Thumb move per page is SCROLL_LENGTH divided by the number of whole pages of 6. With 15
     * rows, 15 / 6 = 2, which gives 109 / 2 = 54. A list of 6 rows or fewer gives 0. With isAll
     * false the length is halved first, because the owned arrays hold pairs.
     */
    void setPageStep(byte[] list, boolean isAll) {
        if (isAll) {
            if (list.length != 0 && list.length > this.ITEM_ROW_STEP) {
                scrollStep = (byte) (SCROLL_LENGTH /*滚动长度*/ / (list.length / this.ITEM_ROW_STEP));
            } else {
                scrollStep = 0;
            }
        } else {
            if (list.length != 0 && (list.length >> 1) > this.ITEM_ROW_STEP) {
                scrollStep = (byte) (SCROLL_LENGTH /*滚动长度*/ / ((list.length >> 1) / this.ITEM_ROW_STEP));
            } else {
                scrollStep = 0;
            }
        }
    }

    /**
     * Step 0 browses. 32784 and 8256 change the tab and reset the list position, 16640 and 4100
     * move the row with the same paging as the shop, confirm opens step 1 when the tab has rows,
     * and 131072 or 524288 returns to the saved scene. Step 1 toggles yes and no; confirm with yes
     * applies the row, and any confirm goes back to step 0.
     */
    public void updateEquipInput() {
        switch (equipStep) {
            case 0:
                if (this.isJustPressed(32784)) {
                    if (equipTab > 0) {
                        equipTab--;
                        selectedRow = 0;
                        equipStep = 0;
                        pageBase = 0;
                        selectedRow = 0;
                        scrollY = (short) (fieldY
                                + 12);
                    }
                    detailTextSet = false;
                }
                if (this.isJustPressed(8256)) {
                    if (equipTab < 3) {
                        equipTab++;
                        selectedRow = 0;
                        equipStep = 0;
                        pageBase = 0;
                        selectedRow = 0;
                        scrollY = (short) (fieldY
                                + 12);
                    }
                    detailTextSet = false;
                }
                if (this.isJustPressed(16640)) {
                    // rowCount is the row count of the current tab.
                    byte rowCount = 0;

                    switch (equipTab) {
                        case 0:
                            rowCount = (byte) (ownedWeapons.length >> 1);
                            this.setPageStep(ownedWeapons, false);
                            break;
                        case 1:
                            rowCount = (byte) (ownedArmor.length >> 1);
                            this.setPageStep(ownedArmor, false);
                            break;
                        case 2:
                            rowCount = (byte) (ownedItems.length >> 1);
                            this.setPageStep(ownedItems, false);
                            break;
                        case 3:
                            rowCount = (byte) (ownedMagic.length >> 1);
                            this.setPageStep(ownedMagic, false);
                            break;
                    }
                    if (selectedRow < rowCount - 1) {
                        selectedRow++;
                        if (selectedRow % this.ITEM_ROW_STEP == 0) {
                            pageBase += this.ITEM_ROW_STEP;
                            scrollY += scrollStep;
                            if (scrollY > scrollMax) {
                                scrollY = scrollMax;
                            }
                        }
                        if (selectedRow == rowCount - 1) {
                            scrollY = scrollMax;
                        }
                    }
                    detailTextSet = false;
                }
                if (this.isJustPressed(4100)) {
                    switch (equipTab) {
                        case 0:
                            this.setPageStep(ownedWeapons, false);
                            break;
                        case 1:
                            this.setPageStep(ownedArmor, false);
                            break;
                        case 2:
                            this.setPageStep(ownedItems, false);
                            break;
                        case 3:
                            this.setPageStep(ownedMagic, false);
                            break;
                    }
                    if (selectedRow > 0) {
                        selectedRow--;
                        if (selectedRow % this.ITEM_ROW_STEP == this.ITEM_ROW_STEP - 1) {
                            pageBase -= this.ITEM_ROW_STEP;
                            scrollY -= scrollStep;
                            if (scrollY < scrollMin) {
                                scrollY = scrollMin;
                            }
                        }
                        if (selectedRow == 0) {
                            scrollY = scrollMin;
                        }
                    }
                    detailTextSet = false;
                }
                if (this.isJustPressed(262176)
                        || this.isJustPressed(32)) {
                    int listLength = 0;

                    switch (equipTab) {
                        case 0:
                            listLength = ownedWeapons.length;
                            break;
                        case 1:
                            listLength = ownedArmor.length;
                            break;
                        case 2:
                            listLength = ownedItems.length;
                            break;
                        case 3:
                            listLength = ownedMagic.length;
                            break;
                    }
                    if (listLength > 0) {
                        equipConfirm = false;
                        equipStep = 1;
                    }
                }
                if (!this.isJustPressed(131072)
                        && !this.isJustPressed(524288)) {
                    break;
                }
                this.restoreScene();
                break;
            case 1:
                if (this.isJustPressed(131072)) {
                    equipStep = 0;
                }
                if (this.isJustPressed(32784) || this.isJustPressed(8256)) {
                    this.equipConfirm = !this.equipConfirm;
                }
                if (!this.isJustPressed(262176)
                        && !this.isJustPressed(32)) {
                    break;
                }
                if (equipConfirm) {
                    int statIndex;
                    switch (equipTab) {
                        case 0:
                            // Three stats per id, starting at 3*id. The third is split into
                            // resistSide (value / 10, or -1 when negative, since -1 / 10 is 0 in
                            // Java) and resistAmount (value % 10, never below 0). Id 5 with 13, 18,
                            // 35 gives resistSide 3, resistAmount 5, attackMax 18 and attackMin 13.
                            // Id 12 is never equipped here.
                            if (ownedWeapons[selectedRow << 1] != 12) {
                                statIndex = ownedWeapons[selectedRow << 1] * 3;
                                PlayerCharacter.currentSlot = ownedWeapons[selectedRow << 1];
                                PlayerCharacter.resistSide = (byte) (itemStats[statIndex + 2] / 10);
                                if (itemStats[statIndex + 2] < 0) {
                                    PlayerCharacter.resistSide = -1;
                                }
                                PlayerCharacter.resistAmount = Math.max(0, (itemStats[statIndex + 2] % 10));
                                PlayerCharacter.attackMax = (itemStats[statIndex + 1]);
                                PlayerCharacter.attackMin = (itemStats[statIndex]);
                            }
                            break;
                        case 1:
                            // Same layout for the second slot: id 15 with 1, 1, -1 gives
                            // armorResistSide -1 and armorResistAmount 0.
                            statIndex = ownedArmor[selectedRow << 1] * 3;
                            PlayerCharacter.previousSlot = ownedArmor[selectedRow << 1];
                            PlayerCharacter.armorResistSide = (byte) (itemStats[statIndex + 2] / 10);
                            if (itemStats[statIndex + 2] < 0) {
                                PlayerCharacter.armorResistSide = -1;
                            }
                            PlayerCharacter.armorResistAmount = Math.max(0, (itemStats[statIndex + 2] % 10));
                            PlayerCharacter.defenseMax = (itemStats[statIndex + 1]);
                            PlayerCharacter.defenseMin = (itemStats[statIndex]);
                            break;
                        case 2:
                            statIndex = ownedItems[selectedRow << 1] * 3;
                            // Items below 40 add hp and mana from their stats, capped at their
                            // maximums (200 and 150), and use one up. Id 35 starts at index 105
                            // and adds 100 hp and 0 mana.
                            if (ownedItems[selectedRow << 1] < 40) {
                                hero.health += itemStats[statIndex];
                                hero.mana += itemStats[statIndex + 1];
                                if (hero.health > 200) {
                                    hero.health = 200;
                                }
                                if (hero.mana > PlayerCharacter.MAX_STAMINA) {
                                    hero.mana = PlayerCharacter.MAX_STAMINA;
                                }
                                itemCounts[ownedItems[selectedRow << 1]]--;
                            }
                            // Item 40 takes one away, sets useItemDone and closes the menu.
                            if (ownedItems[selectedRow << 1] == 40) {
                                itemCounts[ownedItems[selectedRow << 1]]--;
                                useItemDone = true;
                                this.restoreScene();
                            }
                            if (ownedItems[selectedRow << 1] > 40) {
                            }
                            break;
                        case 3:
                            // Magic 27 to 32 store id - 22 in skills[id - 27] and select that
                            // skill. 33 stores 12 in slot 6 and sets isHidden but leaves the
                            // selection as it is.
                            switch (ownedMagic[selectedRow << 1]) {
                                case 27:
                                    PlayerCharacter.skills[0] = 5;
                                    PlayerCharacter.selectedSkill = 0;
                                    break;
                                case 28:
                                    PlayerCharacter.skills[1] = 6;
                                    PlayerCharacter.selectedSkill = 1;
                                    break;
                                case 29:
                                    PlayerCharacter.skills[2] = 7;
                                    PlayerCharacter.selectedSkill = 2;
                                    break;
                                case 30:
                                    PlayerCharacter.skills[3] = 8;
                                    PlayerCharacter.selectedSkill = 3;
                                    break;
                                case 31:
                                    PlayerCharacter.skills[4] = 9;
                                    PlayerCharacter.selectedSkill = 4;
                                    break;
                                case 32:
                                    PlayerCharacter.skills[5] = 10;
                                    PlayerCharacter.selectedSkill = 5;
                                    break;
                                case 33:
                                    PlayerCharacter.skills[6] = 12;
                                    hero.isHidden = true;
                                    break;
                            }
                            break;
                    }
                    // Counts or slots have changed, so the lists and the description are
                    // refreshed.
                    listDirty = true;
                    this.rebuildLists();
                    detailTextSet = false;
                }
                equipStep = 0;
                break;
        }
    }

    /**
     * Clears all 150 script flags.
     */
    void clearFlags() {
        for (int ix = 0; ix < GameCanvas.FLAG_COUNT; ix++) {
            flags[ix] = false;
        }
    }

    /**
     * A block whose flag is set is not started again, and this method does not set that flag
     * itself. actionLocked is cleared before the block starts.
     */
    void startScriptBlock(int flagIdx) {
        if (this.flags[flagIdx]) {
            return;
        }
        hero.actionLocked = false;
        ScriptRunner.startBlock(flagIdx);
    }

    /**
     * Only 1 sets the flag; any other value clears it.
     */
    void setFlag(int flagIdx, int val) {
        this.flags[flagIdx] = (val == 1);
    }

    /**
     * Returns a small number that a script branches on; condIds with no case give 0. Cases 4 to 7
     * give 3 once event 8 is set, otherwise 2 or 1 from a pair of events, otherwise 0. Case 12
     * gives the chapter number while that chapter's event is unset and 0 after it is set; chapter
     * 6 always gives 6 and clears ids 41 to 44. Cases 13 to 16 group the chapter: 0-1 give 0, 2-3
     * give 1, 4-5 give 2, and 6 and up give 3.
     */
    int checkCondition(int condId) {
        int r = 0;
        switch (condId) {
            case 4:
                if (events[8]) {
                    r = 3;
                    break;
                }
                if (events[1] && events[33]) {
                    r = 2;
                    break;
                }
                if (events[1] && !events[33]) {
                    r = 1;
                }
                break;
            case 5:
                if (events[8]) {
                    r = 3;
                    break;
                }
                if (events[2] && !events[5]) {
                    r = 2;
                    break;
                }
                if (events[2] && events[5]) {
                    r = 1;
                }
                break;
            case 6:
                if (events[8]) {
                    r = 3;
                    break;
                }
                if (events[4] && !events[6]) {
                    r = 2;
                    break;
                }
                if (events[4] && events[6]) {
                    r = 1;
                }
                break;
            case 7:
                if (events[8]) {
                    r = 3;
                    break;
                }
                if (events[3] && !events[7]) {
                    r = 2;
                    break;
                }
                if (events[3] && events[7]) {
                    r = 1;
                }
                break;
            case 8:
                r = events[1] ? 1 : 0;
                break;
            case 9:
                r = events[2] ? 1 : 0;
                break;
            case 10:
                r = events[4] ? 1 : 0;
                break;
            case 11:
                r = events[3] ? 1 : 0;
                break;
            case 12:
                switch (chapter) {
                    case 1:
                        r = this.events[1] ? 0 : 1;
                        break;
                    case 2:
                        r = this.events[2] ? 0 : 2;
                        break;
                    case 3:
                        r = this.events[4] ? 0 : 3;
                        break;
                    case 4:
                        r = this.events[3] ? 0 : 4;
                        break;
                    case 5:
                        r = this.events[33] ? 0 : 5;
                        break;
                    case 6:
                        r = 6;
                        itemCounts[41]
                                = itemCounts[42]
                                = itemCounts[43]
                                = itemCounts[44] = 0;
                        break;
                }
                break;
            case 13:
            case 14:
            case 15:
            case 16:
                r = chapter >= 6
                        ? 3
                        : chapter >= 4
                                ? 2
                                : chapter >= 2
                                        ? 1
                                        : 0;
                break;
            case 17:
            case 18:
            case 19:
                r = this.events[41] ? 0 : 1;
                // Condition 17 also gives 2 while event 19 is set and event 18 is not.
                if (condId == 17) {
                    r = this.events[19] && !this.events[18]
                            ? 2
                            : r;
                }
                break;
            case 22:
                r = this.events[10] && !this.events[30] && !this.events[31]
                        ? 1
                        : 0;
                break;
            case 24:
                r = this.events[32] ? 0 : 1;
                break;
            case 25:
                r = !this.events[34]
                        ? 1
                        : 0;
                break;
            case 32:
                r = this.events[12] ? 1 : 0;
                break;
            case 33:
                r = this.events[12] && !this.events[39] ? 1 : 0;
                break;
            case 36:
                r = !this.events[36] ? 1 : 0;
                break;
            case 41:
                r = this.events[12] ? 1 : 0;
                break;
            case 43:
                r = this.flags[48] ? 0 : 1;
                break;
            case 58:
                r = !this.events[45] ? 1 : 0;
                break;
            case 63:
                r = this.events[20] ? 1 : 0;
                if (r == 0) {
                    // When event 20 is unset, the map's triggers are checked as a side effect.
                    this.level.checkTriggers();
                }
                break;
            case 67:
                r = !this.flags[68] ? 1 : 0;
                break;
            case 72:
                r = !this.flags[71] ? 1 : 0;
                break;
            case 76:
                //判断是否处于乘坐状态
                r = hero.isRiding ? 0 : 1;
                break;
        }
        return r;
    }

    /**
     * idx 0 clears the events, 1 clears the slots, and a negative idx clears both.
     */
    void clearEventTables(int idx) {
        if (idx < 0 || idx == 0) {
            for (int i = 0; i < GameCanvas.EVENT_COUNT; i++) {
                this.events[i] = false;
            }
        }
        if (idx < 0 || idx == 1) {
            for (int i = 0; i < GameCanvas.SLOT_COUNT; i++) {
                this.slots[i] = false;
            }
        }
    }

    /**
     * table 0 targets events, and setting one goes through triggerEvent; any other value targets
     * slots.
     */
    void setFlagAt(int table, int idx, boolean v) {
        if (table == 0) {
            if (v) {
                // Setting an event goes through triggerEvent, so its action runs only once;
                // clearing writes the table directly.
                this.triggerEvent(idx);
            } else {
                this.events[idx] = false;
            }
        } else {
            if (v) {
                this.slots[idx] = true;
                this.noOpEvent();
            } else {
                this.slots[idx] = false;
            }
        }
    }

    /**
     * Does nothing when the event is already set, so each action runs once until the event is
     * cleared. Events 10, 12 and 17 also turn hero input on, and the event is marked set after its
     * action.
     */
    void triggerEvent(int idx) {
        if (this.events[idx]) {
            return;
        }

        switch (idx) {
            case 0:
                this.startScriptBlock(3);
                break;
            case 10:
                this.startScriptBlock(30);
                hero.inputEnabled = true;
                break;
            case 12:
                this.startScriptBlock(32);
                hero.inputEnabled = true;
                break;
            case 13:
                this.startScriptBlock(48);
                break;
            case 17:
                this.startScriptBlock(61);
                hero.inputEnabled = true;
                break;
            case 20:
                this.startScriptBlock(64);
                break;
            case 26:
                this.startScriptBlock(26);
                break;
            case 27:
                this.startScriptBlock(27);
                break;
            case 40:
                this.level.refreshObjectsByFlag(40);
                break;
            case 48:
                this.level.refreshObjectsByFlag(48);
                break;
        }
        this.events[idx] = true;
    }

    void noOpEvent() {
    }

    /**
     * value 1 turns the ability on and any other value turns it off. Options 0 to 4 pick
     * canDefend, canCast, isCharging, canJump or isRiding; other options are ignored.
     */
    public void setOption(int value, int option) {
        switch (option) {
            case 0:
                hero.canDefend = (value == 1);
                break;
            case 1:
                hero.canCast = (value == 1);
                break;
            case 2:
                hero.isCharging = (value == 1);
                break;
            case 3:
                hero.canJump = (value == 1);
                break;
            case 4:
                hero.isRiding = (value == 1);
                break;
        }
    }

    //--------------------------------
    // 帧计数器：更新抖动/计数器。
    //--------------------------------
    void updateCounters() {
        // Screen shake. While shakeCount runs, the view moves 2 pixels diagonally each frame,
        // alternating direction; at 0 the saved position is restored. Shake kind 61 also moves
        // objects of kind 41 to state 2 and kind 99 to state 9, and frees the boss.
        if (shakeCount <= 0) {
            return;
        }
        shakeCount--;
        if (shakeCount == 0) {
            cursorRect.left = savedX;
            cursorRect.top = savedY;

            if (shakeKind == 61) {
                for (byte ix = 0; ix
                        < TileMap.objectCount; ix++) {
                    if (this.level.objects[ix].sequenceIndex == 41) {
                        this.level.objects[ix].enterState(2);
                    } else if (this.level.objects[ix].sequenceIndex == 99) {
                        this.level.objects[ix].enterState(9);
                    }
                }
                boss.busy = false;
                shakeKind = 0;
                return;
            }
        } else {
            // The sign flips before the move, so from shakeDir 1 the first move is (-2, -2) and
            // the next (+2, +2), and the view alternates between two corners.
            shakeDir *= -1;
            cursorRect.left += shakeDir * 2;
            cursorRect.top += shakeDir * 2;
        }
    }

    /**
     * One cell per map tile: the cell width is the screen width divided by the column count,
     * rounded down, and gridLeft centers the grid. Example: a width of 240 and 50 columns give
     * 4-pixel cells, 200 pixels in all, and gridLeft 20. The hero's cell is its pixel origin
     * divided by 16, and scene 12 opens behind a 2-step transition after saveScene.
     */
    void setupGrid() {
        this.gridCols = TileMap.mapCols;
        this.gridH = TileMap.mapRows;
        this.cellW = GameGraphics.layout[4] / gridCols;
        this.cellH = GameGraphics.layout[5] / gridH;
        int gw = this.gridCols * this.cellW;
        this.gridCellCount = TileMap.mapCols * TileMap.mapRows;
        this.gridLeft = GameGraphics.layout[4] - gw >> 1;
        this.cursorCol = hero.originX >> 4;
        this.cursorRow = hero.originY >> 4;
        this.blinkTick = 0;
        this.saveScene();
        this.switchScene(12, 2);
    }

    /**
     * Key 128 (code 55 in keyToMask) closes the grid, resumes the script and returns to the saved
     * scene.
     */
    void updateGrid() {
        if (this.blinkTick < 65535) {
            this.blinkTick++;
        } else {
            this.blinkTick = 0;
        }
        if (this.isJustPressed(128)) {
            ScriptRunner.resume();
            this.restoreScene();
        }
    }

    /**
     * Colors each cell by the value TileMap.getCell(c, r, 2) returns, and values outside 0 to 5
     * get color 0. Value 5 blinks: it is lit while blinkTick % 10 is 0 to 6, which is 7 frames of
     * every 10. The hero's cell is drawn white in those same 7 frames and left undrawn in the
     * other 3.
     */
    void drawGrid() {
        for (int r = 0; r < this.gridH; r++) {
            for (int c = 0; c < this.gridCols; c++) {
                int cell = TileMap.getCell(c, r, 2);
                int color = 0;
                switch (cell) {
                    case 0:
                        color = 9308679;
                        break;
                    case 1:
                        color = 9999380;
                        break;
                    case 2:
                        color = 7767828;
                        break;
                    case 3:
                        color = 822416;
                        break;
                    case 4:
                        color = 2105504;
                        break;
                    case 5:
                        color = 9308679;
                        if (this.blinkTick % 10 <= 6) {
                            color = 16448770;
                        }
                        break;
                }
                if (r == this.cursorRow && c == this.cursorCol) {
                    int cursorColor = 16777215;
                    if (this.blinkTick % 10 <= 6) {
                        GameGraphics.fillRect(this.gridLeft + c * this.cellW, r * this.cellH, this.cellW, this.cellH, cursorColor);
                    }
                } else {
                    GameGraphics.fillRect(this.gridLeft + c * this.cellW, r * this.cellH, this.cellW, this.cellH, color);
                }
            }
        }
    }


}
