/*
 * Runs a tile-based role-playing game on a 240x240 board centred in a full-screen canvas. In the
 * splash phase, run() repaints a splash image decoded from a bundled payload, then calls
 * markStarted, which raises hideCount and unlocks the resource and time helpers. In the game loop,
 * each pass calls updateState and then paint. updateState reads keys latched by keyPressed and
 * keyReleased through updateInput and branches on dialogMode, while paint draws by gameState.
 * setState sets both, and showMessage and showPrompt switch dialogMode to 60 or 61 so the message
 * box is handled on top of the scene. Maps live in the packed tileGrid, written by loadLevelTiles
 * for fixed places and by the seeded generateMaze for outer areas, and progress is packed into
 * saveBlob and kept in the "data" record store.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so startThread can run the frame loop on its own thread. As a FullCanvas, it
 * receives the two soft keys in keyPressed as codes -6 and -7.
 */
final class GameScreen
        extends FullCanvas
        implements Runnable {
	/**
	 * Key bits sit above the twelve digit, star and hash bits (1 to 2048) that keyPressed
	 * produces, so a direction or soft key never shares a bit with a digit key. keyMask,
	 * latchedKey and keyState each hold at most one such bit at a time.
	 */
	private static final int KEY_LEFT = 0x2000;
	private static final int KEY_RIGHT = 0x4000;
	private static final int KEY_UP = 0x1000;
	private static final int KEY_DOWN = 0x8000;
	private static final int KEY_SELECTED = 0x10000;
	private static final int KEY_SOFT_LEFT = 0x20000;
	private static final int KEY_SOFT_RIGHT = 0x40000;

	/**
	 * Logical board size. offsetX and offsetY centre this 240x240 area in the real canvas, and
	 * every board-space drawing call adds them.
	 */
	private static final int SCREEN_WIDTH = 240;
	private static final int SCREEN_HEIGHT = 240;
    /**
     * Bit of the key currently held down. keyPressed sets it, keyReleased clears it, and
     * updateInput copies it into latchedKey once per frame.
     */
    private int keyMask;
    /**
     * Bit of the most recent press. It survives the release until updateInput has read it, so a
     * press shorter than a frame is still seen once.
     */
    private int latchedKey;
    /**
     * Set true on every game-loop pass and false only while run() is inside a playTrack call.
     * keyPressed may enter the paused state only while it is true.
     */
    private boolean soundIdle;
    /**
     * This frame's key after updateInput has turned digits 2, 4, 6, 8 and 5 into the direction and
     * select bits. Walking reads it directly, so a held direction moves on every frame, and paint
     * counts idle frames from it.
     */
    private int lastKey;
    /**
     * Key the update handlers act on. It equals lastKey on the first frame of a press and on every
     * fourth frame of a hold, and is 0 otherwise, so menus step at a fixed rate while a key is
     * held.
     */
    private int keyState;
    /**
     * repeatKey and repeatCount drive the auto-repeat in updateInput. repeatCount counts frames
     * the same key has been held since it last reached keyState.
     */
    private int repeatKey;
    private int repeatCount;
    private int pressedKey;
    private int previousKey;
    private int screenWidth;
    private int screenHeight;
    /**
     * Margins that centre the 240x240 board. On a 240x320 canvas offsetX is 0 and offsetY is 40.
     * They become negative on a canvas smaller than the board.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Board-unit position of the view's cell (0, 0). Cells are 16 board units apart, which
     * drawSprite doubles to 32 pixels, so cells -1 to 7 cover the board with a margin on each
     * side.
     */
    private int cellOriginX;
    private int cellOriginY;
    /**
     * Sprite table. Entry t + 1 holds the image for tile t, entries from 61 hold hero frames, 69
     * enemies, 77 bosses and 81 effects. loadResources fills indexes 1 to 91 and never sets index
     * 0.
     */
    private Image[] images;
    private Font font;
    private Random random;
    /**
     * Text of the open message box. It always ends with padding, which wrapText and case 60 treat
     * as the end marker, and lineBreaks holds offsets into it.
     */
    private String message;
    /**
     * Four offsets into message. lineBreaks[0] is the start of the visible page, and lineBreaks[1]
     * to [3] are the exclusive ends of its three lines, recomputed by wrapText.
     */
    private int[] lineBreaks;
    /**
     * State that the message box moves to when it closes. Case 60 also uses it to decide between
     * waiting for a key and advancing on a timer.
     */
    private int nextState;
    /** 当前画面状态，决定 paint() 走哪个绘制分支 */
    private int gameState;
    /**
     * Index 0 to 2 into textDelays, cycled by the settings pages.
     */
    private int textSpeed; // save[34]
    /**
     * Frames a battle message stays on each page before case 60 advances it, one entry per text
     * speed.
     */
    private int[] textDelays;
    private int count;
    private int delay2;
    /**
     * Tick counter. setState and setText reset it to 0 and updateState raises it at the start of
     * each pass, so the first handled tick of a new state sees 1. Timed states compare it with
     * fixed frame numbers.
     */
    private int animFrame;
    /** 为 60 或 61 时在消息框中显示 message */
    private int dialogMode;
    /**
     * Step per facing index: 0 down, 1 left, 2 right, 3 up, with y growing downward. dirDx[f] and
     * dirDy[f] are always used as a pair, both for movement and by generateMaze for link
     * positions.
     */
    private int[] dirDx;
    private int[] dirDy;
    /**
     * Sixteen x,y pairs on a circle of radius 100. Effects use them as offsets, and the entries at
     * multiples of four serve as a pulsing brightness in menus and target lists.
     */
    private int[] circleTable;
    /** 为 true 时绘制暂停画面 */
    private boolean hidden;
    /** 脏标记：需要重绘 */
    private boolean needsRedraw;
    /** UI的退出确认状态 */
    private int exitFlag;
    /**
     * Each int packs four one-byte tile ids. getTile and setTile insert a spare byte after every
     * seven columns and a spare row after every seven rows, so a 35x35 map fits as 40 rows of ten
     * ints and each 7-cell block row fills exactly two ints.
     */
    private int[] tileGrid; // level grid, 400 cells
    /**
     * One bit per area, numbered x + y * 7 and read by getAreaFlag. A set bit means the area's
     * random treasure has been taken, and generateMaze then draws tile 21 in place of tile 20.
     */
    private int[] areaFlags;
    /**
     * Block (0 to 4 on each axis) of the current area whose centre cell holds the random treasure.
     * generateMaze sets it from the area seed, and treasureItem is the item id 1 to 6 found there.
     */
    private int treasureX;
    private int treasureY;
    private int treasureItem;
    /**
     * Twenty slots of item ids, 0 meaning empty. addItem keeps filled slots first in ascending
     * order and both remove methods shift later slots left, so filled slots are contiguous and
     * inventory[19] != 0 means the bag is full.
     */
    private int[] inventory;
    /**
     * Story bits read with getFlag. Bits 1 to 3 are set after scripted fights 1 to 3 and change
     * tiles in getTileForDraw and generateMaze, bit 4 follows fight 4, bit 6 the item trade and
     * bit 7 the gold event.
     */
    private int flags; // save[27:28]
    /**
     * Capped at 9999 by addGold and saved as two bytes.
     */
    private int gold; // save[25:26]
    /**
     * Position is nested three levels deep. areaX and areaY pick an area in a grid seven wide,
     * blockX and blockY one of its 5x5 blocks, and inBlockX and inBlockY the cell inside that 7x7
     * block. The cell may briefly be -1 or 7 while a step crosses a block edge.
     */
    private int areaX; // save[4]
    private int areaY; // save[5]
    private int blockX; // save[6]
    private int blockY; // save[7]
    private int inBlockX; // save[8]
    private int inBlockY; // save[9]
    /**
     * 0 and 1 are fixed town layouts from loadLevelTiles, 2 a third fixed layout, and 3 the
     * generated outer areas. Random fights need 2 or 3, the minimap needs 3, and the shops index
     * their stock by region * 5.
     */
    private int region; // save[10]
    /**
     * Index into dirDx and dirDy, and it also picks the hero sprite pair 61 + 2 * facing.
     */
    private int facing; // save[11]
    /**
     * 1 while a step is pending. Case 10 completes the step on a later tick, and drawHero draws
     * the hero half a cell ahead meanwhile.
     */
    private int moving; // save[12]
    /**
     * Town index 0 or 1, set on entering region 0 or 1 through state 13. It picks the warpPoints
     * entry used after a defeat and by item 7.
     */
    private int lastTown; // save[13]
    /**
     * maxHp is capped at 999 and maxMp at 99 by level-ups and items. All four values are saved as
     * two bytes.
     */
    private int maxHp; // save[14:15]
    private int hp; // save[16:17]
    private int maxMp; // save[18:19]
    private int mp; // save[20:21]
    /**
     * strength, defense and agility are capped at 99 and saved as one byte each.
     */
    private int strength; // save[22]
    private int defense; // save[23]
    private int agility; // save[24]
    /**
     * Enemy slot 0 to 2 chosen as the target, or 3 to hit every living enemy. Area spells and
     * healing items set 3.
     */
    private int target;
    /**
     * Bit i is set when weapon i (0 to 5) is owned, changed through the WeaponBit helpers.
     * ownedArmor does the same for armor.
     */
    private int ownedWeapons; // save[29]
    private int ownedArmor; // save[30]
    // 6 means no weapon equipped
    private int equippedWeapon; // save[31]
    // 6 means no armor equipped
    private int equippedArmor; // save[32]
    private int enemyCount;
    /**
     * Enemy type per slot 0 to 2, or -1 for an empty slot. The type times 5 indexes enemyStats and
     * also selects its name.
     */
    private int[] enemyIds;
    /**
     * Hit points per slot: -1 empty, 0 defeated. Every battle check treats only values above 0 as
     * alive.
     */
    private int[] enemyHp;
    /**
     * 1 hides that enemy for one frame, so alternating values make it flash while an attack lands.
     */
    private int[] enemyBlink;
    private static String[] actionLabels = {"攻击", "物品", "逃跑"};
    /**
     * Sub-phase of state 31: 0 command menu, 1 target choice for a weapon attack, 2 target choice
     * for a spell. On the title screen the same field is 1 when a saved game exists.
     */
    private int battlePhase;
    /**
     * Per-state tick counter. It indexes the intro texts in state 3, times the reveal in state 14
     * and counts effect frames in state 33.
     */
    private int subCounter;
    /**
     * actionQueue holds the turn order from rollTurnOrder, where 0 to 2 are enemy slots, 3 is the
     * player and 4 is an empty place. actionIndex walks it through states 32 to 34.
     */
    private int actionIndex;
    private int[] actionQueue;
    /**
     * Entries 0 to 2 mark enemies that dodge the player's attack, and entry 3 marks the player
     * dodging the current enemy. Each comes from a 10 percent roll.
     */
    private int[] dodgeFlag;
    /**
     * 0 for a random encounter, 1 to 5 for scripted fights. It selects the enemy in slot 1, blocks
     * running away, raises level-up gains and decides the after-battle story step in state 40.
     */
    private int fightId;
    /**
     * Counts from 5 down to 1 while an enemy hit animates, and drawStatusBar shifts the status
     * line by it.
     */
    private int shake;
    /**
     * State that the item list (52) returns to: 31 in battle, 50 from the field menu.
     */
    private int returnState;
    /** 当前菜单/对话框的选项 */
    private int choice;
    /**
     * Cursor row in the item lists. moveInventoryCursor keeps it below the filled slot count.
     */
    private int inventoryIndex;
    /**
     * Selects what a yes/no box in state 61 does and how paint labels its two choices.
     */
    private int promptKind;
    private static String[] menuLabels = {"状态", "物品", "装备", "设定", "存档", "主菜单"};
    /**
     * Indexed by item id, where id 0 is the empty slot. Ids 8 to 13 are spell items whose power
     * and mana cost are spellStats[(id - 8) * 2] and spellStats[(id - 8) * 2 + 1]. Id 14 opens
     * tile 37.
     */
    private static String[] itemNames = {
            ". . . .", "药草", "高级药草", "生命之谷",
            "力量肉丸", "防御果实", "速度种子", "神圣之翼",
            "火焰之书", "冰冻之书", "海神之牙", "大地之珠",
            "天空之翼", "恢复之书", "骷髅钥匙"};
    private static String[] weaponNames = {
            "木棒", "长剑", "战斧", "漆黑长刀",
            "白银之剑", "太阳之剑", ". . ."};
    private static String[] armorNames = {
            "布衣", "皮盔甲", "锁子甲", "骑士铠甲",
            "白银铠甲", "月之铠甲", ". . ."};
    /**
     * Item shop stock, indexed by choice + region * 5. Five ids are listed for region 0 and five
     * for region 1.
     */
    private static int[] shopItems = {
            1, 2, 3, 4, 8, 2, 7, 5, 6, 9};
    /**
     * Gear shop stock in the same layout. Values 0 to 5 are weapon indexes, and 6 to 11 are armor
     * indexes plus 6.
     */
    private static int[] shopGear = {
            0, 1, 2, 6, 7, 2, 3, 7, 8, 9};
    /**
     * Price per item id. Selling in state 22 pays half, and a price of 0 (including the empty id
     * 0) cannot be sold.
     */
    private static int[] itemPrices = {
            0, 5, 20, 200, 200, 200, 200, 30,
            300, 400, 0, 0, 0, 0, 0};
    /**
     * Lines shown on the fifth page of the opening story in state 2.
     */
    private String[] endingLines;
    /**
     * Power and mana cost pairs for item ids 8 to 13. For example, id 9 uses entries 2 and 3:
     * power 50, cost 12.
     */
    private static int[] spellStats = {
            20, 8, 50, 12, 20, 20, 50, 30, 90, 40, 0, 10};
    /**
     * Weapon prices by index. Entries 4 and 5 are 0, which state 23 treats as not for sale, and
     * those weapons are granted by events instead.
     */
    private static int[] weaponPrices = {10, 50, 200, 500, 0, 0, 0};
    private static int[] armorPrices = {20, 100, 300, 600, 0, 0, 0};
    /**
     * Attack bonus per weapon index, added to strength when hitting.
     */
    private static int[] weaponAttack = {
            5, 10, 15, 25, 35, 50, 0};
    /**
     * Defense bonus per armor index, added to defense when an enemy hits.
     */
    private static int[] armorDefense = {
            3, 6, 10, 15, 19, 30, 0};
    /**
     * Names by enemy type, the same index used for enemyIds.
     */
    private static String[] enemyNames = {
            "史莱姆", "皮诺鱼", "鬼魂", "僵尸",
            "蜥蜴人", "岩魔人", "盖美拉", "莎扎比亚",
            "波塞冬", "烈焰兽", "古代龙", "路西法"};
    /**
     * Five values per enemy type: [0] hit points (also the basis for gold and level-up chance),
     * [1] attack, [2] defense, [3] agility, and [4] the sprite index offset from images[69].
     */
    private static int[] enemyStats = {
            20, 15, 5, 5, 0, 30, 20, 9, 15, 1, 60, 35,
            20, 10, 2, 70, 43, 25, 12, 3, 100, 75, 40, 25,
            4, 200, 105, 50, 2, 5, 180, 115, 55, 30, 6,
            1000, 120, 60, 60, 7, 300, 40, 20, 30, 8,
            500, 65, 30, 40, 9, 1000, 125, 55, 50, 10,
            2500, 150, 70, 100, 11};
    /**
     * x,y pairs of the three enemy slots in board units. Enemy sprites, target frames and attack
     * effects are all placed relative to them.
     */
    private static int[] slotPositions = {18, 40, 48, 40, 78, 40};
    /**
     * Length in ticks of each attack effect: 0 weapon, 1 bare hand, 2 to 7 spell items 8 to 13.
     */
    private static int[] effectFrames = {6, 6, 25, 25, 25, 25, 25, 25};
    /**
     * One packed entry per region 0 to 2: bits 28 to 31 area x, 24 to 27 area y, 20 to 23 block x,
     * 16 to 19 block y, 12 to 15 cell x and 8 to 11 cell y of that place's entrance in the outer
     * map.
     */
    private static int[] warpPoints = {
            1663185664, 841102080, 13056};
    /**
     * Lines of /msg.txt loaded by loadResources. updateState uses them by fixed index for every
     * scripted message.
     */
    private static String[] texts;
    /**
     * Scripted tile events, one packed int each, decoded by eventField. Each holds a region, a
     * kind (0 message, 1 scripted event, 2 shop prompt), tile x and y as block and cell nibbles,
     * and a message or special number. Only the first 35 are searched.
     */
    private static int[] eventTable = {
            1123328, 2172161, 20001026, 1188360, 1184265, 2245130, 2237451, 3293452,
            3289869, 1265934,
            2302479, 2310928, 36905745, 36913938, 3363859, 18031636, 269554197, 269562390,
            287388183, 305214234,
            305222427, 269619996, 269624093, 270673182, 270681375, 288506656, 269693731, 269693476,
            270738725, 270746150,
            271790887, 271795496, 271799593, 287531562, 286417195, -1};
    private int idleFrames;
    /** 消息框绘制标记：1=三行文字 2=两行文字加选项 4=战斗画面 */
    private int overlayFlags;
    /**
     * Ends the game loop in run(). It is set by the ending screen and by the more-games choice.
     */
    private boolean exitRequested;
    private String[] mainMenuItems;
    /**
     * Title menu entry 0 to 6. paint shows the matching row of the title strip image.
     */
    private int menuIndex;
    /** 主菜单当前页面，与下列页面编号比较 */
    private int menuPage;
    /**
     * Page numbers compared with menuPage, where 0 is the title menu itself.
     */
    private int menuPageMain;
    private int menuPageAbout;
    private int menuPageHelp;
    private int menuPageSettings;
    private int menuPageExit;
    private int menuPageNewGame;
    private int menuPageMoreGames;
    /** 新游戏确认：true 时选中“是” */
    private boolean confirmYes;
    /**
     * textMargin is the left edge of help text. textHeight divided by the font height gives how
     * many help or about lines fit.
     */
    private int textMargin;
    private int textHeight;
    private String[] helpLines;
    //关于游戏内容
    private String[] aboutLines;
    /**
     * First shown line of the help or about text, and the number of lines shown.
     */
    private int scrollTop;
    private int visibleLines;
    private boolean moreGamesYes;
    /**
     * Cycles 0 to 3 on each title-menu tick, and paint spreads the two sword images by frameIndex
     * / 2.
     */
    private int frameIndex;
    /**
     * Run of spaces wider than a line, built by buildPadding and appended to every message as its
     * end marker.
     */
    private String padding;
    /**
     * State of nextSeededRandom. generateMaze reseeds it from areaField(5), so an area is rebuilt
     * identically on every visit.
     */
    private int seed;
    /** 读取进度条宽度 */
    private int loadProgress;
    // Save record: bytes 0-3 hold the "data" header, followed by the packed state
    private byte[] saveBlob;
    /**
     * Fields read by areaField: bits 28 to 31 open exits, 24 to 27 the battle background, 20 to 23
     * the tile group, 12 to 19 the enemy type mask, 8 to 11 the most enemies per fight, 0 to 7 the
     * layout seed.
     */
    private int[] areaData; // packed per-area cell data, indexed by areaX + areaY * 7
    /**
     * Groups of four tile ids per tile group for generateMaze: +0 floor, +1 and +2 variants, +3
     * path. From index 16 on, the special rooms look tiles up as 16 + 5 * room + the nibble from
     * their layout.
     */
    private static int[] tileIds = {16, 14, 38, 4, 43, 43, 43, 2, 38, 39, 43, 0, 44, 44, 44, 4, 16, 38, 45, 4, 14, 43, 38, 46, 2, 43, 38, 43, 47, 0, 38};
    private MidiPlayer soundPlayer;
    /**
     * pendingTrack is the track run() starts next, or -1. lastTrack is the one last handed over.
     * While trackRepeats stays positive, run() queues lastTrack again and counts trackRepeats
     * down.
     */
    private int pendingTrack;
    private int lastTrack;
    private int trackRepeats;
    /**
     * 1 after sound was stopped for a pause. While it is set, run() calls stopSound instead of
     * starting pendingTrack.
     */
    private int soundBusy;
    /** 声音开关: 0=关 1=开 */
    private int soundOn; // save[33]
    /**
     * restartTrack makes run() play the queued track again even when it equals currentTrack, so a
     * track resumes after a pause or after sound is turned back on.
     */
    private int currentTrack;
    private boolean restartTrack;
    /**
     * Soft-key icons drawn at the bottom: 0 none, 1 left and right icons, 2 a right icon only.
     * setText parks it in savedBarState while a message is shown, and cases 60 and 61 restore it.
     */
    private int bottomBarState;
    private int savedBarState;
    /**
     * UI images /add/add0.png to /add/add68.png, loaded by loadIcons.
     */
    private Image[] iconImages;
    private Font boldFont;
    private String[] statusLabels;
    private String[] statusValues;
    /**
     * Question text of the shop confirm box, or null when the box is closed. answer is 1 for yes
     * and -1 for no.
     */
    private String prompt;
    private int answer;
    /**
     * First of the five visible rows in the shop, item and equipment lists.
     */
    private int scrollOffset;
    /**
     * Twenty entries. loadImages first fills them with numbers read from the payload as text, and
     * paint then rewrites one entry per splash frame through unscrambleString.
     */
    private static String[] stringTable = new String[20];
    /**
     * Bytes of the /_bb resource, read by the static initialiser. loadImages replaces them with
     * the decrypted payload and then drops the array.
     */
    private static byte[] data = new byte[3213];
    private int decodeIndex = 0;
    /**
     * Splash timing. run() adds frameInterval to elapsedMillis on every shown splash frame until
     * it reaches deadlineMillis, so 64 and 2048 give 32 frames, and elapsedMillis ends at 2048.
     */
    private int frameInterval;
    private long deadlineMillis;
    private static long elapsedMillis;
    private static MIDlet midlet;
    private Image splashImage;
    // RC4 / SHA-1 decryption fields
    private byte payloadMagic = 2;
    private final byte[] rc4State = new byte[256];
    /**
     * The RC4 i and j indexes, kept between rc4Crypt calls so the key stream continues.
     */
    private int loopCount;
    private int loopLimit;
    /**
     * SHA-1 chaining values. resetSha1State sets them, and each processed block adds to them.
     */
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    /**
     * Bits already compressed, raised by 512 per block. sha1Finish adds the pending bytes to form
     * the length field.
     */
    private long decodeKey;
    /**
     * Bytes waiting in sha1Block for a full 64-byte block.
     */
    private int sha1Pending;
    private byte[] sha1Block;
    private int[] sha1Words;
    /** 小于 1 时 paint() 只绘制启动画面，并逐条解码 stringTable */
    // Resource and time helpers only work once this is at least 1
    private static int hideCount = 0;
    // Key-check values: verifyKey{A,B,C} compare hashString(string) - elapsedMillis against these
    private static int checksumKeyA = 995417835;
    private static long checksumKeyD = 1333439271L;
    private static int checksumKeyE = -746064438;
    private static long checksumKeyB = 1402502940L;
    private static int checksumKeyF = 285017570;
    private static long checksumKeyG = 19526L;
    private static int checksumKeyH = -118880052;
    private static long checksumKeyI = 3173054L;
    private static int checksumKeyJ = 19526;
    private static long checksumKeyK = -72193853L;
    private static int checksumKeyL = 19526;
    private static long checksumKeyM = 91076407L;
    private static int checksumKeyN = -126577053;
    private static long checksumKeyO = 333655046L;
    private static int checksumKeyP = 408513641;
    private static long checksumKeyC = 466668252L;
    private static int checksumKeyQ = 19526;
    private static long checksumKeyR = 420516988L;
    private static int checksumKeyS = -108681091;
    private static long checksumKeyT = -1480140048L;

    static {
        // Reads /_bb into the fixed 3213-byte data array when the class is initialised. If the
        // read fails the error is ignored, and loadImages ends the MIDlet when the payload cannot
        // be decoded.
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception e) {}
    }

    /**
     * Soft keys (-6, -7) set KEY_SOFT_LEFT and KEY_SOFT_RIGHT, digit keys set one bit each from 1
     * to 2048, and other keys fall through to their game action. The result goes into both keyMask
     * and latchedKey, so a press is seen by updateInput even if it is released before the next frame.
     */
    public final void keyPressed(int keyCode) {
        int keyBit = 0;
        if (keyCode == -6) {
            this.latchedKey = KEY_SOFT_LEFT;
            this.keyMask = this.latchedKey;
            // A left soft press while paused resumes play. restartTrack and soundBusy 0 let run()
            // start the track again, and both key latches are cleared so the resume press is not
            // also handled as game input.
            if (this.hidden) {
                if (this.soundOn == 1) {
                    this.restartTrack = true;
                    this.soundBusy = 0;
                }
                this.hidden = false;
                this.needsRedraw = true;
                this.latchedKey = 0;
                this.keyMask = this.latchedKey;
                return;
            }
            // Setting hidden here is the only way this method enters the hidden state, and only
            // in dialog mode 10 while no track is being started. When soundOn is 1, the sound is
            // stopped first and soundBusy marks the stop so the restore branch above can set
            // restartTrack.
            if ((this.soundIdle) && (this.dialogMode == 10)) {
                if (this.soundOn == 1) {
                    stopSound();
                    this.soundBusy = 1;
                }
                this.hidden = true;
                return;
            }
            return;
        }
        else if (keyCode == -7) {
            this.latchedKey = KEY_SOFT_RIGHT;
            this.keyMask = this.latchedKey;
            return;
        }

        // The digit checks are independent ifs, but at most one can match, so keyBit holds a single
        // bit.
        if (keyCode == 48) {
            keyBit = 1;
        }
        if (keyCode == 49) {
            keyBit = 2;
        }
        if (keyCode == 50) {
            keyBit = 4;
        }
        if (keyCode == 51) {
            keyBit = 8;
        }
        if (keyCode == 52) {
            keyBit = 16;
        }
        if (keyCode == 53) {
            keyBit = 32;
        }
        if (keyCode == 54) {
            keyBit = 64;
        }
        if (keyCode == 55) {
            keyBit = 128;
        }
        if (keyCode == 56) {
            keyBit = 256;
        }
        if (keyCode == 57) {
            keyBit = 512;
        }
        if (keyCode == 42) {
            keyBit = 1024;
        }
        if (keyCode == 35) {
            keyBit = 2048;
        }
        // Non-digit keys are mapped through their game action
        if (keyBit == 0) {
            int action=0;
            // Game actions 8, 1, 6, 2 and 5 map to the same bits (KEY_SELECTED, KEY_UP, KEY_DOWN,
            // KEY_LEFT, KEY_RIGHT) that updateInput produces from digits 5, 2, 8, 4 and 6. Any other
            // action leaves keyBit at 0.
            if ((action = getGameAction(keyCode)) == 8) {
                keyBit = KEY_SELECTED;
            }
            if (action == 1) {
                keyBit = KEY_UP;
            }
            if (action == 6) {
                keyBit = KEY_DOWN;
            }
            if (action == 2) {
                keyBit = KEY_LEFT;
            }
            if (action == 5) {
                keyBit = KEY_RIGHT;
            }
        }

        // An unmapped key stores 0 here, so it replaces rather than adds to a key still held.
        this.keyMask = keyBit;
        this.latchedKey = this.keyMask;
    }

    /**
     * Only keyMask is cleared; latchedKey keeps the last press until updateInput copies it, so a quick
     * tap is still latched once.
     */
    public final void keyReleased(int keyCode) {
        this.keyMask = 0;
    }

    // Latches the pressed key, maps digit keys 2/4/6/8/5 to directions/fire and derives repeat and edge states
    private void updateInput() {
        // lastKey takes latchedKey before latchedKey is resynced to keyMask, so a tap that was already
        // released still counts for this frame.
        this.lastKey = this.latchedKey;

        if (this.latchedKey != this.keyMask) {
            this.latchedKey = this.keyMask;
        }

        // Soft keys count for one frame only. lastKey has already taken the bit above, and
        // clearing both latches here stops a held soft key from repeating.
        if ((this.keyMask == KEY_SOFT_LEFT) ||
                (this.keyMask == KEY_SOFT_RIGHT)) {
            this.latchedKey = 0;
            this.keyMask = 0;
        }

        // Digit bits 4, 16, 64, 256 and 32 come from keys 2, 4, 6, 8 and 5 in keyPressed, and they
        // become the same bits as the navigation keys.
        if (this.lastKey == 4) {
            this.lastKey = KEY_UP;
        }

        if (this.lastKey == 16) {
            this.lastKey = KEY_LEFT;
        }

        if (this.lastKey == 64) {
            this.lastKey = KEY_RIGHT;
        }

        if (this.lastKey == 256) {
            this.lastKey = KEY_DOWN;
        }

        if (this.lastKey == 32) {
            this.lastKey = KEY_SELECTED;
        }
        this.keyState = this.lastKey;

        // Example for a held key: the first frame reports it, then repeatCount goes 1, 2, 3 with
        // keyState 0, and on the fourth frame keyState is restored and the count restarts.
        if (this.keyState == this.repeatKey) {
            this.keyState = 0;
            this.repeatCount += 1;
            if (this.repeatCount >= 4) {
                this.keyState = this.lastKey;
                this.repeatCount = 0;
            }
        }
        else {
            this.repeatKey = this.keyState;
            this.repeatCount = 0;
        }

        // pressedKey is a press-edge signal. It is non-zero only on the frame where lastKey differs
        // from the previous frame, and a held key never reports again.
        this.pressedKey = this.lastKey;

        if (this.pressedKey == this.previousKey) {
            this.pressedKey = 0;
        }
        else {
            this.previousKey = this.pressedKey;
        }
    }

    // Extracts one of the bit fields packed into an eventTable entry
    private static int eventField(int index, int field) {
        int value = 0;

        // Only entries 0 to 34 are decoded. Index 35, the "not found" value in the callers'
        // search, returns 0 for every field.
        if (index < 35) {
            if (field == 0) {
                value = eventTable[index] >> 28 & 0xF;
            }

            if (field == 1) {
                value = eventTable[index] >> 24 & 0xF;
            }

            // Tile x and y are stored as a block nibble and a cell nibble and recombined as block
            // * 7 + cell, matching the absolute coordinates in updateState. For example, block 2
            // and cell 3 give 17.
            if (field == 2) {
                value = (eventTable[index] >> 20 & 0xF) * 7 + (eventTable[index] >> 12 & 0xF);
            }

            if (field == 3) {
                value = (eventTable[index] >> 16 & 0xF) * 7 + (eventTable[index] >> 8 & 0xF);
            }

            if (field == 4) {
                value = eventTable[index] & 0xFF;
            }
        }
        return value;
    }




	/**
	 * Sets the new-game defaults, which resetState repeats, and sizes the working arrays. The
	 * board offsets use the canvas size measured here.
	 */
	public GameScreen() {
		keyMask = 0;
		latchedKey = 0;
		repeatCount = 0;
		images = new Image[92]; //初始化图片数组
		font = Font.getFont(0, 0, 8);
		random = new Random();
		message = null;
		lineBreaks = new int[4];
		nextState = 0;
		gameState = 0;
		textSpeed = 1;
		// Frames a battle message page stays up at text speed 0, 1 and 2.
		textDelays = new int[] {3, 6, 10};
		count = 0;
		delay2 = 1;
		animFrame = 0;
		dialogMode = 0;
		dirDx = new int[] {0, -1, 1, 0};
		dirDy = new int[] {1, 0, 0, -1};
		// 16 points on a circle of radius 100, as x/y pairs
		circleTable = new int[] {100, 0, 92, 38, 70, 70, 38, 92,
				0, 100, -38, 92, -70, 70, -92, 38,
				-100, 0, -92, -38, -70, -70, -38, -92,
				0, -100, 38, -92, 70, -70, 92, -38};
		tileGrid = new int[400];
		areaFlags = new int[2];
		treasureX = 0;
		treasureY = 0;
		treasureItem = 0;
		inventory = new int[20];
		flags = 0;
		gold = 30;
		// New games start in area (6, 3), block (3, 1), cell (3, 4), facing up, in region 0.
		areaX = 6;
		areaY = 3;
		blockX = 3;
		blockY = 1;
		inBlockX = 3;
		inBlockY = 4;
		region = 0;
		facing = 3;
		moving = 0;
		lastTown = 0;

		maxHp = 60;
		hp = 60;
		maxMp = 0;
		mp = 0;
		strength = 20;
		defense = 12;
		agility = 10;
		target = 0;
		ownedWeapons = 0;
		ownedArmor = 0;
		equippedWeapon = 6;
		equippedArmor = 6;
		enemyCount = 1;

		enemyIds = new int[3];
		enemyHp = new int[3];
		enemyBlink = new int[3];
		battlePhase = 0;
		subCounter = 0;
		actionIndex = 0;
		actionQueue = new int[4];
		dodgeFlag = new int[4];
		fightId = 0;
		shake = 0;

		returnState = 0;
		choice = 0;
		inventoryIndex = 0;
		promptKind = 0;
		// Single line shown on the last page of the opening story.
		endingLines = new String[]{"开始了他的冒险之旅。"};

		idleFrames = 0;
		overlayFlags = 0;
		exitRequested = false;

		mainMenuItems = new String[]{
				"继续游戏", "开始游戏", "更多游戏", "选    项", "帮    助", "关    于", "退    出"};
		menuPageMain = 0;
		menuPageAbout = 4;
		menuPageHelp = 3;
		menuPageSettings = 2;
		menuPageExit = 5;
		menuPageNewGame = 6;
		menuPageMoreGames = 7;
		confirmYes = true;
		textMargin = 20;
		textHeight = 160;

		helpLines = new String[]{
				"导航键/数字键2468：",
				"控制主角上下左右移动。 ", "",
				"确认键/数字键5：",
				"面对想要说话的对象，",
				"可以与之交谈。", "",
				"在商店里可以购买武器和",
				"道具。在旅馆里休息可以",
				"恢复体力和法力。",
				"武器必须装备后才能使用。", "",
				"在地图场景中停留1秒，",
				"可以自动显示缩略地图。"
		};
		aboutLines = new String[]{
				"荣耀之剑", "1.0.0", "(c) Northwind", "", "发行商:",
				"Starlight", "Interactive", "",
				"开发商:", "Northwind", "", "客服电话:", "000-00000000", "",
				"客服邮箱:", "help@starlight.example", "",
				"更多精彩请访问:", "http://www.starlight.example", "",
				"非常感谢您的使用", "",
				"本软件使用 DynaFont 。",
				"DynaFont是 DynaComware",
				"Taiwan Inc.的注册商标。"
		};
		frameIndex = 0;
		// Initial seed for nextSeededRandom. generateMaze reseeds it before use.
		seed = 13;
		loadProgress = 0;
		saveBlob = new byte[1666];
		areaData = new int[]{322306816, 1109852929, 1915159298, 572982019, 1377927684, 841056773, 304186118,
				-769260793, 1915159048, -1306328567, 1377927690, -1574862325, -1037991156, -1306426611,
				-2111438066, -2111372529, -1037893104, -250588655, 1896894994, 823153171, -2111732972,
				1360053013, 1896923670, 1896923671, -1592737256, -1055895015, -519024358, 823136539,
				-1055866084, -1592736995, -2129608162, 1073750559, 1610621216, 1610625313, -1610600158};
		soundPlayer = null;
		pendingTrack = -1;
		lastTrack = -1;
		trackRepeats = -1;
		soundBusy = 0;
		soundOn = 1;
		currentTrack = -1;
		restartTrack = false;
		bottomBarState = 0;
		savedBarState = 0;
		iconImages = new Image[69];
		boldFont = Font.getFont(0, 1, 8);
		statusLabels = new String[]{
				"等级", "体力", "法力", "力量", "防御", "敏捷", "金币"
		};
		statusValues = new String[7];

		prompt = null;

		screenWidth = getWidth();
		screenHeight = getHeight();
		// Example: a 240x320 canvas gives offsetX 0 and offsetY 40, so the board sits 40 pixels
		// below the top.
		offsetX = (screenWidth - SCREEN_WIDTH) / 2;
		offsetY = (screenHeight - SCREEN_HEIGHT) / 2;
		cellOriginX = 4;

		cellOriginY = 4;
		// buildPadding measures with font, so font must be set before this call.
		padding = buildPadding();
	}

	/**
	 * Runs the splash phase while hideCount is below 1, and the game loop otherwise. The splash
	 * branch ends with markStarted and launchGame and returns, so the game loop only runs in a
	 * thread started after hideCount has reached 1.
	 */
	public final void run() {
		if (hideCount < 1) {
			// elapsedMillis grows by frameInterval per frame whether the frame overran or not, so
			// the splash lasts a fixed number of shown frames rather than wall-clock time. While
			// the canvas is hidden, no time is added.
			while (elapsedMillis < deadlineMillis) {
				if (!((Displayable)this).isShown()) {
					continue;
				}
				long startTime = System.currentTimeMillis();
				onIdle();
				((Canvas)this ).repaint();
				((Canvas)this ).serviceRepaints();
				int usedTime = (int) (System.currentTimeMillis() - startTime);
				if (usedTime < frameInterval) {
					try {
						Thread.sleep(frameInterval - usedTime);
					} catch (Exception e) {
					}
					elapsedMillis += frameInterval;
				} else {
					elapsedMillis += frameInterval;
				}
			}
			markStarted();
			try {
				launchGame();
			} catch (Exception e) {
			}
			return;
		}

		// The game loop starts at the intro screen, state -2, which is driven by IntroScreen in
		// updateState and paint.
		setState(-2);
		while (!exitRequested) {
			long startTime = System.currentTimeMillis();
			// While paused, only painting continues, so animFrame, input and all game timers stay
			// frozen.
			if (!hidden) {
				updateState();
			}
			repaint();
			serviceRepaints();
			// soundIdle stays true except while a playTrack call below is in progress.
			soundIdle = true;
			// A queued track starts only with sound on and no stop pending. Track 4 is played with
			// a count of 1 and every other track with -1.
			if (soundOn == 1) {
				if (pendingTrack < 0) {
					if (trackRepeats > 0 && soundBusy == 0) {
						pendingTrack = lastTrack;
					}
				} else if (soundBusy == 0) {
					try {
						soundIdle = false;
						int action = pendingTrack;
						if (currentTrack != action) {
							if (action == 4) {
								soundPlayer.playTrack(action, 1);
							} else {
								soundPlayer.playTrack(action, -1);
							}
							currentTrack = action;
						}
						if (restartTrack) {
							if (action == 4) {
								soundPlayer.playTrack(action, 1);
							} else {
								soundPlayer.playTrack(action, -1);
							}
							restartTrack = false;
						}
						lastTrack = pendingTrack;
						pendingTrack = -1;
						trackRepeats--;
						soundIdle = true;
					} catch (Exception e) {
					}
				} else {
					try {
						stopSound();
					} catch (Exception e) {
					}
				}
			}

			// Each pass is paced to 110 ms: the sleep is the time left, capped at 110, and skipped
			// once the pass has overrun.
			int sleepTime = (int) (startTime + 110L - System.currentTimeMillis());
			if (sleepTime > 110) {
				sleepTime = 110;
			}
			if (sleepTime > 0) {
				try {
					Thread.sleep(sleepTime);
				} catch (Exception e) {
				}
			}
		}
		// After the loop ends, sound is stopped and the MIDlet is closed through
		// GameMidlet.instance.
		stopSound();
		IntroScreen.openLink(GameMidlet.instance);
		GameMidlet.instance.destroyApp(true);
		GameMidlet.instance.notifyDestroyed();
	}

	/**
	 * Returns to the title menu page and hides the soft-key icons.
	 */
	private void resetSelection() {
		bottomBarState = 0;
		menuPage = 0;
	}

	/**
	 * Main menu input. Index 0 ("continue") can be reached only when battlePhase is nonzero, so
	 * without a save the list wraps between 1 and the last entry.
	 */
	private void handleMenuKey() {
		// frameIndex cycles 0 to 3 and moves the two sword images on the title menu.
		frameIndex++;
		if (frameIndex > 3) {
			frameIndex = 0;
		}
		// without a saved game the "continue" entry is skipped
		if (battlePhase == 0 && menuIndex == 0) {
			menuIndex = 1;
		}
		// Left and right walk the entries and wrap. Without a save the lowest reachable entry is
		// 1, so wrapping right from 6 lands on 1 and wrapping left from 1 lands on 6.
		if (keyState == KEY_LEFT) {
			menuIndex--;
			if (battlePhase == 0) {
				if (menuIndex < 1) {
					menuIndex = mainMenuItems.length - 1;
					return;
				}
			} else if (menuIndex < 0) {
				menuIndex = mainMenuItems.length - 1;
				return;
			}
		} else if (keyState == KEY_RIGHT) {
			menuIndex++;
			if (menuIndex >= mainMenuItems.length) {
				if (battlePhase == 0) {
					menuIndex = 1;
					return;
				}
				menuIndex = 0;
				return;
			}
		} else {
			if (keyState == KEY_SELECTED) {
				switch (menuIndex) {
					case 0:
						setState(5);
						bottomBarState = 0;
						return;

					case 1:
						// With a save, "start game" first asks on the new-game page, because
						// starting over replaces the current progress when it is next saved.
						if (battlePhase == 1) {
							menuPage = menuPageNewGame;
							confirmYes = true;
							return;
						}
						if (battlePhase == 0) {
							// State 2 shows the opening story pages before the first town is
							// built.
							setState(2);
							bottomBarState = 0;
							return;
						}
						return;

					case 2:
						menuPage = menuPageMoreGames;
						moreGamesYes = true;
						return;

					case 3:
						menuPage = menuPageSettings;
						choice = 0;
						bottomBarState = 2;
						return;

					case 4:
						menuPage = menuPageHelp;
						scrollTop = 0;
						// For example, with a 16-pixel font, 160 / 16 gives 10 visible lines.
						visibleLines = textHeight / font.getHeight();
						bottomBarState = 2;
						return;

					case 5:
						menuPage = menuPageAbout;
						scrollTop = 0;
						visibleLines = textHeight / font.getHeight();
						bottomBarState = 2;
						return;

					case 6:
						menuPage = menuPageExit;
						exitFlag = 0;
						break;

					default:
						break;

				}
				return;
			}
			// The left soft key on the title menu toggles sound in the same way as the settings
			// page.
			if (keyState == KEY_SOFT_LEFT) {
				soundOn = 1 - soundOn;
				restartTrack = true;
				if (soundOn == 0) {
					stopSound();
				}
				if (soundOn == 1) {
					soundBusy = 0;
				}
			}
		}
	}

	/**
	 * More-games confirmation: left selects yes, right selects no. Yes asks IntroScreen to open
	 * the link and ends the game loop, and no returns to the menu.
	 */
	private void handleMoreGamesKey() {
		if (keyState == KEY_LEFT) {
			moreGamesYes = true;
		}
		if (keyState == KEY_RIGHT) {
			moreGamesYes = false;
		}
		if (keyState == KEY_SELECTED) {
			if (moreGamesYes) {
				IntroScreen.requestLink();
				exitRequested = true;
			} else {
				resetSelection();
			}
		}
	}

	/**
	 * Left sets exitFlag to 1 and continues through setState(-4). Right, or confirming with 0,
	 * returns to the menu.
	 */
	private void handleExitKey() {
		if (keyState == KEY_LEFT) {
			exitFlag = 1;
		}
		if (keyState == KEY_RIGHT) {
			exitFlag = 0;
		}
		if (keyState == KEY_SELECTED) {
			if (exitFlag == 1) {
				setState(-4);
			} else {
				resetSelection();
			}
		}
	}

	/**
	 * Confirmation shown when a save exists. Yes starts the opening story (state 2), and no
	 * returns to the title menu with yes preselected for next time.
	 */
	private void handleNewGameKey() {
		if (keyState == KEY_LEFT) {
			confirmYes = true;
		}
		if (keyState == KEY_RIGHT) {
			confirmYes = false;
		}
		if (keyState == KEY_SELECTED) {
			if (confirmYes) {
				setState(2);
				bottomBarState = 0;
			} else {
				resetSelection();
				confirmYes = true;
			}
		}
	}

	/**
	 * choice is held between 0 (music) and 1 (text speed) using the up and down keys.
	 */
	private void handleSettingsKey() {
		if (keyState == KEY_UP) {
			choice--;
			if (choice < 0) {
				choice = 0;
			}
		}
		if (keyState == KEY_DOWN) {
			choice++;
			if (choice > 1) {
				choice = 1;
			}
		}
		if (keyState == KEY_SELECTED) {
			if (choice == 0) {
				soundOn = 1 - soundOn;
				restartTrack = true;
				if (soundOn == 0) {
					stopSound();
				}
				if (soundOn == 1) {
					soundBusy = 0;
				}
			}
			if (choice == 1) {
				// textSpeed cycles 0, 1, 2 and back to 0, even though it starts at 1.
				textSpeed = ((textSpeed + 1) % 3);
			}
		}
		if (keyState == KEY_SOFT_RIGHT) {
			resetSelection();
			choice = 0;
		}
	}

	/**
	 * Up and down scroll the about text one line at a time. scrollTop stays at or above 0 and
	 * at or below the line count minus visibleLines.
	 */
	private void scrollAboutKey() {
		if (keyState == KEY_SOFT_RIGHT) {
			resetSelection();
			return;
		}
		if (keyState == KEY_UP) {
			scrollTop--;
			if (scrollTop < 0) {
				scrollTop = 0;
			}
		} else if (keyState == KEY_DOWN) {
			scrollTop++;
			if (scrollTop > aboutLines.length - visibleLines) {
				scrollTop = aboutLines.length - visibleLines;
			}
		}
	}

	/**
	 * Same scrolling rule as scrollAboutKey over helpLines. With 14 help lines and 10 visible,
	 * scrollTop stays between 0 and 4.
	 */
	private void scrollHelpKey() {
		if (keyState == KEY_SOFT_RIGHT) {
			resetSelection();
			return;
		}
		if (keyState == KEY_UP) {
			scrollTop--;
			if (scrollTop < 0) {
				scrollTop = 0;
			}
		} else if (keyState == KEY_DOWN) {
			scrollTop++;
			if (scrollTop > helpLines.length - visibleLines) {
				scrollTop = helpLines.length - visibleLines;
			}
		}
	}


    /**
     * Runs one game tick: advances animFrame, reads input, then dispatches on dialogMode. That is
     * a state's own logic, or 60 and 61 while a message or prompt is open.
     */
    private void updateState() {
        animFrame++;
        updateInput();
        // sound toggle works from any state
        if (this.keyState == 1) {
            // Flips between 0 and 1. Turning off stops the sound; turning on while pendingTrack is
            // non-negative clears soundBusy.
            soundOn = 1 - soundOn;
            this.restartTrack = true;
            if (soundOn == 0) stopSound();
            if (soundOn == 1 && this.pendingTrack >= 0) this.soundBusy = 0;
        }
        switch (this.dialogMode) {
            // Title splash: select opens the title menu (state 1), and the left soft key toggles
            // sound.
            case -1:
                if (this.keyState == KEY_SELECTED) {
                    this.setState(1);
                    this.resetSelection();
                }
                if (this.keyState == KEY_SOFT_LEFT) {
                    soundOn = 1 - soundOn;
                    this.restartTrack = true;
                    if (soundOn == 0) stopSound();
                    if (soundOn == 1) this.soundBusy = 0;
                }
                return;
            // Title menu: input goes to the handler of the current page.
            case 1:
                if (this.menuPage == 0) { handleMenuKey(); return; }
                if (this.menuPage == this.menuPageHelp) { scrollHelpKey(); return; }
                if (this.menuPage == this.menuPageAbout) { scrollAboutKey(); return; }
                if (this.menuPage == this.menuPageSettings) { handleSettingsKey(); return; }
                if (this.menuPage == this.menuPageExit) { handleExitKey(); return; }
                if (this.menuPage == this.menuPageNewGame) { handleNewGameKey(); return; }
                if (this.menuPage == this.menuPageMoreGames) { handleMoreGamesKey(); return; }
                return;
            // Ending screen driven by IntroScreen. When updateEnding returns 0, the game loop
            // exits.
            case -4:
                if (this.keyState == KEY_SOFT_LEFT || this.keyState == KEY_SELECTED) IntroScreen.requestPlay();
                else if (this.keyState == KEY_SOFT_RIGHT) IntroScreen.requestSkip();
                if (IntroScreen.updateEnding(true) == 0) { this.exitRequested = true; return; }
                return;
            // Intro screen. Result 1 turns sound on, 2 turns it off, and 3 moves to the loading
            // screen, state 100.
            case -2: {
                if (this.keyState == KEY_SOFT_LEFT || this.keyState == KEY_SELECTED) IntroScreen.requestPlay();
                else if (this.keyState == KEY_SOFT_RIGHT) IntroScreen.requestSkip();
                int result = IntroScreen.update();
                if (result == 1) {
                    soundOn = 1;
                    this.restartTrack = true;
                    this.soundBusy = 0;
                    return;
                } else if (result == 2) {
                    soundOn = 0;
                    this.restartTrack = true;
                    stopSound();
                    return;
                } else if (result == 3) {
                    this.setState(100);
                    return;
                }
                return;
            }
            case 2:
                // Select or the hash key (bit 2048) skips to the next page boundary. For example,
                // at animFrame 200 the value becomes 42 + ((200 - 42) / 150 + 1) * 150 = 342. From
                // frame 750 the town of region 0 is built and play starts.
                if (this.keyState == 2048 || this.keyState == KEY_SELECTED) {
                    if (animFrame < 42) animFrame = 42;
                    else animFrame = 42 + ((animFrame - 42) / 150 + 1) * 150;
                }
                if (animFrame < 750) return;
                region = 0;
                this.loadLevelTiles();
                this.setState(10);
                this.setMode(1);
                this.queueTrack(0, 0);
                return;
            case 3:
                // Shows texts 32 through 38 one after another, one per pass. showMessage returns
                // here with mode 3 until subCounter reaches 7, then moves on to state 4.
                if (subCounter < 7) {
                    this.setTile(17, 10, 8);
                    this.showMessage(texts[32 + subCounter], 3);
                    subCounter++;
                    return;
                }
                this.setState(4);
                return;
            // Ending text: once it has faded (after frame 100), sound stops, progress resets and
            // the loading screen returns to the title.
            case 4:
                if (animFrame > 100) { this.stopSound(); this.resetState(); this.setState(100); }
                return;
            // Continue: unpackState restores the game from saveBlob, which loadSave filled during
            // loading. The music follows region, and holding items 10 to 12 sets flags 1 to 3
            // again.
            case 5:
                this.delay2 = 400;
                count = 0;
                this.unpackState();
                count = 0;
                this.setState(10);
                this.setMode(1);
                if (region == 0) this.queueTrack(0, 0);
                if (region == 1) this.queueTrack(0, 0);
                if (region == 2) this.queueTrack(1, 0);
                if (region == 3) this.queueTrack(1, 0);
                for (int ai = 0; ai < 3; ai++)
                    if (this.countItem(ai + 10) != 0) this.setFlag(ai + 1);
                return;
            case 10: {
                boolean moved = false;
                // moving is 0 only when no step is in progress. The moved local stops the
                // step below from running on the same tick a new direction was chosen.
                if (moving == 0) {
                    moved = true;
                    // The right soft key opens the field menu, state 50.
                    if (this.keyState == KEY_SOFT_RIGHT) {
                        choice = 0;
                        this.setState(50);
                        this.setMode(2);
                    }
                    if (this.keyState == KEY_SELECTED) {
                        // Absolute tile of the cell the player faces: block index times 7 plus the
                        // offset inside the block, plus the direction delta from dirDx and dirDy
                        // indexed by facing.
                        int movedx = (blockX * 7 + inBlockX + dirDx[facing]);
                        int movedy = (blockY * 7 + inBlockY + dirDy[facing]);

                        int tile = this.getTileForDraw(movedx, movedy);

                        // look for a scripted event on the tile in front of the player
                        int eventIndex = 35;
                        for (int i = 0; i < 35; ++i) {
                            if (region == eventField(i, 0) && movedx == eventField(i, 2) && movedy == eventField(i, 3)) {
                                eventIndex = i;
                                break;
                            }
                        }
                        // Kind 0 shows message 57 + special, kind 1 runs one of the scripted
                        // events below keyed by special, and kind 2 opens a shop prompt.
                        if (eventIndex < 35) {
                            int special = eventField(eventIndex, 4);
                            if (eventField(eventIndex, 1) == 0) {
                                this.showMessage(texts[57 + special], 10);
                            }
                            if (eventField(eventIndex, 1) == 1) {
                                // Special 2 picks its message by the first of flags 1 to 4 that is
                                // still clear, offering the scripted fight at flag 4. After that
                                // it gives item 13 once, and then shows a final message.
                                if (special == 2) {
                                    if (this.getFlag(1) == 0) this.showMessage(texts[57 + special], 10);
                                    else if (this.getFlag(2) == 0) this.showMessage(texts[57 + special + 1], 10);
                                    else if (this.getFlag(3) == 0) this.showMessage(texts[57 + special + 2], 10);
                                    else if (this.getFlag(4) == 0) {
                                        // fightId 4 marks the next battle as the scripted fight.
                                        // The 30 after the message leads to state 30 instead of
                                        // back to walking.
                                        fightId = 4;
                                        this.showMessage(texts[57 + special + 3], 30);
                                    } else if (countItem(13) == 0) {
                                        this.showMessage(texts[57 + special + 4], 10);
                                        // inventory[19] != 0 means all twenty slots are full,
                                        // because filled slots are kept first. The item is then
                                        // not given and texts[105] is appended to the message.
                                        if (inventory[19] != 0) {
                                            this.appendText(texts[105], 9);
                                        } else {
                                            this.addItem(13);
                                        }
                                    } else {
                                        this.showMessage(texts[57 + special + 5], 10);
                                    }
                                }
                                // One-time event guarded by armor bit 4. On a repeat visit
                                // eventIndex becomes 35, so the kind check below reads 0 and
                                // nothing further happens.
                                if (special == 20) {
                                    if (getArmorBit(4) == 0) {
                                        this.showMessage(texts[57 + special], 10);
                                        this.setArmorBit(4);
                                        applyFlagTiles();
                                    } else {
                                        eventIndex = 35;
                                    }
                                }
                                if (special == 23) {
                                    if (this.getFlag(2) == 0) this.showMessage(texts[57 + special], 10);
                                    else if (getFlag(3) == 0) this.showMessage(texts[57 + special + 1], 10);
                                    else this.showMessage(texts[57 + special + 2], 10);
                                }
                                if (special == 32) {
                                    if (getFlag(6) == 0) {
                                        // The trade is offered only while items 3 to 6 are all
                                        // held. State 61 removes them when the player accepts with
                                        // promptKind 1.
                                        if (countItem(3) > 0 && countItem(4) > 0 && countItem(5) > 0 && countItem(6) > 0) {
                                            this.promptKind = 1;
                                            this.showPrompt(texts[57 + special], 10);
                                        } else {
                                            this.showMessage(texts[57 + special], 10);
                                        }
                                    } else if (getWeaponBit(4) == 0) {
                                        this.showMessage(texts[57 + special + 1], 10);
                                        this.setWeaponBit(4);
                                    } else {
                                        this.showMessage(texts[57 + special + 2], 10);
                                    }
                                }
                                // Item 14 is given only while none is held. Once it is held, the
                                // event does nothing.
                                if (special == 42) {
                                    if (countItem(14) == 0) {
                                        this.showMessage(texts[57 + special], 10);
                                        if (inventory[19] != 0) {
                                            this.appendText(texts[105], 3);
                                        } else {
                                            this.addItem(14);
                                        }
                                    } else {
                                        eventIndex = 35;
                                    }
                                }
                                // Pays 400 gold once, guarded by flag 7. applyFlagTiles then
                                // updates the tile that shows the event is done.
                                if (special == 43) {
                                    if (this.getFlag(7) == 0) {
                                        this.setFlag(7);
                                        this.addGold(400);
                                        this.showMessage(texts[57 + special], 10);
                                        this.applyFlagTiles();
                                    } else {
                                        eventIndex = 35;
                                    }
                                }
                            }
                            if (eventField(eventIndex, 1) == 2) {
                                this.choice = 0;
                                this.promptKind = 2;
                                // Specials 18 and 27 open the weapon and armor shop (promptKind 3);
                                // other shop events open the item shop (promptKind 2).
                                if (special == 18 || special == 27) this.promptKind = 3;
                                this.showPrompt(texts[57 + special], 10);
                            }
                        } else {
                            // Tile 20 yields an item and is replaced by tile 21 once the item is
                            // taken.
                            if (tile == 20) {
                                // The area's random treasure is in the centre cell (3, 3) of block
                                // (treasureX, treasureY). areaFlags records that it was taken, so
                                // generateMaze draws tile 21 there on later visits.
                                if (blockX == treasureX && blockY == treasureY) {
                                    if (getAreaFlag(areaX, areaY) == 0) {
                                        this.showMessage("你发现了 [" + itemNames[treasureItem] + "]", 10);
                                        if (inventory[19] != 0) {
                                            this.appendText(texts[105], 3);
                                        } else {
                                            this.addItem(treasureItem);
                                            this.setAreaFlag(areaX, areaY);
                                            this.setTile(7 * treasureX + 3, 7 * treasureY + 3, 21);
                                        }
                                    }
                                } else {
                                    // Fixed treasures in particular areas: weapon 5 in area (6,
                                    // 2), armor 5 in (3, 0), and items 10 to 12 in the three
                                    // special rooms.
                                    if (areaX == 6 && areaY == 2) {
                                        this.showMessage(texts[108], 10);
                                        this.setWeaponBit(5);
                                        this.setTile(31, 31, 21);
                                    }
                                    if (areaX == 3 && areaY == 0) {
                                        this.showMessage(texts[109], 10);
                                        this.setArmorBit(5);
                                        this.setTile(31, 3, 21);
                                    }
                                    if (areaX == 3 && areaY == 4 && countItem(10) == 0) {
                                        this.showMessage(texts[118], 10);
                                        if (inventory[19] != 0) {
                                            this.appendText(texts[105], 3);
                                        } else {
                                            addItem(10);
                                            this.setTile(3, 3, 21);
                                        }
                                    }
                                    if (areaX == 0 && areaY == 4 && countItem(11) == 0) {
                                        this.showMessage(texts[119], 10);
                                        if (inventory[19] != 0) {
                                            this.appendText(texts[105], 3);
                                        } else {
                                            addItem(11);
                                            this.setTile(3, 3, 21);
                                        }
                                    }
                                    if (areaX == 6 && areaY == 0 && countItem(12) == 0) {
                                        this.showMessage(texts[120], 10);
                                        if (inventory[19] != 0) {
                                            this.appendText(texts[105], 3);
                                        } else {
                                            addItem(12);
                                            this.setTile(31, 3, 21);
                                        }
                                    }
                                }
                            }
                            // Tile 29 opens a yes/no prompt with promptKind 0, whose yes leads to
                            // the full heal in state 24.
                            if (tile == 29) {
                                this.promptKind = 0;
                                this.showPrompt(texts[101], 10);
                            }
                            // With item 14 held, tile 37 is replaced by the tile below it, which
                            // opens the way.
                            if (tile == 37) {
                                if (countItem(14) > 0) {
                                    this.setTile(movedx, movedy, getTile(movedx, movedy + 1));
                                    this.showMessage(texts[103], 10);
                                } else {
                                    this.showMessage(texts[104], 10);
                                }
                            }
                            // Tiles 45 to 48 start scripted fights 1, 2, 3 and 5 after their
                            // message, through state 30.
                            if (tile == 45) {
                                fightId = 1;
                                this.showMessage(texts[110], 30);
                            }
                            if (tile == 46) {
                                fightId = 2;
                                this.showMessage(texts[111], 30);
                            }
                            if (tile == 47) {
                                fightId = 3;
                                this.showMessage(texts[112], 30);
                            }
                            if (tile == 48) {
                                fightId = 5;
                                this.showMessage(texts[113], 30);
                            }
                        }
                    } else {
                        // lastKey maps to direction 3, 0, 1 or 2. That index selects the step in
                        // dirDx and dirDy.
                        if (this.lastKey == KEY_UP) {
                            facing = 3;
                            moving = 1;
                        }
                        if (this.lastKey == KEY_DOWN) {
                            facing = 0;
                            moving = 1;
                        }
                        if (this.lastKey == KEY_LEFT) {
                            facing = 1;
                            moving = 1;
                        }
                        if (this.lastKey == KEY_RIGHT) {
                            facing = 2;
                            moving = 1;
                        }
                        // A step is cancelled before it starts when the target tile, as
                        // getTileForDraw reports it, is 14 or more. The minimap uses the same
                        // threshold to show blocked cells.
                        if (moving == 1) {

                            int nx = (blockX * 7 + inBlockX + dirDx[facing]);
                            int ny = (blockY * 7 + inBlockY + dirDy[facing]);

                            int tile = this.getTileForDraw(nx, ny);
                            if (tile >= 14) {
                                moving = 0;
                            }
                        }
                    }
                }

                // The step runs on a tick after the direction was chosen, because moved is false
                // only when the tick started with moving already set.
                if (moving != 0 && !moved) {
                    inBlockX += dirDx[facing];
                    inBlockY += dirDy[facing];
                    moving = 0;
                    int tile = this.getTileForDraw((blockX * 7 + inBlockX), (blockY * 7 + inBlockY));

                    // Tiles 11 and 12, or passing row 28 outside area 3, start the warp in state
                    // 13. Because && binds tighter than ||, the row test applies only while
                    // region is below 3.
                    if (tile == 11 || tile == 12 || region < 3
                        && (blockY * 7 + inBlockY) >= 28) {
                        this.setState(13);
                        animFrame = 1;
                    } else if (inBlockX != -1 && inBlockX != 7 && inBlockY != -1
                        && inBlockY != 7) {
                        // random encounter
                        if ((region > 1) && (this.randomBelow(10000) < 400)) {
                            fightId = 0;
                            this.setState(30);
                            System.gc();
                        }
                    } else if ((blockX == 0 && inBlockX == -1)
                        || (blockX == 4 && inBlockX == 7) || blockY == 0
                        && inBlockY == -1 || blockY == 4 && inBlockY == 7) {
                        this.setState(12);
                        animFrame = 1;
                    } else {
                        // The step crossed into the neighbouring block. The cell is pulled back
                        // three cells so that state 11 can move it forward two cells per tick
                        // while the view scrolls.
                        inBlockX -= (dirDx[facing] * 3);
                        inBlockY -= (dirDy[facing] * 3);
                        moving = 1;
                        this.setState(11);
                        animFrame = 1;
                    }
                }
                return;
            }
            case 11:
                // Example for a step right from cell 6: the cell becomes 7, then 4 in case 10, and
                // ticks 2, 3 and 4 give 2, 0 and -2. Tick 4 then adds one back and advances
                // blockX, leaving -1 with moving still 1, so the next state-10 tick finishes the
                // step at cell 0 of the new block.
                inBlockX -= (dirDx[facing] << 1);
                inBlockY -= (dirDy[facing] << 1);
                if (animFrame == 4) {
                    inBlockX += dirDx[facing];
                    inBlockY += dirDy[facing];
                    blockX += dirDx[facing];
                    blockY += dirDy[facing];
                    this.setState(10);
                }
                return;
            case 12:
                // At frame 6 the player moves to the neighbouring area. For example, leaving right
                // from block 4, cell 7 gives block 0, cell 0 and areaX + 1. generateMaze builds
                // the new area, and walking resumes at frame 10.
                if (animFrame == 6) {
                    inBlockX -= dirDx[facing] * 7;
                    inBlockY -= dirDy[facing] * 7;
                    blockX -= (dirDx[facing] << 2);
                    blockY -= (dirDy[facing] << 2);
                    areaX += dirDx[facing];
                    areaY += dirDy[facing];
                    this.generateMaze();
                }
                if (animFrame == 10) this.setState(10);
                return;
            case 13:
                // At frame 6: inside region 3, the area is matched against the three warpPoints
                // and that place's fixed layout is loaded, with the player at block (2, 3), cell
                // (3, 6), facing up. Leaving a place instead puts the player at its warp point in
                // the outer map and generates that area.
                if (animFrame == 6) {
                    if (region == 3) {
                        facing = 3;
                        blockX = 2;
                        blockY = 3;
                        inBlockX = 3;
                        inBlockY = 6;
                        if (areaX == (warpPoints[0] >> 28 & 0xF) && areaY == (warpPoints[0] >> 24 & 0xF))
                            region = 0;
                        if (areaX == (warpPoints[1] >> 28 & 0xF) && areaY == (warpPoints[1] >> 24 & 0xF))
                            region = 1;
                        if (areaX == (warpPoints[2] >> 28 & 0xF) && areaY == (warpPoints[2] >> 24 & 0xF))
                            region = 2;
                        this.loadLevelTiles();
                        if (region < 2) {
                            lastTown = region;
                            this.queueTrack(0, 0);
                        }
                    } else {
                        areaX = (warpPoints[region] >> 28 & 0xF);
                        areaY = (warpPoints[region] >> 24 & 0xF);
                        blockX = (warpPoints[region] >> 20 & 0xF);
                        blockY = (warpPoints[region] >> 16 & 0xF);
                        inBlockX = (warpPoints[region] >> 12 & 0xF);
                        inBlockY = (warpPoints[region] >> 8 & 0xF);
                        region = 3;
                        this.generateMaze();
                        this.queueTrack(1, 0);
                    }
                }
                if (animFrame == 10) this.setState(10);
                return;
            case 14:
                // Post-increment: the tile is placed on the tick where subCounter was 25, so it takes
                // 26 ticks after entering. fightId 1 to 3 then sets flags 1 to 3.
                if (subCounter++ == 25) {
                    this.setTile((blockX * 7 + inBlockX + dirDx[facing]), (blockY * 7 + inBlockY + dirDy[facing]), 20);
                    this.setState(10);
                    this.setFlag(fightId);
                }
                return;
            // Item shop. While prompt is set, input goes to the yes/no box, and a yes buys the
            // selected item.
            case 20: {
                if (prompt != null) {
                    if (handleConfirmInput() == 1) {
                        // Each area has 5 shop entries, so choice 0 to 4 plus region times 5
                        // indexes the shop table.
                        int si = shopItems[choice + region * 5];
                        addItem(si);
                        gold -= itemPrices[si];
                        this.showMessage("谢谢你！", 20);
                    }
                    return;
                }
                if (keyState == KEY_UP && choice > 0) choice--;
                if (keyState == KEY_DOWN && choice < 4) choice++;
                if (keyState == KEY_SELECTED) {
                    int s = shopItems[choice + region * 5];
                    // Ids 8 and up can be bought only while none is held, checked with countItem.
                    if (s >= 8 && countItem(s) > 0) {
                        this.showMessage("已经出售了。", 20);
                    } else if (inventory[19] != 0) {
                        this.showMessage("你不能携带更多的物品！", 20);
                    } else if (itemPrices[s] <= gold) {
                        this.askConfirm("购买" + itemNames[s] + "？");
                    } else {
                        this.showMessage("你没有足够的金币。", 20);
                    }
                }
                if (keyState == KEY_SOFT_RIGHT) {
                    this.setState(10);
                    this.setMode(1);
                }
                return;
            }
            case 21: {
                if (prompt != null) {
                    if (handleConfirmInput() == 1) {
                        int di = shopGear[choice + region * 5];
                        // shopGear values 0 to 5 are weapons tracked in ownedWeapons. Values 6 to
                        // 11 are armor tracked in ownedArmor as value minus 6.
                        if (di < 6) {
                            this.setWeaponBit(di);
                            gold -= weaponPrices[di];
                            this.showMessage("谢谢你！", 21);
                            return;
                        }
                        di = di - 6;
                        setArmorBit(di);
                        gold -= armorPrices[di];
                        this.showMessage("谢谢你！", 21);
                    }
                    return;
                }
                if (keyState == KEY_UP && choice > 0) choice--;
                if (keyState == KEY_DOWN && choice < 4) choice++;
                if (keyState == KEY_SELECTED) {
                    int di = shopGear[choice + region * 5];
                    if (di < 6) {
                        if (getWeaponBit(di) > 0) {
                            this.showMessage("已经出售了。", 21);
                        } else if (weaponPrices[di] <= gold) {
                            this.askConfirm("购买" + weaponNames[di] + "？");
                        } else {
                            this.showMessage("你没有足够的金币。", 21);
                        }
                    } else {
                        di = di - 6;
                        if (getArmorBit(di) > 0) {
                            this.showMessage("已经出售了。", 21);
                        } else if (armorPrices[di] <= gold) {
                            this.askConfirm("购买" + armorNames[di] + "？");
                        } else {
                            this.showMessage("你没有足够的金币。", 21);
                        }
                    }
                }
                if (keyState == KEY_SOFT_RIGHT) {
                    this.setState(10);
                    this.setMode(1);
                }
                return;
            }
            case 22: {
                if (this.prompt != null) {
                    if (this.handleConfirmInput() == 1) {
                        // Selling pays half of itemPrices, so a 200-gold item returns 100. The
                        // list cursor resets to the top afterwards.
                        int slot = inventory[inventoryIndex];
                        this.removeItemAt(inventoryIndex);
                        this.addGold(itemPrices[slot] / 2);
                        this.showMessage("谢谢你！", 22);
                        choice = 0;
                        inventoryIndex = 0;
                    }
                    return;
                }
                this.moveInventoryCursor();
                if (keyState == KEY_SOFT_RIGHT) {
                    this.setState(10);
                    this.setMode(1);
                }
                if (keyState == KEY_SELECTED) {
                    int slot = inventory[inventoryIndex];
                    if (itemPrices[slot] == 0) {
                        if (slot == 0) this.showMessage("没有物品可以出售！", 22);
                        else this.showMessage("你不能出售它！", 22);
                    } else {
                        this.askConfirm("出售" + itemNames[slot] + "？");
                    }
                }
                return;
            }
            case 23:
            // Shared gear list: state 53 equips from the field menu, and state 23 sells at the
            // shop. choice is the ordinal among owned pieces, and each loop below maps it back to
            // an index 0 to 11 by counting set ownership bits until the count passes the target.
            case 53: {
                if (prompt != null) {
                    if (handleConfirmInput() == 1) {
                        int k = 0;
                        int slot = 0;
                        for (; slot < 12; slot++) {
                            if (slot < 6) { if (this.getWeaponBit(slot) != 0) k++; }
                            else if (slot < 12) { if (this.getArmorBit(slot - 6) != 0) k++; }
                            if (k > choice) break;
                        }
                        if (slot < 6) {
                            this.clearWeaponBit(slot);
                            this.addGold(weaponPrices[slot] / 2);
                            this.showMessage("谢谢你！", 23);
                            choice = 0;
                        } else if (slot < 12) {
                            this.clearArmorBit(slot - 6);
                            this.addGold(armorPrices[slot - 6] / 2);
                            this.showMessage("谢谢你！", 23);
                            choice = 0;
                        }
                    }
                    return;
                }
                if (keyState == KEY_SOFT_RIGHT) {
                    if (dialogMode == 53) { this.setState(50); choice = 0; }
                    else { this.setState(10); this.setMode(1); }
                }
                // Up: the scan stops once k exceeds choice - 1, so choice becomes one less. At the
                // top the scan stops at slot 0 and choice stays 0.
                if (keyState == KEY_UP) {
                    int k = 0;
                    int slot = 0;
                    for (; slot < 12; slot++) {
                        if (slot < 6) { if (this.getWeaponBit(slot) != 0) k++; }
                        else if (slot < 12) { if (this.getArmorBit(slot - 6) != 0) k++; }
                        if (k > choice - 1) break;
                    }
                    choice = k - 1;
                    if (k == 0) choice = 0;
                }
                // Down: the scan stops once k exceeds choice + 1. At the last owned piece it runs
                // out with k equal to the owned count, so choice stays on the last row.
                if (keyState == KEY_DOWN) {
                    int k = 0;
                    int slot = 0;
                    for (; slot < 12; slot++) {
                        if (slot < 6) { if (this.getWeaponBit(slot) != 0) k++; }
                        else if (slot < 12) { if (this.getArmorBit(slot - 6) != 0) k++; }
                        if (k > choice + 1) break;
                    }
                    choice = k - 1;
                    if (k == 0) choice = 0;
                }
                this.scrollToChoice();
                if (keyState == KEY_SELECTED) {
                    // At the shop with nothing owned, select does nothing.
                    if (dialogMode == 23 && (ownedWeapons + ownedArmor) == 0) return;
                    int k = 0;
                    int slot = 0;
                    for (; slot < 12; slot++) {
                        if (slot < 6) { if (this.getWeaponBit(slot) != 0) k++; }
                        else if (slot < 12) { if (this.getArmorBit(slot - 6) != 0) k++; }
                        if (k > choice) break;
                    }
                    if (slot < 6) {
                        if (this.getWeaponBit(slot) != 0) {
                            if (dialogMode == 53) {
                                // Selecting the equipped piece again unequips it by storing 6, the
                                // "none" index.
                                if (equippedWeapon == slot) { equippedWeapon = 6; return; }
                                equippedWeapon = slot;
                            } else {
                                if (equippedWeapon == slot) this.showMessage("你不能出售已经装备的武器！", 23);
                                else if (weaponPrices[slot] == 0) this.showMessage("你不能出售！", 23);
                                else this.askConfirm("出售" + weaponNames[slot] + "？");
                            }
                        } else this.showMessage("你没有武器！", 53);
                    } else if (slot < 12) {
                        if (this.getArmorBit(slot - 6) != 0) {
                            if (dialogMode == 53) {
                                if (equippedArmor == slot - 6) { equippedArmor = 6; return; }
                                equippedArmor = slot - 6;
                            } else {
                                if (equippedArmor == slot - 6) this.showMessage("你不能出售已经装备的盔甲！", 23);
                                else if (armorPrices[slot - 6] == 0) this.showMessage("你不能出售！", 23);
                                else this.askConfirm("出售" + armorNames[slot - 6] + "？");
                            }
                        } else this.showMessage("你没有盔甲！", 53);
                    }
                }
                return;
            }
            case 24:
                // Inn: the full heal happens on frame 10, after paint has drawn the ring
                // transition for state 24.
                if (animFrame == 10) {
                    // Full heal of both pools: hp to maxHp and mp to maxMp.
                    hp = maxHp;
                    mp = maxMp;
                    this.showMessage(texts[102], 10);
                    this.gameState = 10;
                }
                return;
            case 30:
                // Battle start: track 2 is queued on the first tick, and the enemies are rolled
                // from frame 5 while paint flashes the map.
                if (animFrame == 1) this.queueTrack(2, 0);
                if (animFrame > 4) {
                    int chance = this.randomBelow(100);
                    // Group size: 1 with 50% chance, 2 with 30%, 3 with 20%, capped by
                    // areaField(4).
                    if (chance < 50) enemyCount = 1;
                    else if (chance < 80) enemyCount = 2;
                    else enemyCount = 3;
                    if (areaField(4) < enemyCount) enemyCount = areaField(4);
                    for (int ei = 0; ei < 3; ei++) {
                        enemyIds[ei] = -1;
                        enemyHp[ei] = -1;
                        enemyBlink[ei] = 0;
                    }
                    // Random fights fill the middle slot for one enemy, the outer slots for two,
                    // and all three for three. Scripted fights (fightId 1 to 5) place a fixed
                    // enemy in slot 1.
                    if (fightId == 0) {
                        if (enemyCount == 1) rollEnemy(1);
                        if (enemyCount == 2) { rollEnemy(0); rollEnemy(2); }
                        if (enemyCount == 3) { rollEnemy(0); rollEnemy(1); rollEnemy(2); }
                    } else enemyCount = 3;
                    if (fightId == 1) setEnemy(1, 8);
                    if (fightId == 2) setEnemy(1, 9);
                    if (fightId == 3) setEnemy(1, 10);
                    if (fightId == 4) setEnemy(1, 7);
                    if (fightId == 5) setEnemy(1, 11);
                    for (int fi = 0; fi < 4; fi++) dodgeFlag[fi] = 0;
                    target = 0;
                    this.setMode(0);
                    battlePhase = 0;
                    choice = 0;
                    // The opening battle message advances on its own because nextState is 31.
                    // gameState is set to 31 directly so the command screen is drawn under the
                    // message.
                    this.showMessage(texts[127], 31);
                    this.gameState = 31;
                }
                return;
            // Command input: phase 0 chooses attack, item or run, and phases 1 and 2 choose a
            // target among living enemies.
            case 31:
                for (int fi = 0; fi < 3; fi++) enemyBlink[fi] = 0;
                switch (battlePhase) {
                    case 0:
                        if (keyState == KEY_UP && choice > 0) choice--;
                        if (keyState == KEY_DOWN && choice < 2) choice++;
                        if (keyState == KEY_SELECTED) {
                            if (choice == 0) {
                                // Moves target to the first living enemy, wrapping around.
                                // This needs at least one enemyHp entry above 0, or the loop
                                // never ends.
                                if (target > 2) target = 0;
                                while (enemyHp[target] <= 0) {
                                    target++;
                                    if (target > 2) target = 0;
                                }
                                battlePhase = 1;
                                this.setMode(2);
                            }
                            if (choice == 1) {
                                inventoryIndex = 0;
                                this.setMode(2);
                                this.setState(52);
                                returnState = 31;
                            }
                            // Running works only in random fights. rollTurnOrder(1) gives the
                            // player the first turn, and state 37 then rolls the escape.
                            if (choice == 2) {
                                if (fightId == 0) {
                                    this.rollTurnOrder(1);
                                    actionIndex = 0;
                                    this.setState(32);
                                    this.setMode(0);
                                } else this.showMessage(texts[128], 31);
                            }
                        }
                        return;
                    case 1:
                    case 2:
                        if (keyState == KEY_SOFT_RIGHT) {
                            battlePhase = 0;
                            this.setMode(0);
                        }
                        // Left/up and right/down skip defeated enemies and stop at the ends
                        // instead of wrapping.
                        if (keyState == KEY_LEFT || keyState == KEY_UP) {
                            int ai = target - 1;
                            for (; ai >= 0 && enemyHp[ai] <= 0; ai--) {}
                            if (ai >= 0) target = ai;
                        }
                        if (keyState == KEY_RIGHT || keyState == KEY_DOWN) {
                            int ai = target + 1;
                            for (; ai < 3 && enemyHp[ai] <= 0; ai++) {}
                            if (ai < 3) target = ai;
                        }
                        if (keyState == KEY_SELECTED) {
                            // battlePhase - 1 is 0 for a weapon attack, which rolls the order, and
                            // 1 for a spell, which makes the player act first.
                            this.rollTurnOrder(battlePhase - 1);
                            actionIndex = 0;
                            this.setState(32);
                            this.setMode(0);
                        }
                        return;
                }
                return;
            case 32:
                // Turn loop: it checks defeat, victory and the end of the round, then shows the
                // next actor's message. showMessage changes dialogMode to 60, which ends the while
                // loop, so it only repeats to skip empty places in actionQueue.
                while (dialogMode == 32) {
                    // At 0 hp the defeat track 5 is queued once, and the message leads to state
                    // 39.
                    if (hp <= 0) {
                        this.setMode(0);
                        this.queueTrack(5, 1);
                        this.showMessage(texts[107], 39);
                        subCounter = 0;
                        return;
                    }
                    if (enemyHp[0] <= 0 && enemyHp[1] <= 0 && enemyHp[2] <= 0) {
                        this.queueTrack(4, 1);
                        this.setState(38);
                        return;
                    }
                    // After the four places the round is over, and the command menu returns with
                    // phase 0.
                    if (actionIndex > 3) {
                        choice = 0;
                        battlePhase = 0;
                        this.setMode(0);
                        this.setState(31);
                        return;
                    }
                    int action = actionQueue[actionIndex];
                    if (action == 3) {
                        // choice still holds the command from state 31 (0 attack, 1 item, 2 run)
                        // for the whole round.
                        if (choice == 0) {
                            this.showMessage(texts[129], 33);
                            for (int ai = 0; ai < 3; ai++) {
                                dodgeFlag[ai] = 0;
                                if (enemyHp[ai] > 0)
                                    if (target == ai || target == 3)
                                        if (this.randomBelow(100) < 10) dodgeFlag[ai] = 1;
                            }
                        }
                        if (choice == 1) this.showMessage(texts[130] + itemNames[inventory[inventoryIndex]], 35);
                        if (choice == 2) this.showMessage(texts[131], 37);
                    } else if (action <= 3 && enemyIds[action] >= 0 && enemyHp[action] > 0) {
                        this.showMessage(enemyNames[enemyIds[action]] + texts[132], 33);
                        dodgeFlag[3] = 0;
                        if (this.randomBelow(100) < 10) dodgeFlag[3] = 1;
                    } else actionIndex++;
                    subCounter = 0;
                }
                return;
            case 33: {
                // Animation of the current action: player effects last effectFrames[ft] ticks, and
                // enemy hits last 5 ticks of shaking.
                int action = actionQueue[actionIndex];
                if (action > 3) {
                    this.setState(34);
                } else if (action == 3) {
                    int ft = 0;
                    if (choice == 0)
                        if (equippedWeapon != 6) ft = 0;
                        else ft = 1;
                    // Item attacks use animation frames from index 2 up, by item id minus 8. Ids 8
                    // to 13 map to effectFrames 2 to 7.
                    if (choice == 1) ft = inventory[inventoryIndex] - 8 + 2;
                    // blink the targeted enemies during the last frames of the attack
                    if (subCounter >= effectFrames[ft] - 4) {
                        for (int ai = 0; ai < 3; ai++)
                            if (enemyHp[ai] > 0)
                                if (dodgeFlag[ai] == 0)
                                    if (3 == target || ai == target)
                                        enemyBlink[ai] = subCounter % 2;
                    }
                    // Example: a weapon hit (effectFrames 6) blinks its targets from subCounter 2
                    // and moves on to state 34 at 6, while a spell runs for 25 ticks.
                    if (subCounter == effectFrames[ft]) {
                        for (int ai = 0; ai < 3; ai++) enemyBlink[ai] = 0;
                        this.setState(34);
                    }
                    if (animFrame > textDelays[textSpeed] && this.message != null) {
                        if (this.message.substring(lineBreaks[3], lineBreaks[3] + 1).equals(" ")) {
                            this.setState(nextState);
                            if (bottomBarState != 0) this.setMode(bottomBarState);
                            this.message = null;
                        } else {
                            lineBreaks[0] = lineBreaks[3];
                            this.wrapText();
                            animFrame = 0;
                        }
                    }
                } else if (action < 3) {
                    // Enemy hit: shake goes 5, 4, 3, 2, 1 for the status bar unless the player
                    // dodged, and state 34 follows at tick 5.
                    if (dodgeFlag[3] == 0) shake = 5 - subCounter;
                    if (subCounter == 5) {
                        shake = 0;
                        this.setState(34);
                    }
                }
                subCounter++;
                return;
            }
            case 34: {
                // Resolves the action from frame 4: it builds the result text, applies damage, and
                // moves actionIndex on.
                if (animFrame <= 3) return;
                int action = actionQueue[actionIndex];
                this.showMessage("", 32);
                if (action == 3) {
                    int mi = 0;
                    // Item spells cost mana from mp, read from the odd entries of spellStats.
                    // The even entries hold power.
                    if (choice == 1) mp -= spellStats[((inventory[inventoryIndex] - 8) << 1) + 1];
                    for (int ai = 0; ai < 3; ai++) {
                        if (enemyHp[ai] > 0 && (target == ai || target == 3)) {
                            int damage = 0;
                            if (choice == 0 && (target == ai || target == 3)) {
                                if (dodgeFlag[ai] == 0) {
                                    // Weapon damage is strength + weapon bonus + a random 0 to
                                    // power / 10, minus the enemy's defense, and at least 1 or 2.
                                    // For example, strength 20 with weapon 1 gives power 30, so 30
                                    // to 33 minus 5 against type 0 deals 25 to 28.
                                    int power = strength + weaponAttack[equippedWeapon];
                                    damage += (power + this.randomBelow(power / 10 + 1) - enemyStats[enemyIds[ai] * 5 + 2]);
                                    if (damage <= 0) damage = this.randomBelow(2) + 1;
                                }
                            }
                            if (choice == 1 && (target == ai || target == 3)) {
                                // Spells ignore enemy defense and dodging. For example, id 8 with
                                // strength 20 has power 40 and deals 40 to 44.
                                int power = strength + spellStats[(inventory[inventoryIndex] - 8) << 1];
                                damage += (power + this.randomBelow(power / 10 + 1));
                                if (damage <= 0) damage = this.randomBelow(2) + 1;
                                dodgeFlag[ai] = 0;
                            }
                            if (target != ai && target != 3 || dodgeFlag[ai] != 0) {
                                // Builds a multi-line result: each part keeps the text so far up
                                // to line mi times 3 and appends padding as the end marker.
                                this.message = this.message.substring(lineBreaks[0], this.findLineEnd(mi * 3)) + enemyNames[enemyIds[ai]] + texts[135];
                                this.message = this.message + this.padding;
                                mi++;
                            } else {
                                if (mi > 0)
                                    this.message = this.message.substring(lineBreaks[0], this.findLineEnd(mi * 3)) + texts[133] + enemyNames[enemyIds[ai]] + damage + "点伤害";
                                else
                                    this.message = texts[133] + enemyNames[enemyIds[ai]] + damage + "点伤害";
                                this.message = this.message + this.padding;
                                mi++;
                                enemyHp[ai] -= damage;
                                if (enemyHp[ai] <= 0) {
                                    enemyHp[ai] = 0;
                                    this.message = this.message.substring(lineBreaks[0], this.findLineEnd(mi * 3));
                                    this.message = this.message + enemyNames[enemyIds[ai]] + texts[134];
                                    this.message = this.message + this.padding;
                                    mi++;
                                }
                            }
                        }
                    }
                    this.wrapText();
                    // With no result line written (mi 0) there is nothing to show, so the turn
                    // loop resumes at once.
                    if (mi == 0) this.setState(32);
                } else {
                    if (dodgeFlag[3] == 0) {
                        int power = enemyStats[enemyIds[action] * 5 + 1];
                        // Enemy damage is enemy attack (stat 1) plus up to a tenth of it, minus
                        // defense and the armor bonus, with at least 1 or 2.
                        int damage = power + this.randomBelow(power / 10 + 1) - (defense + armorDefense[equippedArmor]);
                        if (damage <= 0) damage = this.randomBelow(2) + 1;
                        hp -= damage;
                        this.showMessage(texts[136] + "你" + damage + "点伤害", 32);
                        if (hp <= 0) {
                            hp = 0;
                            this.message = this.message.substring(lineBreaks[0], lineBreaks[3]) + texts[137];
                            this.message = this.message + this.padding;
                        }
                    } else this.showMessage(texts[138], 32);
                }
                actionIndex++;
                return;
            }
            // Item use in battle: item 1 heals 70 up to maxHp and is used up, item 2 heals fully
            // and is used up, and item 13 heals fully for mana and is kept. Other items go on to
            // the attack animation in state 33.
            case 35:
                if (inventory[inventoryIndex] == 1) {
                    this.showMessage("你恢复了生命！", 32);
                    this.removeItemAt(inventoryIndex);
                    hp += 70;
                    if (hp > maxHp) hp = maxHp;
                } else if (inventory[inventoryIndex] == 2) {
                    this.showMessage("你已经完全恢复了！", 32);
                    this.removeItemAt(inventoryIndex);
                    hp = maxHp;
                } else if (inventory[inventoryIndex] == 13) {
                    this.showMessage("你已经完全恢复了！", 32);
                    hp = maxHp;
                    mp -= spellStats[((inventory[inventoryIndex] - 8) << 1) + 1];
                } else {
                    this.setState(33);
                    subCounter = 0;
                }
                // A healing item completes the action here, while the attack path leaves
                // actionIndex for state 34 to advance.
                if (dialogMode != 33) {
                    actionIndex++;
                }
                return;
            case 37:
                // The escape succeeds when the roll is below 10 of 20, half the time, and goes to
                // state 40. Otherwise the player's turn is spent.
                if (this.randomBelow(20) < 10) this.setState(40);
                else {
                    actionIndex++;
                    this.showMessage(texts[139], 32);
                }
                return;
            case 38: {
                // Victory. Level-up chance per 1000 is 600 times the combined enemy hp over maxHp,
                // where the first enemy counts in full and each further one a fifth. For example,
                // one type-0 enemy (20 hp) at maxHp 60 gives 200, a 20 percent chance.
                this.setMode(0);
                this.showMessage(texts[140], 40);
                int mi = 1;
                int totalPower = 0;
                for (int ai = 0; ai < 3; ai++)
                    if (enemyIds[ai] >= 0) {
                        if (totalPower == 0) totalPower = enemyStats[enemyIds[ai] * 5];
                        else totalPower += enemyStats[enemyIds[ai] * 5] / 5;
                    }
                if (this.randomBelow(1000) < totalPower * 600 / maxHp) {
                    // A level-up always raises maxHp, by 3 or 4 plus twice fightId. In random
                    // fights one roll picks a single other stat (below 300 mana, 600 strength, 800
                    // defense, else agility), and roll is set to 1000 after a gain to stop the
                    // rest. Scripted fights force roll to 0, so every stat below 99 rises.
                    int gain = 3 + this.randomBelow(2) + (fightId << 1);
                    maxHp += gain;
                    if (maxHp > 999) { gain -= maxHp - 999; maxHp = 999; }
                    if (gain > 0) {
                        this.appendText(texts[122] + texts[121] + gain, 3);
                        mi++;
                    }
                    int roll = this.randomBelow(1000);
                    if (fightId != 0) roll = 0;
                    if (roll < 300 && maxMp < 99) {
                        gain = 3 + this.randomBelow(2) + fightId;
                        maxMp += gain;
                        if (maxMp > 99) { gain -= maxMp - 99; maxMp = 99; }
                        this.appendText(texts[123] + texts[121] + gain, mi * 3);
                        mi++;
                        if (fightId == 0) roll = 1000;
                    }
                    if (roll < 600 && strength < 99) {
                        gain = 2 + this.randomBelow(2) + fightId;
                        strength += gain;
                        if (strength > 99) { gain -= strength - 99; strength = 99; }
                        this.appendText(texts[124] + texts[121] + gain, mi * 3);
                        mi++;
                        if (fightId == 0) roll = 1000;
                    }
                    if (roll < 800 && defense < 99) {
                        gain = 2 + this.randomBelow(2) + fightId;
                        defense += gain;
                        if (defense > 99) { gain -= defense - 99; defense = 99; }
                        this.appendText(texts[125] + texts[121] + gain, mi * 3);
                        mi++;
                        if (fightId == 0) roll = 1000;
                    }
                    if (roll < 1000 && agility < 99) {
                        gain = 2 + this.randomBelow(2) + fightId;
                        agility += gain;
                        if (agility > 99) { gain -= agility - 99; agility = 99; }
                        this.appendText(texts[126] + texts[121] + gain, mi * 3);
                        mi++;
                    }
                }
                // Gold stops accumulating from 9999. Loot is 0 or 1 plus a fifteenth of each
                // enemy's stat 0, and addGold returns the amount actually credited.
                if (gold < 9999) {
                    // Example: two type-0 enemies give 0 or 1 plus 20 / 15 each, so 2 or 3 gold.
                    int loot = this.randomBelow(2);
                    for (int ai = 0; ai < 3; ai++)
                        if (enemyIds[ai] >= 0) loot += enemyStats[enemyIds[ai] * 5] / 15;
                    int coins;
                    if ((coins = this.addGold(loot)) > 0) {
                        this.message = this.message.substring(lineBreaks[0], this.findLineEnd(mi * 3)) + "得到" + coins + " 金币";
                        this.message = this.message + this.padding;
                        mi++;
                    }
                }
                // A 10 percent item drop when a slot is free: item 1 if the strongest type is
                // below 3, item 1 or 2 for types 3 to 5, and items 1 to 6 for stronger ones.
                if (inventory[19] == 0 && this.randomBelow(100) < 10) {
                    int strongest = 0;
                    for (int ai = 0; ai < 3; ai++)
                        if (enemyIds[ai] >= 0 && enemyIds[ai] > strongest) strongest = enemyIds[ai];
                    int drop;
                    if (strongest < 3) drop = 1;
                    else if (strongest < 6) drop = this.randomBelow(2) + 1;
                    else drop = this.randomBelow(6) + 1;
                    if (drop > 0) {
                        this.addItem(drop);
                        this.message = this.message.substring(lineBreaks[0], this.findLineEnd(mi * 3)) + "得到" + itemNames[drop];
                        this.message = this.message + this.padding;
                    }
                }
                this.wrapText();
                return;
            }
            case 39:
                // After a defeat the player returns to lastTown's entrance area with 1 hp and half
                // the gold. State 13 starts at frame 5, so its frame-6 step runs on the next tick.
                if (animFrame > 5) {
                    areaX = (warpPoints[lastTown] >> 28 & 0xF);
                    areaY = (warpPoints[lastTown] >> 24 & 0xF);
                    region = 3;
                    hp = 1;
                    gold /= 2;
                    this.setState(13);
                    this.setMode(1);
                    animFrame = 5;
                }
                return;
            case 40:
                // After a win or escape: fightId 5 leads to the ending text in state 3. Otherwise
                // the map music resumes, and a win in fight 1 to 3 shows a message leading to
                // state 14, which places tile 20 ahead of the player and sets that fight's flag.
                if (fightId == 5) {
                    this.showMessage(texts[117], 3);
                    this.queueTrack(3, 0);
                    this.gameState = 3;
                } else {
                    if (region < 2) {
                        this.queueTrack(0, 0);
                    } else {
                        this.queueTrack(1, 0);
                    }
                    this.setState(10);
                    this.setMode(1);
                    if (fightId > 0 && fightId < 4) {
                        // Scripted wins 1 to 3 show texts 114 to 116.
                        this.showMessage(texts[57 + (fightId - 1) + 57], 14);
                        this.gameState = 10;
                    }
                    // Fight 4 sets flag 4 and gives item 13 when there is room.
                    if (fightId == 4) {
                        this.setFlag(fightId);
                        this.showMessage(texts[63], 10);
                        this.gameState = 10;
                        if (inventory[19] != 0) {
                            this.appendText(texts[105], 9);
                        } else {
                            this.addItem(13);
                        }
                    }
                }
                subCounter = 0;
                return;
            case 50:
                // Field menu: up and down wrap over six entries. Select opens status (51), items
                // (52), equipment (53), settings (54), save (55) or return to title (62).
                this.setMode(2);
                if (keyState == KEY_UP) {
                    choice--;
                    if (choice < 0) choice = 5;
                }
                if (keyState == KEY_DOWN) {
                    choice++;
                    if (choice > 5) choice = 0;
                }
                if (keyState == KEY_SOFT_RIGHT) {
                    this.setState(10);
                    this.setMode(1);
                }
                if (keyState == KEY_SELECTED) {
                    if (choice == 0) this.setState(51);
                    if (choice == 1) { this.setState(52); returnState = 50; inventoryIndex = 0; }
                    if (choice == 2) { this.setState(53); choice = 0; }
                    if (choice == 3) { this.setState(54); choice = 0; }
                    if (choice == 4) { this.setState(55); choice = 0; }
                    if (choice == 5) { this.setState(62); choice = 0; exitFlag = 0; this.setMode(0); }
                }
                return;
            case 51:
                if (keyState == KEY_SOFT_RIGHT) { this.setState(50); choice = 0; }
                return;
            case 52:
                // Item list, used both in battle (returnState 31) and from the field menu
                // (returnState 50).
                this.moveInventoryCursor();
                if (keyState == KEY_SOFT_RIGHT) {
                    this.setState(returnState);
                    choice = 0;
                    if (returnState == 31) this.setMode(0);
                }
                if (keyState != KEY_SELECTED) return;
                if (returnState == 31) {
                    if ((8 <= inventory[inventoryIndex]) && (inventory[inventoryIndex] <= 13)) {
                        // Spells need enough mana. Ids 8 and 9 pick one target and go back to
                        // state 31; ids 10 to 13 hit all (target 3).
                        if (spellStats[((inventory[inventoryIndex] - 8) << 1) + 1] > mp) {
                            this.showMessage("没有足够的法力！", 52);
                        } else if (inventory[inventoryIndex] < 10) {
                            if (target > 2) target = 0;
                            while (enemyHp[target] <= 0) {
                                target++;
                                if (target > 2) target = 0;
                            }
                            battlePhase = 2;
                            this.setState(31);
                        } else {
                            target = 3;
                            this.rollTurnOrder(1);
                            actionIndex = 0;
                            this.setState(32);
                            this.setMode(0);
                        }
                    } else if ((1 <= inventory[inventoryIndex]) && (inventory[inventoryIndex] <= 2)) {
                        target = 3;
                        this.rollTurnOrder(1);
                        actionIndex = 0;
                        this.setState(32);
                        this.setMode(0);
                    } else {
                        this.showMessage("不能使用！", 52);
                    }
                }
                if (returnState != 50) return;
                if (inventory[inventoryIndex] == 1) {
                    this.showMessage("你恢复了生命！", 50);
                    this.removeItemAt(inventoryIndex);
                    hp += 70;
                    if (hp > maxHp) hp = maxHp;
                    return;
                }
                if (inventory[inventoryIndex] == 2) {
                    this.showMessage("你已经完全恢复了！", 50);
                    this.removeItemAt(inventoryIndex);
                    hp = maxHp;
                    return;
                }
                // Items 3 to 6 raise maxHp, strength, defense or agility by 2 or 3, with the same
                // caps as level-ups, and are used up.
                if (inventory[inventoryIndex] == 3) {
                    int gain = 2 + this.randomBelow(2);
                    maxHp += gain;
                    if (maxHp > 999) { gain -= maxHp - 999; maxHp = 999; }
                    this.showMessage(texts[122] + texts[121] + gain, 50);
                    this.removeItemAt(inventoryIndex);
                    return;
                }
                if (inventory[inventoryIndex] == 4) {
                    int gain = 2 + this.randomBelow(2);
                    strength += gain;
                    if (strength > 99) { gain -= strength - 99; strength = 99; }
                    this.showMessage(texts[124] + texts[121] + gain, 50);
                    this.removeItemAt(inventoryIndex);
                    return;
                }
                if (inventory[inventoryIndex] == 5) {
                    int gain = 2 + this.randomBelow(2);
                    defense += gain;
                    if (defense > 99) { gain -= defense - 99; defense = 99; }
                    this.showMessage(texts[125] + texts[121] + gain, 50);
                    this.removeItemAt(inventoryIndex);
                    return;
                }
                if (inventory[inventoryIndex] == 6) {
                    int gain = 2 + this.randomBelow(2);
                    agility += gain;
                    if (agility > 99) { gain -= agility - 99; agility = 99; }
                    this.showMessage(texts[126] + texts[121] + gain, 50);
                    this.removeItemAt(inventoryIndex);
                    return;
                }
                // Item 13 is kept: each use costs spellStats[11], 10 mana, and heals fully.
                if (inventory[inventoryIndex] == 13) {
                    if (inventory[inventoryIndex] >= 8)
                        if (spellStats[((inventory[inventoryIndex] - 8) << 1) + 1] > mp) {
                            this.showMessage("没有足够的法力！", 52);
                            return;
                        }
                    this.showMessage("你已经完全恢复了！", 52);
                    hp = maxHp;
                    mp -= spellStats[((inventory[inventoryIndex] - 8) << 1) + 1];
                    return;
                }
                if (inventory[inventoryIndex] == 7) {
                    // The wing only works outside towns (areas 2 and up). It uses the town warp of
                    // lastTown, then goes through the state 13 transition.
                    if (region < 2) { this.showMessage("不能使用！", 52); return; }
                    this.removeItemAt(inventoryIndex);
                    areaX = (warpPoints[lastTown] >> 28 & 0xF);
                    areaY = (warpPoints[lastTown] >> 24 & 0xF);
                    region = 3;
                    this.setMode(1);
                    this.showMessage("使用了神圣之翼！", 13);
                    animFrame = 1;
                    return;
                }
                if (inventory[inventoryIndex] == 0) { this.showMessage("没有可使用的物品！", 52); return; }
                this.showMessage("不能使用！", 52);
                return;
            case 54:
                // Settings from the field menu work like the title settings page, with the same
                // two options.
                if (keyState == KEY_UP) {
                    choice--;
                    if (choice < 0) choice = 0;
                }
                if (keyState == KEY_DOWN) {
                    choice++;
                    if (choice > 1) choice = 1;
                }
                if (keyState == KEY_SELECTED) {
                    if (choice == 0) {
                        soundOn = 1 - soundOn;
                        this.restartTrack = true;
                        if (soundOn == 0) stopSound();
                        if (soundOn == 1) this.soundBusy = 0;
                    }
                    if (choice == 1) textSpeed = (textSpeed + 1) % 3;
                }
                if (keyState == KEY_SOFT_RIGHT) { this.setState(50); choice = 0; }
                return;
            case 55:
                // Save confirmation. A yes packs the state into saveBlob and writes the record
                // before the message. choice is 2 during the save, so paint hides the yes/no
                // question.
                if (keyState == KEY_LEFT) {
                    choice--;
                    if (choice < 0) choice = 0;
                }
                if (keyState == KEY_RIGHT) {
                    choice++;
                    if (choice > 1) choice = 1;
                }
                if (keyState == KEY_SOFT_RIGHT) { this.setState(50); choice = 0; }
                if (keyState == KEY_SELECTED) {
                    if (choice == 0) {
                        this.setMode(0);
                        delay2 = 400;
                        count = 0;
                        choice = 2;
                        packState();
                        storeSave();
                        count = 0;
                        this.showMessage("游戏已保存", 50);
                        choice = 0;
                        bottomBarState = 2;
                    }
                    if (choice == 1) { this.setState(50); choice = 0; }
                }
                return;
            case 60:
                // battle messages advance on their own, other messages wait for the key
                if (nextState <= 30 || nextState >= 40 || nextState == 39) {
                    if (keyState != KEY_SELECTED) return;
                } else if (animFrame <= textDelays[textSpeed]) return;
                // The message ends when only the padding end marker is left after the last
                // shown line. Otherwise the next page is wrapped.
                if (padding.startsWith(this.message.substring(lineBreaks[3], this.message.length() - 1))) {
                    this.setState(nextState);
                    if (savedBarState != 0) { this.setMode(savedBarState); savedBarState = 0; }
                    this.message = null;
                } else {
                    lineBreaks[0] = lineBreaks[3];
                    this.wrapText();
                    animFrame = 0;
                }
                return;
            case 61:
                // Prompt box: select advances through pages of the question until only the end
                // marker follows. Then left and right pick yes (0) or no (1).
                if (!this.message.substring(lineBreaks[3], lineBreaks[3] + 1).equals(" ")) {
                    if (keyState == KEY_SELECTED) {
                        lineBreaks[0] = lineBreaks[3];
                        this.wrapText();
                        animFrame = 0;
                    }
                    return;
                }
                if (keyState == KEY_LEFT) {
                    choice--;
                    if (choice < 0) choice = 0;
                }
                if (keyState == KEY_RIGHT) {
                    choice++;
                    if (choice > 1) choice = 1;
                }
                if (keyState != KEY_SELECTED) return;
                this.message = null;
                if (savedBarState != 0) { this.setMode(savedBarState); savedBarState = 0; }
                if (choice == 0) {
                    // promptKind picks the action on "yes": 0 is the inn, 1 the item trade, 2 the
                    // item shop, 3 the weapon shop. "No" opens selling for pages 2 and 3.
                    if (promptKind == 0) this.setState(24);
                    if (promptKind == 1) {
                        this.setFlag(6);
                        this.removeItem(3);
                        this.removeItem(4);
                        this.removeItem(5);
                        this.removeItem(6);
                        if (inventory[19] != 0) {
                            this.showMessage(texts[105], 10);
                        } else {
                            this.setWeaponBit(4);
                            this.showMessage(texts[90], 10);
                        }
                    }
                    if (promptKind == 2) { choice = 0; this.setState(20); this.setMode(2); }
                    if (promptKind == 3) { choice = 0; this.setState(21); this.setMode(2); }
                } else {
                    // Walking is the default outcome of "no". The shop kinds then replace it with
                    // their selling lists.
                    this.setState(10);
                    if (promptKind == 2) { inventoryIndex = 0; this.setState(22); this.setMode(2); }
                    if (promptKind == 3) { choice = 0; this.setState(23); this.setMode(2); }
                }
                return;
            case 62:
                // Return-to-title confirmation. Yes stops sound, resets all progress and shows the
                // loading screen, which reloads resources and returns to the title.
                if (keyState == KEY_LEFT) exitFlag = 1;
                if (keyState == KEY_RIGHT) exitFlag = 0;
                if (keyState == KEY_SELECTED) {
                    if (exitFlag == 1) {
                        this.stopSound();
                        this.resetState();
                        this.setState(100);
                    } else {
                        this.setState(50);
                    }
                }
                return;
            case 100:
                // Loading runs on frame 2, after paint has drawn the loading screen at least once.
                // setProgress repaints between the blocking loads.
                if (animFrame == 2) {
                    this.loadResources();
                    this.resetSound();
                    this.loadSave();
                    this.setState((-1));
                    battlePhase = 0;
                    menuIndex = 1;
                    // saveBlob[22] comes from the save data. When set, the title menu starts on the
                    // second entry.
                    if (saveBlob[22] != 0) {
                        // Byte 22 is where packState stores strength, which starts at 20, so it is
                        // non-zero once a game has been saved and 0 in a header-only blob from
                        // loadSave.
                        battlePhase = 1;
                        menuIndex = 0;
                    }
                    choice = battlePhase;
                }
                return;
        }
    }


    /**
     * 核心绘制方法。
     * hideCount&lt;1 时为启动画面：每次渲染解码 stringTable 中的一条（共 20 条），并居中绘制 splashImage。
     * 否则判断是否暂停，暂停则绘制暂停画面，不然按 gameState 绘制各场景。
     */
    public final void paint(Graphics graphics) {

        if (hideCount < 1) {
            if (decodeIndex < 20) {
                // One entry is converted per splash frame. Each shown splash frame repaints, so
                // the 32-frame splash converts all twenty entries before markStarted.
                stringTable[decodeIndex] = unscrambleString(stringTable[decodeIndex]);
                decodeIndex++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, ((Canvas) this).getWidth(), ((Canvas) this).getHeight());
            graphics.setColor(0xFFFFFF);
            if (splashImage != null) {
                graphics.drawImage(splashImage, ((Canvas) this).getWidth() / 2, ((Canvas) this).getHeight() / 2, 3);
            }
            return;
        }

        graphics.setFont(font);
        boolean redraw = false;

        if (hidden) {

            // The pause screen needs iconImages. If drawing them throws, the catch draws a plain
            // text version instead.
            try {

                this.drawTiledBackground(graphics);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(this.iconImages[15], 10, this.screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
                this.drawFrame(graphics);
                graphics.drawImage(this.iconImages[25], 120, this.offsetY + 120, Graphics.HCENTER | Graphics.VCENTER);

            } catch (Exception ex) {

                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

                graphics.setColor(0xFF, 0xFF, 0xFF);
                graphics.fillRoundRect(5, this.screenHeight - this.font.getHeight() - 1, 40, this.font.getHeight(), 2, 2);
                graphics.setColor(0, 0, 0);
                graphics.drawString("继续", 25, this.screenHeight - this.font.getHeight(), Graphics.TOP | Graphics.HCENTER);

                graphics.setColor(0xFF, 0, 0);
                graphics.drawString("游戏暂停", this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            }

            return;
        }

        // The full view is drawn only on a state's first frames or when needsRedraw is set. Later
        // walking frames refresh a third of the rows each through drawPattern.
        if (needsRedraw || animFrame <= 1) {
            redraw = true;
            switch (gameState) {
                case 10:
                    // Tile coordinates are multiplied by 7 to get the view origin. For example,
                    // blockX 3 and blockY 2 give origin (21, 14).
                    drawTiles(graphics, blockX * 7, blockY * 7);
                    break;
                default:
                    break;
            }
            needsRedraw = false;
        }

        // Cleared every frame, then rebuilt from the scene and the dialog mode before the message
        // box is drawn.
        overlayFlags = 0;

        switch (gameState) {
            case -4:
                IntroScreen.paintEnding(graphics, screenWidth, screenHeight);
                break;
            case -2:
                IntroScreen.paint(graphics, screenWidth, screenHeight);
                break;
            case -1: {

                graphics.drawImage(this.iconImages[57], 0, 0, 0);
                graphics.drawImage(this.iconImages[58], 120, this.offsetY + 180, Graphics.TOP | Graphics.HCENTER);
                if (this.soundOn == 0) {
                    // The sound icon is a strip of two frames. The clip keeps a half-width window,
                    // and shifting the image left by half its width shows the "off" frame.
                    graphics.setClip(0, this.screenHeight - this.iconImages[56].getHeight(), this.iconImages[56].getWidth() / 2, this.iconImages[56].getHeight());
                    graphics.drawImage(this.iconImages[56], 0 - this.iconImages[56].getWidth() / 2, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (this.soundOn == 1) {
                    graphics.setClip(0, this.screenHeight - this.iconImages[56].getHeight(), this.iconImages[56].getWidth() / 2, this.iconImages[56].getHeight());
                    graphics.drawImage(this.iconImages[56], 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                break;
            }
            case 1: {
                clearScreen(graphics);
                final int shade;
                // The index is (animFrame % 8) * 4, so it steps through circleTable entries 0, 4,
                // ..., 28. circleTable must hold at least 29 entries. Each value is treated as a
                // percentage mapped onto 160..255: for example, 50 gives 50*95/100+160 = 207.
                shade = (circleTable[(animFrame % 8) << 1 << 1] * (255 - 160))
                        / 100 + 160;
                if (menuPage == 0) {

                    graphics.drawImage(this.iconImages[57], 0, 0, 0);
                    graphics.setColor(206, 166, 103);

                    int boxWidth = this.iconImages[17].getWidth() + this.iconImages[21].getWidth() + this.iconImages[18].getWidth();
                    int boxHeight = this.iconImages[17].getHeight() + this.iconImages[19].getHeight();

                    // 边框
                    graphics.fillRect(120 - boxWidth / 2, this.offsetY + 180 - boxHeight / 2, boxWidth, boxHeight);
                    graphics.drawImage(this.iconImages[17], 120 - boxWidth / 2, this.offsetY + 180 - boxHeight / 2, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(this.iconImages[18], 120 + boxWidth / 2, this.offsetY + 180 - boxHeight / 2, Graphics.TOP | Graphics.RIGHT);
                    graphics.drawImage(this.iconImages[19], 120 - boxWidth / 2, this.offsetY + 180 + boxHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawImage(this.iconImages[20], 120 + boxWidth / 2, this.offsetY + 180 + boxHeight / 2, Graphics.BOTTOM | Graphics.RIGHT);

                    graphics.drawImage(this.iconImages[21], 120 - boxWidth / 2 + this.iconImages[17].getWidth(), this.offsetY + 180 - boxHeight / 2, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(this.iconImages[24], 120 - boxWidth / 2 + this.iconImages[19].getWidth(), this.offsetY + 180 + boxHeight / 2, Graphics.BOTTOM | Graphics.LEFT);

                    //标题
                    graphics.setClip(120 - this.iconImages[54].getWidth() / 2, this.offsetY + 180 - this.iconImages[54].getHeight() / 14, this.iconImages[54].getWidth(), this.iconImages[54].getHeight() / 7);
                    // iconImages[54] stacks the seven menu labels. A clip one seventh of its
                    // height shows row menuIndex, because the image is moved up by menuIndex
                    // sevenths.
                    graphics.drawImage(this.iconImages[54], 120 - this.iconImages[54].getWidth() / 2, this.offsetY + 180 - this.iconImages[54].getHeight() / 14 - this.iconImages[54].getHeight() / 7 * this.menuIndex, Graphics.TOP | Graphics.LEFT);
                    int swordBaseY = this.offsetY + 180 - this.iconImages[55].getHeight() / 2;

                    //剑
                    graphics.setClip(120 - this.iconImages[54].getWidth() / 2 - 20 - this.frameIndex / 2, swordBaseY, this.iconImages[55].getWidth() / 2, this.iconImages[55].getHeight());
                    // The two sword halves move apart by frameIndex / 2, which follows 0, 0, 1, 1
                    // as handleMenuKey steps frameIndex.
                    graphics.drawImage(this.iconImages[55], 120 - this.iconImages[54].getWidth() / 2 - 20 - this.frameIndex / 2, swordBaseY, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(120 + this.iconImages[54].getWidth() / 2 + 20 - this.iconImages[55].getWidth() / 2 + 1 + this.frameIndex / 2, swordBaseY, this.iconImages[55].getWidth() / 2, this.iconImages[55].getHeight());
                    graphics.drawImage(this.iconImages[55], 120 + this.iconImages[54].getWidth() / 2 + 20 + this.frameIndex / 2, swordBaseY, Graphics.TOP | Graphics.RIGHT);

                    //音乐
                    if (this.soundOn == 0) {
                        graphics.setClip(0, this.screenHeight - this.iconImages[56].getHeight(), this.iconImages[56].getWidth() / 2, this.iconImages[56].getHeight());
                        graphics.drawImage(this.iconImages[56], 0 - this.iconImages[56].getWidth() / 2, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    if (this.soundOn == 1) {
                        graphics.setClip(0, this.screenHeight - this.iconImages[56].getHeight(), this.iconImages[56].getWidth() / 2, this.iconImages[56].getHeight());
                        graphics.drawImage(this.iconImages[56], 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

                }
                else if (menuPage == menuPageAbout) {

                    drawBackground(graphics);
                    int eg = 3;
                    // The title strip iconImages[10] has three frames: about shows the third
                    // (shifted two frame widths), help the second, and settings the first.
                    int imgFrameWidth = this.iconImages[10].getWidth() / eg;
                    graphics.setClip(this.screenWidth / 2 - (imgFrameWidth >> 1), this.offsetY + 20, imgFrameWidth, this.iconImages[10].getHeight());
                    graphics.drawImage(this.iconImages[10], this.screenWidth / 2 - (imgFrameWidth >> 1) - (imgFrameWidth << 1), this.offsetY + 20, 0);
                    graphics.setFont(this.font);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(0, 0, 0);
                    // visibleLines is clamped to the list length so a short list never reads past
                    // its end.
                    this.visibleLines = Math.min(this.visibleLines, this.aboutLines.length);
                    for (int i = 0; i < this.visibleLines; i++) {
                        graphics.drawString(this.aboutLines[this.scrollTop + i], this.screenWidth / 2, this.offsetY + 50 + i * this.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    }
                    // Arrows from iconImages[11] appear below the text while more lines follow,
                    // and above it once scrolled.
                    if (this.scrollTop + this.visibleLines < this.aboutLines.length) {
                        graphics.setClip(this.screenWidth / 2 - 4, this.offsetY + 50 + this.visibleLines * this.font.getHeight(), 8, 4);
                        graphics.drawImage(this.iconImages[11], this.screenWidth / 2, this.offsetY + 50 + this.visibleLines * this.font.getHeight() - 4, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (this.scrollTop > 0) {
                        graphics.setClip(this.screenWidth / 2 - 4, this.offsetY + 45, 8, 4);
                        graphics.drawImage(this.iconImages[11], this.screenWidth / 2, this.offsetY + 45, Graphics.TOP | Graphics.HCENTER);
                    }
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

                }
                else if (menuPage == menuPageHelp) {

                    drawBackground(graphics);
                    int eg1 = 3;
                    int imgFrameWidth1 = this.iconImages[10].getWidth() / eg1;
                    graphics.setClip(this.screenWidth / 2 - (imgFrameWidth1 >> 1), this.offsetY + 20, imgFrameWidth1, this.iconImages[10].getHeight());
                    graphics.drawImage(this.iconImages[10], this.screenWidth / 2 - (imgFrameWidth1 >> 1) - imgFrameWidth1, this.offsetY + 20, 0);
                    graphics.setFont(this.font);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(0, 0, 0);
                    this.visibleLines = Math.min(this.visibleLines, this.helpLines.length);
                    for (int i = 0; i < this.visibleLines; i++) {
                        graphics.drawString(this.helpLines[this.scrollTop + i], this.textMargin, this.offsetY + 50 + i * this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                    if (this.scrollTop + this.visibleLines < this.helpLines.length) {
                        graphics.setClip(this.screenWidth / 2 - 4, this.offsetY + 50 + this.visibleLines * this.font.getHeight(), 8, 4);
                        graphics.drawImage(this.iconImages[11], this.screenWidth / 2, this.offsetY + 50 + this.visibleLines * this.font.getHeight() - 4, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (this.scrollTop > 0) {
                        graphics.setClip(this.screenWidth / 2 - 4, this.offsetY + 45, 8, 4);
                        graphics.drawImage(this.iconImages[11], this.screenWidth / 2, this.offsetY + 45, Graphics.TOP | Graphics.HCENTER);
                    }
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

                }
                else if (menuPage == menuPageSettings) {

                    drawBackground(graphics);
                    int eg2 = 3;
                    int imgFrameWidth2 = this.iconImages[10].getWidth() / eg2;
                    graphics.setClip(this.screenWidth / 2 - (imgFrameWidth2 >> 1), this.offsetY + 20, imgFrameWidth2, this.iconImages[10].getHeight());
                    graphics.drawImage(this.iconImages[10], this.screenWidth / 2 - (imgFrameWidth2 >> 1), this.offsetY + 20, 0);

                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

                    // The selected option uses the highlight image iconImages[8] and black text,
                    // and the other uses iconImages[9] with a grey text colour.
                    if (this.choice == 0) {

                        graphics.drawImage(this.iconImages[8], this.screenWidth / 2, 130, Graphics.HCENTER | Graphics.VCENTER);
                        //选项2
                        graphics.drawImage(this.iconImages[9], this.screenWidth / 2, 200, Graphics.HCENTER | Graphics.VCENTER);

                        //选项1背景
                        graphics.setClip(this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2, 129 - this.iconImages[33].getHeight() / 4, this.iconImages[33].getWidth() / 2, this.iconImages[33].getHeight() / 2);
                        graphics.drawImage(this.iconImages[33], this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2, 129 - this.iconImages[33].getHeight() / 4, Graphics.TOP | Graphics.LEFT);

                        //选项2背景
                        graphics.setClip(this.screenWidth / 2 - this.iconImages[9].getWidth() / 2 + 2, 200 - this.iconImages[33].getHeight() / 4, this.iconImages[33].getWidth() / 2, this.iconImages[33].getHeight() / 2);
                        graphics.drawImage(this.iconImages[33], this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2 - this.iconImages[33].getWidth() / 2, 200 - this.iconImages[33].getHeight() / 4 - this.iconImages[33].getHeight() / 2, Graphics.TOP | Graphics.LEFT);

                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        graphics.setColor(0, 0, 0);
                        graphics.drawString("声音", this.screenWidth / 2 - 50 + 20, 139, Graphics.BOTTOM | Graphics.HCENTER);

                        if (this.soundOn == 0) {
                            graphics.drawString("关", this.screenWidth / 2 + 50 + 20, 139, Graphics.BOTTOM | Graphics.HCENTER);
                        }

                        if (this.soundOn == 1) {
                            graphics.drawString("开", this.screenWidth / 2 + 50 + 20, 139, Graphics.BOTTOM | Graphics.HCENTER);
                        }

                        graphics.setColor(74, 70, 59);
                        graphics.drawString("战斗信息", this.screenWidth / 2 - 50 + 20, 210, Graphics.BOTTOM | Graphics.HCENTER);

                        // textSpeed holds the battle-info speed shown here: 0 = fast, 1 = normal, 2
                        // = slow. Any other value shows no label.
                        if (this.textSpeed == 0) {
                            graphics.drawString("快", this.screenWidth / 2 + 50 + 20, 210, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        if (this.textSpeed == 1) {
                            graphics.drawString("正常", this.screenWidth / 2 + 50 + 20, 210, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        if (this.textSpeed == 2) {
                            graphics.drawString("慢", this.screenWidth / 2 + 50 + 20, 210, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                    if (this.choice == 1) {

                        graphics.drawImage(this.iconImages[8], this.screenWidth / 2, 200, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.drawImage(this.iconImages[9], this.screenWidth / 2, 130, Graphics.HCENTER | Graphics.VCENTER);

                        graphics.setClip(this.screenWidth / 2 - this.iconImages[9].getWidth() / 2 + 2, 130 - this.iconImages[33].getHeight() / 4, this.iconImages[33].getWidth() / 2, this.iconImages[33].getHeight() / 2);
                        graphics.drawImage(this.iconImages[33], this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2, 130 - this.iconImages[33].getHeight() / 4 - this.iconImages[33].getHeight() / 2, Graphics.TOP | Graphics.LEFT);

                        graphics.setClip(this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2, 199 - this.iconImages[33].getHeight() / 4, this.iconImages[33].getWidth() / 2, this.iconImages[33].getHeight() / 2);
                        graphics.drawImage(this.iconImages[33], this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2 - this.iconImages[33].getWidth() / 2, 199 - this.iconImages[33].getHeight() / 4, Graphics.TOP | Graphics.LEFT);

                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

                        graphics.setColor(74, 70, 59);
                        graphics.drawString("声音", this.screenWidth / 2 - 50 + 20, 140, Graphics.BOTTOM | Graphics.HCENTER);

                        if (this.soundOn == 0) {
                            graphics.drawString("关", this.screenWidth / 2 + 50 + 20, 140, Graphics.BOTTOM | Graphics.HCENTER);
                        }

                        if (this.soundOn == 1) {
                            graphics.drawString("开", this.screenWidth / 2 + 50 + 20, 140, Graphics.BOTTOM | Graphics.HCENTER);
                        }

                        graphics.setColor(0, 0, 0);
                        graphics.drawString("战斗信息", this.screenWidth / 2 - 50 + 20, 209, Graphics.BOTTOM | Graphics.HCENTER);

                        if (this.textSpeed == 0) {
                            graphics.drawString("快", this.screenWidth / 2 + 50 + 20, 209, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        if (this.textSpeed == 1) {
                            graphics.drawString("正常", this.screenWidth / 2 + 50 + 20, 209, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        if (this.textSpeed == 2) {
                            graphics.drawString("慢", this.screenWidth / 2 + 50 + 20, 209, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }

                }
                else if (menuPage == menuPageExit) {


                    graphics.drawImage(this.iconImages[57], 0, 0, 0);
                    this.paintBottomBox(graphics);

                    applyColor(graphics, 0, 0, 0);
                    graphics.drawString("你是否确定离开游戏？", 120, 200, Graphics.TOP | Graphics.HCENTER);

                    // The highlighted answer pulses with shade, and the other is drawn black.
                    if (this.exitFlag == 1) {
                        applyColor(graphics, shade, shade, shade);
                    }

                    else {
                        applyColor(graphics, 0, 0, 0);
                    }

                    graphics.drawString("是", 90, 250, Graphics.TOP | Graphics.HCENTER);

                    if (this.exitFlag == 0) {
                        applyColor(graphics, shade, shade, shade);
                    }

                    else {
                        applyColor(graphics, 0, 0, 0);
                    }

                    graphics.drawString("否", 150, 250, Graphics.TOP | Graphics.HCENTER);

                }

                else if (menuPage == menuPageNewGame) {


                    graphics.drawImage(this.iconImages[57], 0, 0, 0);
                    this.paintBottomBox(graphics);

                    applyColor(graphics, 0, 0, 0);

                    graphics.drawString("已经有一个游戏进度了", 120, 200, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("确定要开始新游戏吗？", 120, 225, Graphics.TOP | Graphics.HCENTER);

                    if (this.confirmYes) {
                        applyColor(graphics, shade, shade, shade);
                    }

                    else {
                        applyColor(graphics, 0, 0, 0);
                    }

                    graphics.drawString("是", 90, 250, Graphics.TOP | Graphics.HCENTER);

                    if (!this.confirmYes) {
                        applyColor(graphics, shade, shade, shade);
                    }

                    else {
                        applyColor(graphics, 0, 0, 0);
                    }

                    graphics.drawString("否", 150, 250, Graphics.TOP | Graphics.HCENTER);

                }

                else if (menuPage == menuPageMoreGames) {


                    graphics.drawImage(this.iconImages[57], 0, 0, 0);
                    this.paintBottomBox(graphics);

                    applyColor(graphics, 0, 0, 0);

                    graphics.drawString("你是否退出游戏", 120, 200, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("并连接网络？", 120, 225, Graphics.TOP | Graphics.HCENTER);

                    if (this.moreGamesYes) {
                        applyColor(graphics, shade, shade, shade);
                    }

                    else {
                        applyColor(graphics, 0, 0, 0);
                    }

                    graphics.drawString("是", 90, 250, Graphics.TOP | Graphics.HCENTER);

                    if (!this.moreGamesYes) {
                        applyColor(graphics, shade, shade, shade);
                    }

                    else {
                        applyColor(graphics, 0, 0, 0);
                    }

                    graphics.drawString("否", 150, 250, Graphics.TOP | Graphics.HCENTER);

                }
                break;
            }
            case 2:
                clearScreen(graphics);
                if (animFrame < 150 * 5) {
                    int mod = animFrame % 150;
                    int shade3;
                    // Each 150-frame page fades in over frames 0 to 29, stays full until 99, and
                    // fades out from 100, reaching 0 at 130. For example, mod 115 gives (130 -
                    // 115) * 9 = 135.
                    if (mod < 30) {
                        shade3 = mod * 9;
                    } else if (mod < 100) {
                        shade3 = 255;
                    } else {
                        shade3 = (130 - mod) * 9;
                    }
                    if (shade3 < 0) {
                        shade3 = 0;
                    }
                    if (shade3 > 255) {
                        shade3 = 255;
                    }
                    applyColor(graphics, shade3, shade3, shade3);
                    // Pages 0–3 each show 8 texts starting at page × 8 (indices 0..31). The
                    // fifth page shows endingLines instead.
                    if (animFrame < 150 * 4) {
                        for (int i = 0; i < 8; i++) {
                            drawTextCentered(graphics, texts[i + ((animFrame / 150) << 3)], i * 15);
                        }
                    } else {
                        for (int i = 0; i < endingLines.length; i++) {
                            drawTextCentered(graphics, endingLines[i], i * 15);
                        }
                    }
                }
                break;
            case 3:
                if (animFrame == 0) {
                    drawTiles(graphics, blockX * 7, blockY * 7);
                }
                drawPattern(graphics, blockX * 7, blockY * 7, animFrame % 3);
                break;
            case 4:
                clearScreen(graphics);
                if (animFrame < 100) {
                    int mod = animFrame % 100;
                    int shade4;
                    // This is a 100-frame fade: up over 0–24 (×10), full over 25–74, down over
                    // 75–99. Since animFrame < 100, only one 3-line block is shown, starting at
                    // texts[39].
                    if (mod < 25) {
                        shade4 = mod * 10;
                    } else if (mod < 75) {
                        shade4 = 255;
                    } else {
                        shade4 = (100 - mod) * 10;
                    }
                    if (shade4 < 0) {
                        shade4 = 0;
                    }
                    if (shade4 > 255) {
                        shade4 = 255;
                    }
                    applyColor(graphics, shade4, shade4, shade4);
                    for (int j = 0; j < 3; j++) {
                        drawTextCentered(graphics, texts[j + 39 + (animFrame / 100) * 3], j * 15 + 40);
                    }
                }
                break;
            case 5:
                clearScreen(graphics);
                break;
            case 10:
                if (animFrame == 0) {
                    drawTiles(graphics, blockX * 7, blockY * 7);
                }
                drawPattern(graphics, blockX * 7, blockY * 7, animFrame % 3);

                // idleFrames counts frames with no key pressed and resets on any key. If a key
                // arrives after an idle spell, the tiles are redrawn to erase the minimap.
                if (lastKey == 0) {
                    idleFrames++;
                } else {
                    if ((idleFrames > 0) && (region > 2)) {
                        drawTiles(graphics, blockX * 7, blockY * 7);
                    }
                    idleFrames = 0;
                }
                if ((dialogMode != 60) && (dialogMode != 61)) {
                    // The minimap appears only after more than 10 idle frames, when region > 2
                    // and no message box is up. It moves to the top (y = 5) when inBlockY > 3 so it
                    // does not cover that area.
                    if ((idleFrames > 10) && (region > 2)) {
                        int offY = 80;
                        if (inBlockY > 3) {
                            offY = 5;
                        }
                        applyColor(graphics, 0, 0, 0);
                        // The minimap gives one board unit per map cell (35x35 units, 70 pixels
                        // after doubling) at x 80. Lit cells are tiles 14 and above, and the
                        // player's cell alternates between two blues with idleFrames % 2.
                        fillArea(graphics, 80, offY, 5 * 7, 5 * 7);
                        applyColor(graphics, 0xFF, 0xE0, 0x80);
                        for (int y = 0; y < 5 * 7; y++) {
                            for (int x = 0; x < 5 * 7; x++) {
                                if (getTileForDraw(x, y) < 14) {
                                    continue;
                                }
                                fillArea(graphics, x + 80, offY + y, 1, 1);
                            }
                        }
                        applyColor(graphics, 0, 192 * (idleFrames % 2), 0xFF);
                        fillArea(graphics, 80 + blockX * 7 + inBlockX, offY + blockY * 7 + inBlockY, 1, 1);
                    }
                }
                break;
            case 11:
                // The view scrolls 2 pixels per frame in the direction given by dirDx[facing] and
                // dirDy[facing], which act as the x and y step of the current move.
                drawTiles(graphics, (blockX * 7) + ((animFrame << 1) * dirDx[facing]), (blockY * 7) + ((animFrame << 1) * dirDy[facing]));
                break;
            case 12:
            case 24:
                clearScreen(graphics);
                // drawRing with value r draws cells r - 1 to 7 - r on each axis, so the view
                // shrinks to nothing by frame 5 and grows back by frame 10.
                if (animFrame < 6) {
                    drawRing(graphics, blockX * 7, blockY * 7, animFrame);
                } else {
                    drawRing(graphics, blockX * 7, blockY * 7, 10 - animFrame);
                }
                break;
            case 13:
                clearScreen(graphics);
                // Diagonal stripes wipe the view out over frames 0 to 5 and back in over 6 to 10.
                if (animFrame < 6) {
                    drawStripes(graphics, blockX * 7, blockY * 7, animFrame, 0);
                    break;
                } else {
                    drawStripes(graphics, blockX * 7, blockY * 7, 10 - animFrame, 1);
                    break;
                }
            case 14:
                clearScreen(graphics);
                drawGrid(graphics, blockX * 7, blockY * 7, subCounter / 5);
                break;

            case 20: { // 店铺

                drawTiledBackground(graphics);
                this.drawPanel(graphics);
                if (this.choice == 0) {
                    this.scrollOffset = 0;
                }
                graphics.setClip(10, this.offsetY + 10, this.iconImages[53].getWidth() / 2, this.iconImages[53].getHeight());
                graphics.drawImage(this.iconImages[53], 10, this.offsetY + 10, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(74, 70, 59);
                int shopRowHeight = this.iconImages[8].getHeight();
                int shopTitleY = this.offsetY + 45;
                // padLeft keeps the last four characters of four spaces plus the number. For
                // example, 30 gives "  30".
                graphics.drawString("G  " + padLeft(this.gold, 4), 40, shopTitleY, Graphics.TOP | Graphics.LEFT);
                for (int i = 0; i < 5; i++) {
                    if (i == this.choice) {
                        int selectY = this.offsetY + 60 + (i - this.scrollOffset) * shopRowHeight + (i - this.scrollOffset);
                        graphics.drawImage(this.iconImages[8], this.screenWidth / 2 - 5, selectY, Graphics.TOP | Graphics.HCENTER);

                        graphics.setClip(this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 - 3, selectY + 2, this.iconImages[35].getWidth() / 14, this.iconImages[35].getHeight() / 2);

                        // iconImages[35] is a strip of 14 item icons. The item id minus 1 selects
                        // the frame, so ids must be between 1 and 14. Shop rows read
                        // shopItems[i + region*5], so each stock list holds 5 entries.
                        graphics.drawImage(this.iconImages[35], this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 - 3 - (this.iconImages[35].getWidth() / 14) * (shopItems[i + this.region * 5] - 1), selectY + 2, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        this.drawText(graphics, itemNames[shopItems[i + this.region * 5]], 50, selectY + 5, Graphics.TOP | Graphics.LEFT);
                        this.drawText(graphics, padLeft(itemPrices[shopItems[i + this.region * 5]], 4) + "G", this.screenWidth / 2 - 10 + this.iconImages[9].getWidth() / 2, selectY + 5, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        int rowY = this.offsetY + 60 + (i - this.scrollOffset) * this.iconImages[9].getHeight() + (i - this.scrollOffset);
                        graphics.drawImage(this.iconImages[9], this.screenWidth / 2 - 5, rowY, Graphics.TOP | Graphics.HCENTER);
                        graphics.setClip(this.screenWidth / 2 - this.iconImages[9].getWidth() / 2 - 3, rowY + 3, this.iconImages[35].getWidth() / 14, this.iconImages[35].getHeight() / 2);
                        graphics.drawImage(this.iconImages[35], this.screenWidth / 2 - this.iconImages[9].getWidth() / 2 - 3 - (this.iconImages[35].getWidth() / 14) * (shopItems[i + this.region * 5] - 1), rowY + 3 - this.iconImages[35].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        drawShadowText(graphics, itemNames[shopItems[i + this.region * 5]], 50, rowY + 6, Graphics.TOP | Graphics.LEFT);
                        drawShadowText(graphics, padLeft(itemPrices[shopItems[i + this.region * 5]], 4) + "G", this.screenWidth / 2 - 10 + this.iconImages[9].getWidth() / 2, rowY + 6, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                // The scroll bar is drawn full length because the item shop always lists exactly
                // five rows.
                graphics.drawImage(this.iconImages[47], this.screenWidth / 2 - 4 + this.iconImages[9].getWidth() / 2, this.offsetY + 58, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.iconImages[44], this.screenWidth / 2 - 3 + this.iconImages[9].getWidth() / 2, this.offsetY + 65, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.iconImages[45], this.screenWidth / 2 - 3 + this.iconImages[9].getWidth() / 2, this.offsetY + 65 + this.iconImages[44].getHeight(), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.iconImages[46], this.screenWidth / 2 - 3 + this.iconImages[9].getWidth() / 2, this.offsetY + 65 + this.iconImages[44].getHeight() + this.iconImages[45].getHeight(), Graphics.TOP | Graphics.LEFT);
                drawConfirm(graphics);
                break;
            }

            case 21:
                paintGearShop(graphics);
                drawConfirm(graphics);
                break;
            case 22:
                paintInventory(graphics);
                drawConfirm(graphics);
                break;
            case 23:
                paintGearList(graphics);
                drawConfirm(graphics);
                break;
            case 30:
                clearScreen(graphics);
                // The map flashes before a battle by being drawn only on even frames over a
                // cleared screen.
                if (animFrame % 2 == 0) {
                    drawTiles(graphics, blockX * 7, blockY * 7);
                }
                break;
            case 31:
                clearScreen(graphics);
                drawStatusBar(graphics);
                switch (battlePhase) {
                    case 0:
                        paintBattleCommands(graphics);
                        break;
                    case 1:
                    case 2:
                        paintTargetList(graphics);
                        drawTargetFrames(graphics);
                        break;
                    default:
                        break;
                }
                break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 37:
            case 38:
                // Battle message states redraw the background only when a full redraw is due,
                // except state 33, which redraws every frame for its effects.
                if (!redraw) {
                    if (gameState != 33) {
                        break;
                    }
                }
                clearScreen(graphics);
                drawStatusBar(graphics);
                break;
            case 39:
                clearScreen(graphics);
                drawRing(graphics, blockX * 7, blockY * 7, 5 - subCounter);
                break;
            case 50:
                drawMenu(graphics, false);
                break;
            case 51:
                drawStats(graphics);
                break;
            case 52:
                paintItemMenu(graphics);
                break;
            case 53:
                paintEquipMenu(graphics);
                break;
            case 54:
                drawSettings(graphics);
                break;
            case 55: {
                drawMenu(graphics, true);
                this.drawFrame(graphics);

                graphics.setColor(0, 0, 0);

                // choice is 2 while the save is being written, which hides the question.
                if (this.choice < 2) {

                    graphics.drawString("保存游戏，确定吗？", this.screenWidth / 2, this.offsetY + 120 - 10, Graphics.BOTTOM | Graphics.HCENTER);
                    if (this.choice == 0) {
                        drawOutlinedText(graphics, "是", this.screenWidth / 2 - 20, this.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("/", this.screenWidth / 2, this.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("否", this.screenWidth / 2 + 20, this.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (this.choice == 1) {
                        graphics.drawString("是", this.screenWidth / 2 - 20, this.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("/", this.screenWidth / 2, this.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                        drawOutlinedText(graphics, "否", this.screenWidth / 2 + 20, this.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                    }

                }

                break;
            }
            case 62: {
                drawMenu(graphics, true);
                this.drawFrame(graphics);

                graphics.setColor(0, 0, 0);

                if (this.choice < 2) {

                    graphics.drawString("是否返回主菜单？", this.screenWidth / 2, this.offsetY + 120 - 10, Graphics.BOTTOM | Graphics.HCENTER);
                    if (this.exitFlag == 1) {
                        drawOutlinedText(graphics, "是", this.screenWidth / 2 - 20, this.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("/", this.screenWidth / 2, this.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("否", this.screenWidth / 2 + 20, this.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (this.exitFlag == 0) {
                        graphics.drawString("是", this.screenWidth / 2 - 20, this.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("/", this.screenWidth / 2, this.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                        drawOutlinedText(graphics, "否", this.screenWidth / 2 + 20, this.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                    }

                }

                break;
            }
            case 100:
                clearScreen(graphics);
                applyColor(graphics, 255, 255, 255);
                drawTextCentered(graphics, "读取中...", 60);
                // The bar is 200 units wide inside a 202-unit white frame. loadProgress runs from
                // 0 to 200 through loadResources.
                graphics.fillRect(19, 199, 202, 12);
                applyColor(graphics, 255, 0, 0);
                graphics.fillRect(20, 200, loadProgress, 10);
                break;
            default:
                break;
        }

        switch (gameState) {
            case 3:
            case 10:
            case 11:
                drawHero(graphics);
                break;
            case 14: {
                drawHero(graphics);
                int mod = subCounter / 5;
                // The four blocks sit at the corners of a square centred on cell 3, spread out by
                // subCounter / 5 cells of 16 pixels. The 90 + (animFrame % 2) term alternates between
                // two block frames.
                drawBlock(graphics, 90 + (animFrame % 2), cellOriginX + 4 + ((3 - mod) << 4), cellOriginY + 4 + ((3 - mod) << 4));
                drawBlock(graphics, 90 + (animFrame % 2), cellOriginX + 4 + ((3 + mod) << 4), cellOriginY + 4 + ((3 - mod) << 4));
                drawBlock(graphics, 90 + (animFrame % 2), cellOriginX + 4 + ((3 - mod) << 4), cellOriginY + 4 + ((3 + mod) << 4));
                drawBlock(graphics, 90 + (animFrame % 2), cellOriginX + 4 + ((3 + mod) << 4), cellOriginY + 4 + ((3 + mod) << 4));
                break;
            }
            case 31:
            case 32:
            case 34:
            case 35:
            case 37:
            case 38:
                // Acting slot 3 is never an enemy slot, so no enemy is lowered. State 33 passes
                // the current actor instead, which draws that enemy 4 units lower.
                drawEnemies(graphics, 3);
                overlayFlags |= 4;
                break;
            case 33: {
                int queueEntry = actionQueue[actionIndex];
                drawEnemies(graphics, queueEntry);
                if (queueEntry == 3) {
                    if (choice == 0) {
                        if (equippedWeapon != 6) {
                            drawAttackEffect(graphics, 0, target, subCounter);
                        } else {
                            drawAttackEffect(graphics, 1, target, subCounter);
                        }
                    }
                    if (choice == 1) {
                        // Items are looked up from inventory[inventoryIndex]. Effect kinds start at 2
                        // for item id 8, so ids below 8 would give kinds below 2.
                        drawAttackEffect(graphics, (inventory[inventoryIndex] - 8) + 2, target, subCounter);
                    }
                    if (message != null) {
                        overlayFlags |= 1;
                    }
                }
                overlayFlags |= 4;
                break;
            }
            default:
                break;
        }

        // Dialog 60 always shows three text lines. Dialog 61 shows the choices once only the end
        // marker follows the page.
        if (dialogMode == 60) {
            overlayFlags |= 1;
        }
        if (dialogMode == 61) {
            if (message.substring(lineBreaks[3], lineBreaks[3] + 1).equals(" ")) {
                overlayFlags |= 2;
            } else {
                overlayFlags |= 1;
            }
        }

        // The box draws two or three lines from lineBreaks at board rows 82, 92 and 102. A prompt
        // puts its choices where the third line would be.
        if (((overlayFlags & 1) != 0) || ((overlayFlags & 2) != 0)) {
            paintBottomBox(graphics);
            drawTextLeft(graphics, message.substring(lineBreaks[0], lineBreaks[1]), 10, 82);
            drawTextLeft(graphics, message.substring(lineBreaks[1], lineBreaks[2]), 10, 92);
            if ((overlayFlags & 1) != 0) {
                drawTextLeft(graphics, message.substring(lineBreaks[2], lineBreaks[3]), 10, 102);
            }
            if ((overlayFlags & 2) != 0) {
                // (animFrame % 8) * 4 picks x values 100, 70, 0, -70, -100, -70, 0, 70, giving
                // grey levels 255, 226, 160, 94, 65, 94, 160, 226 in turn.
                int mod2 = (circleTable[(animFrame % 8) << 1 << 1] * (255 - 160)) / 100 + 160;
                if (choice == 0) {
                    applyColor(graphics, mod2, mod2, mod2);
                } else {
                    applyColor(graphics, 0, 0, 0);
                }
                // promptKind below 2 labels the choices "是" and "否". Values 2–3 label them "买" and
                // "卖". At 4 or above, no labels are drawn. The padding spaces position each word
                // left or right of centre.
                if (promptKind < 2) drawTextCentered(graphics, " 是       ", 102);
                else if (promptKind < 4) drawTextCentered(graphics, "买           ", 102);
                if (choice == 1) {
                    applyColor(graphics, mod2, mod2, mod2);
                } else {
                    applyColor(graphics, 0, 0, 0);
                }
                if (promptKind < 2) drawTextCentered(graphics, "            否  ", 102);
                else if (promptKind < 4) drawTextCentered(graphics, "             卖", 102);
            }
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

        //界面信息
        if (this.bottomBarState == 1) {
            graphics.drawImage(this.iconImages[14], this.screenWidth - 10, this.screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(this.iconImages[13], 10, this.screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        // State 2 shows a single icon at the bottom right, used by pages that can only go back.
        if (this.bottomBarState == 2) {
            graphics.drawImage(this.iconImages[12], this.screenWidth - 10, this.screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

	private void clearScreen(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	private void drawSprite(Graphics graphics, int sprite, int x, int y) {
		// Board coordinates are in half-pixels: x and y are doubled and offset by offsetX/offsetY;
		// anchor 20 is TOP|LEFT.
		graphics.drawImage(images[sprite], offsetX + ((x) << 1), offsetY + ((y) << 1), 20);
	}

	private void drawTextLeft(Graphics graphics, String text, int x, int y) {
		// Draws with anchor LEFT|BASELINE, so the text sits with its baseline one
		// font baseline below the doubled row; the x argument is ignored.
		graphics.drawString(text, offsetX + 20, offsetY + ((y) << 1) + font.getBaselinePosition(), Graphics.LEFT | Graphics.BASELINE);
	}

	/**
	 * x is the board's pixel centre, offsetX + 120, while y is doubled like drawSprite.
	 */
	private void drawTextCentered(Graphics graphics, String text, int y) {
		graphics.drawString(text, offsetX + 120, offsetY + ((y) << 1) + font.getBaselinePosition(), Graphics.BASELINE | Graphics.HCENTER);
	}

	/**
	 * Draws a two-pixel outline in doubled board units: an outer rectangle and one inset by a
	 * pixel.
	 */
	private void drawFrame(Graphics graphics, int i, int j, int k, int l) {
		i <<= 1; // x
		j <<= 1; // y
		k <<= 1; // w
		l <<= 1; // h
		graphics.drawRect(offsetX + i + 1, offsetY + j + 1, k - 1, l - 1);
		graphics.drawRect(offsetX + i, offsetY + j, k + 1, l + 1);
	}

	private void fillArea(Graphics graphics, int x, int z, int w, int h) {
		graphics.fillRect(offsetX + ((x) << 1), offsetY + ((z) << 1), w << 1, h << 1);
	}

	private static void applyColor(Graphics graphics, int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	/**
	 * Draws the 9x9 cells from -1 to 7 around the 7x7 view, so a scrolled view has no gaps, using
	 * images[t + 1] for tile t. The loop variable x is the row and y the column.
	 */
	private void drawTiles(Graphics graphics, int viewX, int viewY) {
		for (int x = -1; x < 8; x++) {
			for (int y = -1; y < 8; y++) {
				drawSprite(graphics, getTileForDraw(viewX + y, viewY + x) + 1, (y << 4) + cellOriginX, (x << 4) + cellOriginY);
			}
		}
		drawBorder(graphics);
	}

	private void drawPattern(Graphics graphics, int viewX, int viewY, int startX) {
		// Redraws rows startX - 1, startX + 2 and so on, plus the hero's cell and the cell behind
		// it. Over three frames every row refreshes its animated tiles, while the cells under the
		// hero are always fresh.
		for (int x = startX - 1; x < 8; x += 3) {
			for (int y = -1; y < 8; y++) {
				drawSprite(graphics, getTileForDraw(viewX + y, viewY + x) + 1, (y << 4) + cellOriginX, (x << 4) + cellOriginY);
			}
		}
		drawSprite(graphics, getTileForDraw(viewX + inBlockX, viewY + inBlockY) + 1, (inBlockX << 4) + cellOriginX, (inBlockY << 4) + cellOriginY);
		drawSprite(graphics,
				getTileForDraw(viewX + (inBlockX - dirDx[facing]), viewY + inBlockY
						- dirDy[facing])
						+ 1, (inBlockX - dirDx[facing] << 4) + cellOriginX, (inBlockY
						- dirDy[facing] << 4)
						+ cellOriginY);
		drawBorder(graphics);
	}

	private void drawRing(Graphics graphics, int viewX, int viewY, int ring) {
		// Cells from ring - 1 to 7 - ring on both axes: ring 0 draws the full view, and ring 5
		// draws nothing.
		for (int x = ring - 1; x < 8 - ring; x++) {
			for (int y = ring - 1; y < 8 - ring; y++) {
				drawSprite(graphics, getTileForDraw(viewX + y, viewY + x) + 1, (y << 4) + cellOriginX, (x << 4) + cellOriginY);
			}
		}
		drawBorder(graphics);
	}

	private void drawStripes(Graphics graphics, int viewX, int viewY, int stripe, int style) {
		for (int x = -1; x < 8; x++) {
			for (int y = -1; y < 8; y++) {
				// Style 0 keeps cells whose diagonal index (x + y + 2) % 6 is above stripe, and
				// style 1 keeps those below 5 - stripe.
				if (((style == 0) && ((y + x + 2) % 6 > stripe)) || ((style == 1) && ((y + x + 2) % 6 < 5 - stripe))) {
					drawSprite(graphics, getTileForDraw(viewX + y, viewY + x) + 1, (y << 4) + cellOriginX, (x << 4) + cellOriginY);
				}
			}
		}
		drawBorder(graphics);
	}

	// Sets or clears the flag at fightId depending on whether the cell lies inside the ring
	private void drawGrid(Graphics graphics, int viewX, int viewY, int ring) {
		for (int x = -1; x < 8; x++) {
			for (int y = -1; y < 8; y++) {
				if ((3 - ring < x) && (x < 3 + ring) && (3 - ring < y) && (y < 3 + ring)) {
					setFlag(fightId);
				} else {
					flags &= ~(1 << fightId);
				}
				drawSprite(graphics, getTileForDraw(viewX + y, viewY + x) + 1, (y << 4) + cellOriginX, (x << 4) + cellOriginY);
			}
		}
		drawBorder(graphics);
	}

	private void drawBorder(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		// Blacks out the margins outside the 120x120-unit board, so cells drawn at -1 or 7 never
		// spill outside it.
		fillArea(graphics, 0 - offsetX, 0 - offsetY, 120 + (offsetX << 1), offsetY);
		fillArea(graphics, 0 - offsetX, 120, 120 + (offsetX << 1), offsetY);
		fillArea(graphics, 0 - offsetX, 0, offsetX, 120);
		fillArea(graphics, 120, 0, offsetX, 120);
	}

	private void drawStatusBar(Graphics graphics) {
		// Draws the battle background picked by areaField(1) and story flags, then the hp and mp
		// line, shifted by shake.
		int atkIdx = areaField(1);
		// Index 0 becomes 4 when flag 1 is set, and 1 becomes 5 when flag 2 is set; each check
		// sees the value left by the one before, so 3 with region 3 ends as 1 and is not
		// checked again.
		if ((atkIdx == 0) && (getFlag(1) != 0)) {
			atkIdx = 4;
		}
		if ((atkIdx == 1) && (getFlag(2) != 0)) {
			atkIdx = 5;
		}
		if ((atkIdx == 3) && (region == 3)) {
			atkIdx = 1;
		}
		graphics.drawImage(iconImages[63 + atkIdx], 0, offsetY, 20);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, offsetY + iconImages[63 + atkIdx].getHeight(), 240, 240
				- iconImages[63 + atkIdx].getHeight());
		updateStatusValues();
		int offsetX = 0;
		if (shake > 0) {
			// Odd shake values shift right and even ones shift left by half, so the status bar
			// shakes while shake is positive.
			offsetX = (shake & 1) > 0 ? shake / 2 : -shake / 2;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(iconImages[62], 4 + offsetX, offsetY, 20);
		graphics.drawString(statusLabels[1], 8 + offsetX, offsetY + 2, 20);
		graphics.drawString(statusValues[1], 120 + 4 + offsetX, offsetY + 2, Graphics.TOP | Graphics.RIGHT);
		graphics.drawString(statusLabels[2], 132 + offsetX, offsetY + 2, 20);
		graphics.drawString(statusValues[2], 8 + iconImages[62].getWidth() - 6 + offsetX, offsetY + 2, Graphics.TOP | Graphics.RIGHT);
	}

	private void drawEnemies(Graphics graphics, int acting) {
		for (int j = 0; j < 3; j++) {
			int dx = 0;
			int dy = 0;
			// Types 8 and up are larger boss sprites drawn 8 units up and to the left. Defeated or
			// blinking enemies are skipped.
			if (enemyIds[j] >= 8) {
				dx -= 8;
				dy -= 8;
			}
			if (j == acting) {
				dy += 4;
			}
			if ((enemyHp[j] > 0) && (enemyBlink[j] == 0)) {
				drawBlock(graphics, 69 + enemyStats[(enemyIds[j] * 5) + 4], slotPositions[j << 1] + dx, slotPositions[(j << 1) + 1]
						+ dy);
			}
		}
	}

	private void drawTargetFrames(Graphics graphics) {
		// Brightness pulses between about 160 and 255 using the first component of entry
		// (animFrame % 8) * 2 in circleTable, which therefore holds values up to 100.
		int shade = (95 * circleTable[(((animFrame % 8) << 1) << 1)]) / 100 + 160;
		graphics.setColor(shade, shade, shade);
		for (int j = 0; j < 3; j++) {
			if ((enemyHp[j] > 0) && ((target == j) || (target == 3))) {
				// Frames are 25x33 units for normal enemies and 41x41 for bosses, each starting
				// one unit outside the sprite.
				if (enemyIds[j] < 8) {
					drawFrame(graphics, slotPositions[j << 1] - 1, slotPositions[(j << 1) + 1] - 1, 24 + 1, 32 + 1);
				} else {
					drawFrame(graphics, slotPositions[j << 1] - 1 - 8, slotPositions[(j << 1) + 1] - 1 - 8, 32 + 8 + 1, 32 + 8 + 1);
				}
			}
		}
	}

	private void drawHero(Graphics graphics) {
		if (moving == 0) {
			// Sprite index is 61 + 2*facing plus a walk frame that toggles every two ticks;
			// while moving, the sprite is drawn halfway (8 px) toward the next cell.
			drawBlock(graphics, 61 + (facing << 1) + (animFrame / 2) % 2, (inBlockX << 4) + cellOriginX,
					(inBlockY << 4) + cellOriginY);
		} else {
			drawBlock(graphics, 61 + (facing << 1) + (animFrame / 2) % 2,
					(inBlockX << 4) + (dirDx[facing] << 3) + cellOriginX, (inBlockY << 4)
							+ (dirDy[facing] << 3) + cellOriginY);
		}
	}

	/**
	 * Draws the effect for every living enemy that is targeted. Kinds 0 to 3 are placed at that
	 * enemy's slot, while kinds 4 to 6 use fixed board positions. frame is the state's subCounter.
	 */
	private void drawAttackEffect(Graphics graphics, int kind, int targetSlot, int frame) {
		for (int j = 0; j < 3; j++) {
			if ((enemyHp[j] > 0) && ((3 == targetSlot) || (j == targetSlot))) {
				if (kind == 0) {
					drawBlock(graphics, 81, slotPositions[j << 1] + 8, slotPositions[(j << 1) + 1]);
					if (frame > 1) {
						drawBlock(graphics, 82, slotPositions[j << 1] + 8, slotPositions[(j << 1) + 1] + 16);
					}
				}
				if (kind == 1) {
					drawBlock(graphics, 83, slotPositions[j << 1] + 4, slotPositions[(j << 1) + 1] + 8);
				}
				if (kind == 2) {
					seed = 0;
					if (frame < 7) {
						for (int k = 0; k < 8; k++) {
							// frame is clamped to 0..5, so the burst radius shrinks from 40 to 0
							// pixels; entries with odd k step through circleTable's direction
							// pairs.
							int z = (frame <= 0 ? 0 : frame);
							z = (z >= 5 ? 5 : z);
							int p = (((5 - z) << 3) * circleTable[((((k << 1) + 1) % 16) << 1)]) / 100;
							int o = (((5 - z) << 3) * circleTable[((((k << 1) + 1) % 16) << 1) + 1]) / 100;
							if ((-4 < frame) && (frame <= 5)) {
								drawBlock(graphics, 84, slotPositions[j << 1] + 4 + p, slotPositions[(j << 1) + 1] + 8 + o);
							}
						}
					} else {
						for (int k = 0; k < 8; k++) {
							// Each of the 8 particles starts k ticks after frame reaches 7 and travels
							// out for 7 ticks, up to 42 pixels at s = 7.
							int s = frame - 7 - k;
							s = (s <= 0 ? 0 : s);
							s = (s >= 7 ? 7 : s);
							int p = ((6 * s * circleTable[(((k * 3 + frame) % 16) << 1)]) / 100);
							int o = ((6 * s * circleTable[(((k * 3 + frame) % 16) << 1) + 1]) / 100);
							if ((frame - 7 - k > 0) && (frame - 7 - k <= 7)) {
								drawBlock(graphics, 84, slotPositions[j << 1] + 4 + p, slotPositions[(j << 1) + 1] + 8 + o);
							}
						}
					}
				}
				if (kind == 3) {
					seed = 0;
					for (int k = 0; k < 16; k++) {
						// This draws from nextSeededRandom, and seed is reset to 0 first, so
						// the horizontal pattern is the same on every frame.
						int p = nextSeededRandom(6) << 2;
						// Sixteen bolts: bolt k starts k frames later and falls 18 units per
						// frame, clamped to 0 to 56, and is shown while frame - k is between -2
						// and 4.
						int o = (frame - k) * 18;
						o = (o < 0 ? 0 : o);
						o = (o > 56 ? 56 : o);
						if ((-3 < frame - k) && (frame - k < 5)) {
							drawBlock(graphics, 85, slotPositions[j << 1] + p, o);
						}
					}
				}
				if (kind == 4) {
					for (int k = 0; k < 8; k++) {
						int p = k * 15;
						// Eight sprites across x 0 to 105 that rise 8 units per frame from y 120
						// and wobble by up to 6 units, alternating two images.
						int o = (6 * circleTable[(((k << 1) + frame * 3) % 16) << 1]) / 100 - (frame << 3) + 120;
						drawBlock(graphics, 87 + ((k + frame) % 2), p, o);
						drawBlock(graphics, 87 + ((k + frame) % 2), p, o + 16);
					}
				}
				if (kind == 5) {
					for (int k = 0; k < 8; k++) {
						int p = k * 15;
						int o = (6 * circleTable[(((k << 1) + frame * 3) % 16) << 1]) / 100 - (frame << 3) + 120;
						for (int x = 0; x < (((k + frame) % 3) + 1); x++) {
							drawBlock(graphics, 86, p, o - (6 * x));
						}
					}
				}
				if (kind == 6) {
					for (int k = 0; k < 7; k++) {
						// Seven sprites on a V shape. Each falls 15 units per frame and is shown
						// while its y is between 0 and 64.
						int p = (k << 5) - k * 18;
						int o = k * 20;
						o = (k > 3) ? 120 - o : o;
						int z = 164 - (frame * 15) - o;
						if ((z >= 0) && (z <= 64)) {
							drawBlock(graphics, 89, p, z);
						}
					}
				}
			}
		}
	}

	/**
	 * Adds text to the open message and rewraps it. When lines is 0 the text replaces the message
	 * instead. Either way, padding is appended again so the end marker stays.
	 */
	private void appendText(String text, int lines) {
		if (lines > 0) {
			// Keeps the text from lineBreaks[0] to the end of line lines and appends text, then wraps
			// again.
			message = message.substring(lineBreaks[0], findLineEnd(lines)) + text;
		} else {
			message = text;
		}
		message += padding;
		wrapText();
	}

	/**
	 * Opens the message box (dialog 60). gameState keeps drawing the scene, and case 60 moves to
	 * next when the text is done.
	 */
	private void showMessage(String text, int next) {
		setText(text, next);
		dialogMode = 60;
	}

	/**
	 * Opens a yes/no box (dialog 61) with yes preselected. The box's outcome depends on promptKind
	 * in case 61, and the stored next state is 10.
	 */
	private void showPrompt(String text, int i) {
		choice = 0;
		setText(text, 10);
		dialogMode = 61;
	}

	/**
	 * Hides the soft-key icons while a message is up, remembering them in savedBarState so cases
	 * 60 and 61 can restore them.
	 */
	private void setText(String text, int next) {
		if (bottomBarState != 0) {
			savedBarState = bottomBarState;
			bottomBarState = 0;
		}
		message = text;
		message += padding;
		lineBreaks[0] = 0;
		wrapText();
		nextState = next;
		animFrame = 0;
	}

	private void wrapText() {
		// Fills lineBreaks[1] to [3] from lineBreaks[0]. A line grows while its text fits in 240
		// minus eight space widths, and also while the next character is punctuation, so
		// punctuation never starts a line.
		int nextLineWidth = 240 - 8 * font.stringWidth(" ");
		for (int line = 0; line < 3; line++) {
			lineBreaks[line + 1] = lineBreaks[line];
			while ((lineBreaks[line + 1] + 1 < message.length())
					&& ((font.stringWidth(message.substring(lineBreaks[line], lineBreaks[line + 1] + 1)) < nextLineWidth) || isPunctuation(message
							.charAt(lineBreaks[line + 1])))) {
				lineBreaks[line + 1]++;
			}
		}
	}

	// Punctuation
	private static boolean isPunctuation(char c) {
		boolean b = false;
		if ((c == 12290)/* ideographic full stop */|| (c == 44)/* comma */|| (c == 65292)/* fullwidth comma */
				|| (c == 33)/* exclamation */|| (c == 65281)/* fullwidth exclamation */|| (c == 63)/* question */
				|| (c == 65311)/* fullwidth question */) {
			b = true;
		}
		return b;
	}

	private String buildPadding() {
		String trailing = "";
		// Uses the same width as wrapText, so the padding is one space longer than a full line.
		// For example, with 4-pixel spaces it is (240 - 32) / 4 + 1 = 53 spaces.
		int width = 240 - 8 * font.stringWidth(" ");
		for (int i = width / font.stringWidth(" "); i >= 0; i--) {
			trailing += " ";
		}
		return trailing;
	}

	/**
	 * Offset after the first lines wrapped lines, using the same rule as wrapText but always
	 * counting from offset 0. Lines made only of padding add nothing.
	 */
	private int findLineEnd(int lines) {
		int nextLineWidth = 240 - 8 * font.stringWidth(" ");
		int end = 0;
		for (int line = 0; line < lines; line++) {
			int newend = end;
			// Scanning stops once only padding is left, so trailing padding does not count as
			// lines.
			if (!padding.startsWith(message.substring(end))) {
				while ((newend + 1 < message.length())
						&& ((font.stringWidth(message.substring(end, newend + 1)) < nextLineWidth) || isPunctuation(message.charAt(newend)))) {
					newend++;
				}
				end = newend;
			}
		}
		return end;
	}

	private void setFlag(int index) {
		flags |= 1 << index;
	}

	private int getFlag(int index) {
		return flags >> index & 1;
	}

	private int addGold(int amount) {
		// Gold is capped at 9999; the amount actually added is returned, and it is 0 once the cap
		// is reached.
		if (gold + amount > 9999) {
			amount = 9999 - gold;
		}
		gold += amount;
		return amount;
	}

	/**
	 * Fills the first empty slot and then sorts. It returns 1 if the item was added and 0 if all
	 * twenty slots were full, in which case the bag is unchanged.
	 */
	private int addItem(int item) {
		boolean added = false;
		for (int index = 0; index < 20 && !added; index++) {
			if (inventory[index] == 0) {
				inventory[index] = item;
				added = true;
			}
		}
		// Sort ascending, keeping empty slots at the end
		for (int iteration = 1; iteration < 20; iteration++) {
			for (int index = iteration - 1; (index >= 0) && ((inventory[index] > inventory[index + 1]) || (inventory[index] == 0)) && (inventory[index + 1] > 0); index--) {
				int temp = inventory[index];
				inventory[index] = inventory[index + 1];
				inventory[index + 1] = temp;
			}
		}
		return added ? 1 : 0;
	}

	/**
	 * Removes the first slot holding item and shifts the later slots left. An absent item changes
	 * nothing.
	 */
	private void removeItem(int item) {
		boolean removed = false;

		for (int i = 0; i < 20; i++)
		{
			if (!removed)
			{
				if (inventory[i] == item)
				{
					inventory[i] = 0;
					removed = true;
				}
			} 
			else
			{
				inventory[i - 1] = inventory[i]; // Shift leftwards
				inventory[i] = 0;
			}
		}
	}
	
	/**
	 * Empties slot index and shifts the later slots left, keeping filled slots contiguous.
	 */
	private void removeItemAt(int index) {
		boolean removed = false;

		for (int i = 0; i < 20; i++)
		{
			if (!removed)
			{
				if (i == index)
				{
					inventory[i] = 0;
					removed = true;
				}
			} 
			else
			{
				inventory[i - 1] = inventory[i]; // Shift leftwards
				inventory[i] = 0;
			}
		}
	}

	private int countItem(int item) {
		int count = 0;
		for (int i = 0; i < 20; i++) {
			if (inventory[i] == item) {
				count++;
			}
		}
		return count;
	}

	// for shared bit operations: getWeaponBit(), setWeaponBit(), clearWeaponBit()
	private int getWeaponBit(int bit) {
		return (ownedWeapons >> bit & 1);
	}

	private void setWeaponBit(int bit) {
		ownedWeapons |= (1 << bit);
	}

	private void clearWeaponBit(int bit) {
		ownedWeapons &= ~(1 << bit);
	}

	
	private int getArmorBit(int bit) {
		return (ownedArmor >> bit & 1);
	}

	private void setArmorBit(int bit) {
		ownedArmor |= (1 << bit);
	}

	private void clearArmorBit(int bit) {
		ownedArmor &= ~(1 << bit);
	}

	// Picks the n-th (random 1..8) enemy type enabled in the mask, wrapping around
	private void rollEnemy(int slot) {
		int remaining = randomBelow(8) + 1;
		int mask = areaField(3);
		int id = 0;
		// With an empty mask, the slot keeps id and hp -1 from case 30. Example: mask bits 0 and 2
		// with remaining 3 visit types 0, 2, 0 and end on type 0.
		if(mask > 0)
		{
			while (remaining > 0)
			{
				if ((mask >> id & 1) != 0)
				{
					enemyIds[slot] = id;
					remaining--;
				}
				id = (id + 1) % 8;
			}
			enemyHp[slot] = enemyStats[enemyIds[slot] * 5];
		}
	}

	/**
	 * Puts type into slot 1 with its full hit points.
	 */
	private void setEnemy(int index, int type) {
		enemyIds[1] = type;
		enemyHp[1] = enemyStats[enemyIds[1] * 5];
	}

	// Switches state and restarts the animation counter
	private void setState(int state) {
		animFrame = 0;
		gameState = state;
		dialogMode = state;
	}
	
	
	/**
	 * >>> 1 makes the value non-negative before the remainder, so the result is 0 to modulo - 1.
	 */
	private int randomBelow(int modulo)
	{
		return (random.nextInt() >>> 1) % modulo;
	}

	/**
	 * Linear step modulo 65536, so the same seed always gives the same sequence. For example, seed
	 * 13 becomes (13 * 109 + 1021) % 65536 = 2438.
	 */
	private int nextSeededRandom(int modulo)
	{
		seed = (seed * 109 + 1021) % 65536;
		return seed % modulo;
	}

	/**
	 * Right-aligns v in n characters by prefixing four spaces and keeping the last n.
	 */
	private static String padLeft(int v, int n) {
		String trailing = "    " + v;
		return trailing.substring(trailing.length() - n, trailing.length());
	}

	/**
	 * Loads sprites in groups, reporting progress between them, then the icons and the message
	 * text. An exception stops the remaining loads.
	 */
	private void loadResources() {
		setProgress(0);
		try {
			setProgress(10);
			for (int w = 1; w < 46; w++) {
				// Files /0.png to /59.png go to images[1] to images[60], so tile id t is drawn
				// from /t.png.
				images[w] = Image.createImage("/" + (w - 1) + ".png");
			}
			setProgress(30);
			for (int w = 46; w < 61; w++) {
				images[w] = Image.createImage("/" + (w - 1) + ".png");
			}
			setProgress(50);
			for (int w = 61; w < 69; w++) {
				images[w] = Image.createImage("/pl" + (w - 61) + ".png");
			}
			setProgress(70);
			for (int w = 69; w < 77; w++) {
				images[w] = Image.createImage("/en" + (w - 69) + ".png");
			}
			setProgress(100);
			for (int w = 77; w < 81; w++) {
				images[w] = Image.createImage("/bos" + (w - 77) + ".png");
			}
			setProgress(130);
			for (int w = 81; w < 92; w++) {
				images[w] = Image.createImage("/ef" + (w - 81) + ".png");
			}
			setProgress(150);
			loadIcons();
			setProgress(170);
			texts = splitLines("/msg.txt", 0, -1);
			setProgress(200);
		} catch (Exception e) {
		}
	}

	/**
	 * Repaints at once so the loading bar updates between blocking loads.
	 */
	private void setProgress(int i) {
		loadProgress = i;
		this.repaint();
		this.serviceRepaints();
	}


    /**
     * Writes every field at a fixed offset. Single-byte fields keep their low 8 bits, and two-byte
     * fields are big-endian, high byte first.
     */
    private void packState() {
        saveBlob[4] = (byte) areaX;
        saveBlob[5] = (byte) areaY;
        saveBlob[6] = (byte) blockX;
        saveBlob[7] = (byte) blockY;
        saveBlob[8] = (byte) inBlockX;
        saveBlob[9] = (byte) inBlockY;
        saveBlob[10] = (byte) region;
        saveBlob[11] = (byte) facing;
        saveBlob[12] = (byte) moving;
        saveBlob[13] = (byte) lastTown;
        saveBlob[14] = (byte) (maxHp >> 8);
        saveBlob[15] = (byte) maxHp;
        saveBlob[16] = (byte) (hp >> 8);
        saveBlob[17] = (byte) hp;
        saveBlob[18] = (byte) (maxMp >> 8);
        saveBlob[19] = (byte) maxMp;
        saveBlob[20] = (byte) (mp >> 8);
        saveBlob[21] = (byte) mp;
        saveBlob[22] = (byte) strength;
        saveBlob[23] = (byte) defense;
        saveBlob[24] = (byte) agility;
        saveBlob[25] = (byte) (gold >> 8);
        saveBlob[26] = (byte) gold;
        saveBlob[27] = (byte) (flags >> 8);
        saveBlob[28] = (byte) flags;
        saveBlob[29] = (byte) ownedWeapons;
        saveBlob[30] = (byte) ownedArmor;
        saveBlob[31] = (byte) equippedWeapon;
        saveBlob[32] = (byte) equippedArmor;
        saveBlob[33] = (byte) soundOn;
        saveBlob[34] = (byte) textSpeed;
        for (int i = 0; i < 20; i++) saveBlob[i + 35] = (byte) inventory[i];
        for (int i = 0; i < 400; i++) {
            saveBlob[55 + (i << 2)] = (byte) (tileGrid[i] >>> 24);
            saveBlob[55 + (i << 2) + 1] = (byte) (tileGrid[i] >> 16);
            saveBlob[55 + (i << 2) + 2] = (byte) (tileGrid[i] >> 8);
            saveBlob[55 + (i << 2) + 3] = (byte) tileGrid[i];
        }
        saveBlob[1655] = (byte) (areaFlags[0] >>> 24);
        saveBlob[1656] = (byte) (areaFlags[0] >> 16);
        saveBlob[1657] = (byte) (areaFlags[0] >> 8);
        saveBlob[1658] = (byte) areaFlags[0];
        saveBlob[1659] = (byte) (areaFlags[1] >>> 24);
        saveBlob[1660] = (byte) (areaFlags[1] >> 16);
        saveBlob[1661] = (byte) (areaFlags[1] >> 8);
        saveBlob[1662] = (byte) areaFlags[1];
        saveBlob[1663] = (byte) treasureX;
        saveBlob[1664] = (byte) treasureY;
        saveBlob[1665] = (byte) treasureItem;
    }

    /**
     * Reverses packState at the same offsets. Byte 33 is written by packState but never read back
     * here, so soundOn keeps its in-memory value across a load.
     */
    private void unpackState() {
        areaX = saveBlob[4];
        areaY = saveBlob[5];
        blockX = saveBlob[6];
        blockY = saveBlob[7];
        inBlockX = saveBlob[8];
        inBlockY = saveBlob[9];
        region = saveBlob[10];
        facing = saveBlob[11];
        moving = saveBlob[12];
        lastTown = saveBlob[13];
        // Two-byte values are rebuilt unsigned. For example, bytes 0x03 and 0xE7 give 999.
        maxHp = ((saveBlob[14] << 8) & 65280) + (saveBlob[15] & 255);
        hp = ((saveBlob[16] << 8) & 65280) + (saveBlob[17] & 255);
        maxMp = ((saveBlob[18] << 8) & 65280) + (saveBlob[19] & 255);
        mp = ((saveBlob[20] << 8) & 65280) + (saveBlob[21] & 255);
        strength = saveBlob[22];
        defense = saveBlob[23];
        agility = saveBlob[24];
        gold = ((saveBlob[25] << 8) & 65280) + (saveBlob[26] & 255);
        flags = ((saveBlob[27] << 8) & 65280) + (saveBlob[28] & 255);
        ownedWeapons = saveBlob[29];
        ownedArmor = saveBlob[30];
        equippedWeapon = saveBlob[31];
        equippedArmor = saveBlob[32];
        textSpeed = saveBlob[34];
        for (int i = 0; i < 20; i++) inventory[i] = saveBlob[i + 35];
        for (int i = 0; i < 400; i++)
            tileGrid[i] = ((saveBlob[55 + (i << 2)] << 24) & -16777216)
                    + ((saveBlob[55 + (i << 2) + 1] << 16) & 16711680)
                    + ((saveBlob[55 + (i << 2) + 2] << 8) & 65280)
                    + (saveBlob[55 + (i << 2) + 3] & 255);
        areaFlags[0] = ((saveBlob[1655] << 24) & -16777216) + ((saveBlob[1656] << 16) & 16711680)
                + ((saveBlob[1657] << 8) & 65280) + (saveBlob[1658] & 255);
        areaFlags[1] = ((saveBlob[1659] << 24) & -16777216) + ((saveBlob[1660] << 16) & 16711680)
                + ((saveBlob[1661] << 8) & 65280) + (saveBlob[1662] & 255);
        treasureX = saveBlob[1663];
        treasureY = saveBlob[1664];
        treasureItem = saveBlob[1665];
    }

    /**
     * Copies record 1 of store "data" into saveBlob. On the first run getRecord fails, saveBlob
     * then lacks the four-byte header, and so the header is written and storeSave creates the
     * record.
     */
    private void loadSave() {
        try {
            String recordStore = "data";
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(recordStore, true);
                byte[] record = rs.getRecord(1);
                rs.closeRecordStore();
                rs = null;
                for (int i = 0; i < record.length; i++) saveBlob[i] = record[i];
            } catch (RecordStoreException e) {
                if (rs != null) rs.closeRecordStore();
            }
            if (saveBlob[0] != (byte) "data".charAt(0) || saveBlob[1] != (byte) "data".charAt(1)
                    || saveBlob[2] != (byte) "data".charAt(2) || saveBlob[3] != (byte) "data".charAt(3)) {
                writeSaveHeader();
                storeSave();
            }
        } catch (Exception e) {
            writeSaveHeader();
        }
    }

    /**
     * Adds the record when the store is empty, and otherwise overwrites record 1 with the whole
     * blob.
     */
    private void storeSave() {
        try {
            String recordStore = "data";
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(recordStore, true);
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(saveBlob, 0, saveBlob.length);
                } else {
                    rs.setRecord(1, saveBlob, 0, saveBlob.length);
                }
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
                if (rs != null) rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    private void writeSaveHeader() {
        saveBlob[0] = (byte) "data".charAt(0);
        saveBlob[1] = (byte) "data".charAt(1);
        saveBlob[2] = (byte) "data".charAt(2);
        saveBlob[3] = (byte) "data".charAt(3);
    }


    private void drawBlock(Graphics g, int sprite, int x, int y) {
        drawSprite(g, sprite, x, y);
    }

    /**
     * Rebuilds tileGrid as a filled border with one 6x24 template pasted in; region must be 0,
     * 1 or 2, or the template read runs past the 432-entry table.
     */
    private void loadLevelTiles() {
        // Layout templates of 144 cells each, selected by region
        int[] templates = new int[432];
        templates[0] = 724249387;
        templates[1] = 724249344;
        templates[2] = 505290270;
        templates[3] = 505290240;
        templates[4] = 724243991;
        templates[5] = 371927808;
        templates[6] = 370611991;
        templates[7] = 370611712;
        templates[8] = 505619235;
        templates[9] = 589504000;
        templates[10] = 722868025;
        templates[11] = 387328768;
        templates[12] = 371005725;
        templates[13] = 370873856;
        templates[14] = 503843338;
        templates[15] = 168304128;
        templates[16] = 18225926;
        templates[17] = 454437632;
        templates[18] = 369559047;
        templates[19] = 369497600;
        templates[20] = 503843338;
        templates[21] = 168304128;
        templates[22] = 18290182;
        templates[23] = 370617088;
        templates[24] = 370619671;
        templates[25] = 386274816;
        templates[26] = 505284618;
        templates[27] = 136191488;
        templates[28] = 16979718;
        templates[29] = 386083584;
        templates[30] = 369493510;
        templates[31] = 101062144;
        templates[32] = 522402570;
        templates[33] = 136519680;
        templates[34] = 16843525;
        templates[35] = 50408192;
        templates[36] = 387389190;
        templates[37] = 387389184;
        templates[38] = 555944201;
        templates[39] = 153297408;
        templates[40] = 84215045;
        templates[41] = 16853760;
        templates[48] = 721551877;
        templates[49] = 33696512;
        templates[50] = 269485317;
        templates[51] = 84938752;
        templates[52] = 85333783;
        templates[53] = 387388928;
        templates[54] = 724238853;
        templates[55] = 36383488;
        templates[56] = 269485317;
        templates[57] = 84938752;
        templates[58] = 85335325;
        templates[59] = 939988480;
        templates[60] = 724775173;
        templates[61] = 84224768;
        templates[62] = 269485317;
        templates[63] = 823136256;
        templates[64] = 85394950;
        templates[65] = 119150080;
        templates[66] = 721749253;
        templates[67] = 84215040;
        templates[68] = 218957061;
        templates[69] = 84741376;
        templates[70] = 84280886;
        templates[71] = 101127680;
        templates[72] = 721749253;
        templates[73] = 84224768;
        templates[74] = 269497093;
        templates[75] = 84938752;
        templates[76] = 34997766;
        templates[77] = 101062144;
        templates[78] = 724238853;
        templates[79] = 36383488;
        templates[80] = 269485317;
        templates[81] = 84938752;
        templates[82] = 35067654;
        templates[83] = 102176512;
        templates[84] = 721551877;
        templates[85] = 33696512;
        templates[86] = 269485317;
        templates[87] = 84938752;
        templates[88] = 33686018;
        templates[89] = 33696512;
        templates[96] = 721551877;
        templates[97] = 33686016;
        templates[98] = 269485317;
        templates[99] = 84938752;
        templates[100] = 370611991;
        templates[101] = 387388928;
        templates[102] = 721551877;
        templates[103] = 87097856;
        templates[104] = 269485317;
        templates[105] = 84938752;
        templates[106] = 370414614;
        templates[107] = 471602688;
        templates[108] = 722868005;
        templates[109] = 369426944;
        templates[110] = 269496581;
        templates[111] = 84938752;
        templates[112] = 369505814;
        templates[113] = 889591296;
        templates[114] = 722863622;
        templates[115] = 369427712;
        templates[116] = 218957061;
        templates[117] = 856690688;
        templates[118] = 370612503;
        templates[119] = 420943360;
        templates[120] = 722867206;
        templates[121] = 369230336;
        templates[122] = 269485317;
        templates[123] = 84938752;
        templates[124] = 386270726;
        templates[125] = 104273408;
        templates[126] = 722933527;
        templates[127] = 386007552;
        templates[128] = 269485317;
        templates[129] = 84741376;
        templates[130] = 101058054;
        templates[131] = 101062144;
        templates[132] = 724249387;
        templates[133] = 724249344;
        templates[134] = 724239621;
        templates[135] = 86715136;
        templates[136] = 387389207;
        templates[137] = 387389184;
        templates[144] = 370611991;
        templates[145] = 369230336;
        templates[146] = 505290270;
        templates[147] = 505290240;
        templates[148] = 269948439;
        templates[149] = 370611712;
        templates[150] = 371005959;
        templates[151] = 369230336;
        templates[152] = 505619235;
        templates[153] = 589504000;
        templates[154] = 268899860;
        templates[155] = 370939392;
        templates[156] = 372639288;
        templates[157] = 369230336;
        templates[158] = 503843386;
        templates[159] = 168304128;
        templates[160] = 268834358;
        templates[161] = 372577792;
        templates[162] = 387384855;
        templates[163] = 386007552;
        templates[164] = 503843338;
        templates[165] = 168304128;
        templates[166] = 268834585;
        templates[167] = 387520000;
        templates[168] = 50529541;
        templates[169] = 33686016;
        templates[170] = 503842826;
        templates[171] = 134749696;
        templates[172] = 268830214;
        templates[173] = 101062144;
        templates[174] = 50463237;
        templates[175] = 33686016;
        templates[176] = 503842826;
        templates[177] = 134749696;
        templates[178] = 269948678;
        templates[179] = 102176512;
        templates[180] = 724238853;
        templates[181] = 35528192;
        templates[182] = 503842826;
        templates[183] = 134749696;
        templates[184] = 505283077;
        templates[185] = 84017664;
        templates[192] = 721551877;
        templates[193] = 270410496;
        templates[194] = 505284618;
        templates[195] = 136191488;
        templates[196] = 589172741;
        templates[197] = 86704640;
        templates[198] = 370611973;
        templates[199] = 270406656;
        templates[200] = 589498378;
        templates[201] = 136520448;
        templates[202] = 136187909;
        templates[203] = 84083200;
        templates[204] = 371005957;
        templates[205] = 270411008;
        templates[206] = 589498633;
        templates[207] = 153297664;
        templates[208] = 136187909;
        templates[209] = 86704640;
        templates[210] = 372585989;
        templates[211] = 270403584;
        templates[212] = 134744072;
        templates[213] = 134744064;
        templates[214] = 136187909;
        templates[215] = 822280704;
        templates[216] = 369559045;
        templates[217] = 270409216;
        templates[218] = 505284616;
        templates[219] = 136191488;
        templates[220] = 505286661;
        templates[221] = 86704640;
        templates[222] = 387389189;
        templates[223] = 270476032;
        templates[224] = 589511432;
        templates[225] = 992158464;
        templates[226] = 589303813;
        templates[227] = 84083200;
        templates[228] = 33686021;
        templates[229] = 270607104;
        templates[230] = 589498633;
        templates[231] = 153297664;
        templates[232] = 589434885;
        templates[233] = 86704640;
        templates[240] = 33686021;
        templates[241] = 84217856;
        templates[242] = 269485317;
        templates[243] = 84938752;
        templates[244] = 269488133;
        templates[245] = 84017664;
        templates[246] = 370611991;
        templates[247] = 369437440;
        templates[248] = 271254789;
        templates[249] = 86708224;
        templates[250] = 722867973;
        templates[251] = 85399040;
        templates[252] = 369493557;
        templates[253] = 369437440;
        templates[254] = 271254789;
        templates[255] = 858460160;
        templates[256] = 722929157;
        templates[257] = 84284928;
        templates[258] = 371529497;
        templates[259] = 386204928;
        templates[260] = 218432773;
        templates[261] = 84217088;
        templates[262] = 84215091;
        templates[263] = 84284928;
        templates[264] = 369493510;
        templates[265] = 100992256;
        templates[266] = 218432773;
        templates[267] = 84217088;
        templates[268] = 84215045;
        templates[269] = 84284928;
        templates[270] = 371006727;
        templates[271] = 369240832;
        templates[272] = 271266053;
        templates[273] = 86708224;
        templates[274] = 722863622;
        templates[275] = 926422528;
        templates[276] = 387389207;
        templates[277] = 386018048;
        templates[278] = 271254789;
        templates[279] = 86708224;
        templates[280] = 722933527;
        templates[281] = 387389184;
        templates[288] = 741092352;
        templates[290] = 505290270;
        templates[291] = 505290240;
        templates[293] = 741092352;
        templates[294] = 741081088;
        templates[296] = 505619235;
        templates[297] = 589504000;
        templates[299] = 2894848;
        templates[300] = 738197504;
        templates[302] = 503842824;
        templates[303] = 134749696;
        templates[305] = 11264;
        templates[307] = 505290240;
        templates[308] = 503842864;
        templates[309] = 134749696;
        templates[310] = 505290240;
        templates[313] = 505619200;
        templates[314] = 503842824;
        templates[315] = 134749696;
        templates[316] = 589504000;
        templates[318] = 1184286;
        templates[319] = 505619200;
        templates[320] = 503842824;
        templates[321] = 134749696;
        templates[322] = 589504030;
        templates[323] = 303169536;
        templates[324] = 1184286;
        templates[325] = 503842816;
        templates[326] = 505284616;
        templates[327] = 136191488;
        templates[328] = 134749726;
        templates[329] = 303169536;
        templates[336] = 1184287;
        templates[337] = 503842816;
        templates[338] = 522061832;
        templates[339] = 136192000;
        templates[340] = 134749728;
        templates[341] = 303169536;
        templates[342] = 1184287;
        templates[343] = 503842816;
        templates[344] = 522127625;
        templates[345] = 153100288;
        templates[346] = 134749728;
        templates[347] = 303169536;
        templates[348] = 1184286;
        templates[349] = 503849984;
        templates[350] = 136251657;
        templates[351] = 153094144;
        templates[352] = 604511774;
        templates[353] = 303169536;
        templates[354] = 1184286;
        templates[355] = 503842816;
        templates[356] = 134744072;
        templates[357] = 134744064;
        templates[358] = 134749726;
        templates[359] = 303169536;
        templates[360] = 1184287;
        templates[361] = 503849984;
        templates[362] = 136579080;
        templates[363] = 136579072;
        templates[364] = 604511776;
        templates[365] = 303169536;
        templates[366] = 1184287;
        templates[367] = 503842816;
        templates[368] = 134744072;
        templates[369] = 134744064;
        templates[370] = 134749728;
        templates[371] = 303169536;
        templates[372] = 1184289;
        templates[373] = 505290240;
        templates[374] = 505284616;
        templates[375] = 136191488;
        templates[376] = 505290274;
        templates[377] = 303169536;
        templates[384] = 1184256;
        templates[385] = 522396416;
        templates[386] = 589498376;
        templates[387] = 136520448;
        templates[388] = 589504512;
        templates[389] = 303169536;
        templates[390] = 1184256;
        templates[391] = 522396416;
        templates[392] = 589498633;
        templates[393] = 153297664;
        templates[394] = 589504512;
        templates[395] = 303169536;
        templates[396] = 1184256;
        templates[397] = 555950848;
        templates[398] = 589498633;
        templates[399] = 153297664;
        templates[400] = 589504512;
        templates[401] = 303169536;
        templates[402] = 1184256;
        templates[404] = 1285;
        templates[405] = 83886080;
        templates[407] = 303169536;
        templates[408] = 1184274;
        templates[409] = 303174144;
        templates[410] = 303170821;
        templates[411] = 85070336;
        templates[412] = 303174162;
        templates[413] = 303169536;
        templates[414] = 739381778;
        templates[415] = 303174144;
        templates[416] = 303170821;
        templates[417] = 85070336;
        templates[418] = 303174162;
        templates[419] = 303180800;
        templates[420] = 741081088;
        templates[422] = 1285;
        templates[423] = 83886080;
        templates[425] = 2894848;
        // Every int starts as the same packed value, so all cells outside the template share one
        // four-tile pattern.
        for (int i = 0; i < 400; i++) tileGrid[i] = 724249387;
        // Copy the 6-wide template into the grid (10 cells per row, starting at row 8, column 2)
        for (int i = 0; i < 144; i++) {
            // Example: i = 7 is template row 1, column 1, which goes to 1 + 2 + 10 + 80 = 93.
            int pos = i % 6 + 2 + i / 6 * 10 + 80;
            tileGrid[pos] = templates[i + region * 144];
        }
        // Two ints in packed row 32 are overwritten after the template, whatever the region.
        tileGrid[324] = 724239621;
        tileGrid[325] = 86715136;
        applyFlagTiles();
    }

    /**
     * Re-applies tile changes from one-off events after a town grid is rebuilt, so they persist:
     * armor bit 4 in region 0 and flag 7 in region 1 each set a tile to 21.
     */
    private void applyFlagTiles() {
        if (region == 0 && getArmorBit(4) != 0) setTile(9, 25, 21);
        if (region == 1 && getFlag(7) != 0) {
            setTile(13, 15, 21);
        }
    }

    // Extracts one bit field of the current area's packed cell entry
    private int areaField(int f) {
        // Areas are numbered row-major in rows of seven, so areaX must stay within 0..6 and the
        // index within areaData; area (3, 2) uses entry 17.
        int i = areaX + areaY * 7;
        if (f == 0) return (areaData[i] >> 28) & 15;
        if (f == 1) return (areaData[i] >> 24) & 15;
        if (f == 2) return (areaData[i] >> 20) & 15;
        if (f == 3) return (areaData[i] >> 12) & 255;
        if (f == 4) return (areaData[i] >> 8) & 15;
        if (f == 5) return areaData[i] & 255;
        return 0;
    }


    private void generateMaze()
    {
        int x, y;
        // The maze starts as all walls. Opening every odd row and column then leaves walls only at
        // the even/even pillars. Room (x, y) is maze[1 + 2y][1 + 2x], and the cells between rooms
        // are its links.
        int maze[][] = new int[11][11];
        int exits = areaField(0);
        // tileGroup is a multiple of four that selects a group of four tileIds: +0 floor, +1 and +2
        // variants, +3 path or wall. Only 0, 4 and 8 get extra passes below.
        int tileGroup = areaField(2) << 2;
        seed = areaField(5);

        {
            for (x = 0; x < 11; x++)
            {
                for (y = 0; y < 11; y++)
                {
                    maze[x][y] = 1;
                }
            }
        }
        for (x = 1; x < 10; x += 2)
        {
            for (y = 1; y < 10; y++)
            {
                maze[x][y] = 0;
            }
        }
        for (x = 1; x < 10; x += 2)
        {
            for (y = 1; y < 10; y++)
            {
                maze[y][x] = 0;
            }
        }
        {
            for (x = 2; x < 9; x += 2)
            {
                // Each pillar in row 2 closes one adjacent link in a seeded direction. The three
                // special areas force direction 3 at one pillar, so that link does not depend on
                // the seed.
                int dir = nextSeededRandom(4);
                if (areaX == 3 && areaY == 4 && x == 2)
                {
                    dir = 3;
                }
                if (areaX == 0 && areaY == 4 && x == 2)
                {
                    dir = 3;
                }
                if (areaX == 6 && areaY == 0 && x == 8)
                {
                    dir = 3;
                }
                // dirDy and dirDx are used as the row and column offsets of direction dir, and dir
                // is always 0 to 3 here.
                maze[2 + dirDy[dir]][x + dirDx[dir]] = 1;
            }
        }
        {
            for (y = 4; y < 9; y += 2)
            {
                for (x = 2; x < 9; x += 2)
                {
                    // For the lower pillars, direction 1 (left) becomes 3 (up), so each closes the
                    // link below, above or to its right.
                    int dir = nextSeededRandom(3);
                    if (dir == 1)
                    {
                        dir = 3;
                    }
                    if (maze[y + dirDy[dir]][x + dirDx[dir]] == 0)
                    {
                        maze[y + dirDy[dir]][x + dirDx[dir]] = 1;
                    }
                }
            }
        }
        {
            for (x = 0; x < 2; x++)
            {
                int dx, dy;
                do
                {
                    // Picks a pillar at even coordinates 2 to 8 and reopens its four links. In the
                    // special areas the pillar beside the special room is rejected by setting dx
                    // to -1, which rerolls.
                    dx = 2 + (nextSeededRandom(4) << 1);
                    dy = 2 + (nextSeededRandom(4) << 1);

                    if (areaX == 3 && areaY == 4 && dx == 2 && dy == 2)
                    {
                        dx = -1;
                    }
                    if (areaX == 0 && areaY == 4 && dx == 2 && dy == 2)
                    {
                        dx = -1;
                    }
                    if (areaX == 6 && areaY == 0 && dx == 8 && dy == 2)
                    {
                        dx = -1;
                    }

                }
                while (dx < 0);
                maze[dy][dx - 1] = 0;
                maze[dy][dx + 1] = 0;
                maze[dy - 1][dx] = 0;
                maze[dy + 1][dx] = 0;
            }
        }
        {
            int dx, dy;
            do
            {
                // Picks the corner pillar of a 2x2 group with coordinates 2 to 6. The twelve
                // cleared cells are the links around pillars (dx, dy) to (dx + 2, dy + 2).
                dx = 2 + (nextSeededRandom(3) << 1);
                dy = 2 + (nextSeededRandom(3) << 1);

                if (areaX == 3 && areaY == 4 && dx == 2 && dy == 2)
                {
                    dx = -1;
                }
                if (areaX == 0 && areaY == 4 && dx == 2 && dy == 2)
                {
                    dx = -1;
                }
                if (areaX == 6 && areaY == 0 && dx == 6 && dy == 2)
                {
                    dx = -1;
                }

            }
            while (dx < 0);
            maze[dy][dx - 1] = 0;
            maze[dy][dx + 1] = 0;
            maze[dy][dx + 3] = 0;
            maze[dy + 2][dx - 1] = 0;
            maze[dy + 2][dx + 1] = 0;
            maze[dy + 2][dx + 3] = 0;
            maze[dy - 1][dx] = 0;
            maze[dy + 1][dx] = 0;
            maze[dy + 3][dx] = 0;
            maze[dy - 1][dx + 2] = 0;
            maze[dy + 1][dx + 2] = 0;
            maze[dy + 3][dx + 2] = 0;
        }
        // Bits of exits open gaps on the outer border at the middle of each side: 1 bottom, 2 left,
        // 4 right, 8 top.
        if ((exits & 1) != 0)
        {
            maze[10][5] = 0;
        }
        if ((exits & 2) != 0)
        {
            maze[5][0] = 0;
        }
        if ((exits & 4) != 0)
        {
            maze[5][10] = 0;
        }
        if ((exits & 8) != 0)
        {
            maze[0][5] = 0;
        }
        {
            for (y = 0; y < 5; y++)
            {
                for (x = 0; x < 5; x++)
                {
                    int i, j;
                    for (j = 0; j < 7; j++)
                    {
                        for (i = 0; i < 7; i++)
                        {
                            // Each room starts as a 7x7 block of the floor tile. Open links then
                            // carve path tiles inward from the matching edge, with the four tests
                            // below reading the links above, below, left and right of room (x, y).
                            setTile(x * 7 + i, y * 7 + j, tileIds[tileGroup]);
                        }
                    }
                    if (tileGroup == 0)
                    {
                        // For tileGroup 0, each open side starts a winding path from the edge toward
                        // the room centre. It stops at the far side or when it meets tiles already
                        // carved, so paths from other sides join up.
                        if (maze[1 + (y << 1) - 1][1 + (x << 1)] == 0)
                        {
                            int dist = 0, x2 = 3, y2 = 0;
                            // The tiles beside the entrance at columns 2 and 4 are set first. The
                            // walker goes straight on even steps, and on odd steps moves left,
                            // right or forward, bouncing off columns 0 and 6.
                            setTile(x * 7 + 2, y * 7 + 0, tileIds[tileGroup + 3]);
                            setTile(x * 7 + 4, y * 7 + 0, tileIds[tileGroup + 3]);
                            while (y2 < 6 && getTile(x * 7 + x2, y * 7 + y2) != tileIds[tileGroup + 3])
                            {
                                setTile(x * 7 + x2, y * 7 + y2, tileIds[tileGroup + 3]);
                                if (dist == 0)
                                {
                                    y2++;
                                }
                                if (dist == 1)
                                {
                                    int dir = nextSeededRandom(3);
                                    if (dir < 2)
                                    {
                                        x2 += 1 - (dir << 1);
                                    }
                                    else
                                    {
                                        y2++;
                                    }
                                }
                                if (x2 == 0)
                                {
                                    x2 = 1;
                                    y2++;
                                }
                                if (x2 == 6)
                                {
                                    x2 = 5;
                                    y2++;
                                }
                                dist = 1 - dist;
                            }
                        }
                        if (maze[1 + (y << 1) + 1][1 + (x << 1)] == 0)
                        {
                            int dist = 0, x2 = 3, y2 = 6;
                            setTile(x * 7 + 2, y * 7 + 6, tileIds[tileGroup + 3]);
                            setTile(x * 7 + 4, y * 7 + 6, tileIds[tileGroup + 3]);
                            while (y2 > 0 && getTile(x * 7 + x2, y * 7 + y2) != tileIds[tileGroup + 3])
                            {
                                setTile(x * 7 + x2, y * 7 + y2, tileIds[tileGroup + 3]);
                                if (dist == 0)
                                {
                                    y2--;
                                }
                                if (dist == 1)
                                {
                                    int dir = nextSeededRandom(3);
                                    if (dir < 2)
                                    {
                                        x2 += 1 - (dir << 1);
                                    }
                                    else
                                    {
                                        y2--;
                                    }
                                }
                                // This walker moves upward, so a side bump steps it one row up.
                                if (x2 == 0)
                                {
                                    x2 = 1;
                                    y2--;
                                }
                                if (x2 == 6)
                                {
                                    x2 = 5;
                                    y2--;
                                }
                                dist = 1 - dist;
                            }
                        }
                        if (maze[1 + (y << 1)][1 + (x << 1) - 1] == 0)
                        {
                            int dist = 0, x2 = 0, y2 = 3;
                            setTile(x * 7 + 0, y * 7 + 2, tileIds[tileGroup + 3]);
                            setTile(x * 7 + 0, y * 7 + 4, tileIds[tileGroup + 3]);
                            while (x2 < 6 && getTile(x * 7 + x2, y * 7 + y2) != tileIds[tileGroup + 3])
                            {
                                setTile(x * 7 + x2, y * 7 + y2, tileIds[tileGroup + 3]);
                                if (dist == 0)
                                {
                                    x2++;
                                }
                                if (dist == 1)
                                {
                                    int dir = nextSeededRandom(3);
                                    if (dir < 2)
                                    {
                                        y2 += 1 - (dir << 1);
                                    }
                                    else
                                    {
                                        x2++;
                                    }
                                }
                                if (y2 == 0)
                                {
                                    y2 = 1;
                                    x2++;
                                }
                                if (y2 == 6)
                                {
                                    y2 = 5;
                                    x2++;
                                }
                                dist = 1 - dist;
                            }
                        }
                        if (maze[1 + (y << 1)][1 + (x << 1) + 1] == 0)
                        {
                            int dist = 0, x2 = 6, y2 = 3;
                            setTile(x * 7 + 6, y * 7 + 2, tileIds[tileGroup + 3]);
                            setTile(x * 7 + 6, y * 7 + 4, tileIds[tileGroup + 3]);
                            while (x2 > 0 && getTile(x * 7 + x2, y * 7 + y2) != tileIds[tileGroup + 3])
                            {
                                setTile(x * 7 + x2, y * 7 + y2, tileIds[tileGroup + 3]);
                                if (dist == 0)
                                {
                                    x2--;
                                }
                                if (dist == 1)
                                {
                                    int dir = nextSeededRandom(3);
                                    if (dir < 2)
                                    {
                                        y2 += 1 - (dir << 1);
                                    }
                                    else
                                    {
                                        x2--;
                                    }
                                }
                                if (y2 == 0)
                                {
                                    y2 = 1;
                                    x2--;
                                }
                                if (y2 == 6)
                                {
                                    y2 = 5;
                                    x2--;
                                }
                                dist = 1 - dist;
                            }
                        }
                    }
                    else
                    {
                        if (maze[1 + (y << 1) - 1][1 + (x << 1)] == 0)
                        {
                            for (j = 0; j < 5; j++)
                            {
                                // Other tile groups carve a corridor row by row with a random
                                // width 0 to 4 (2 at the edge row). A width w covers columns 3 - w
                                // / 2 to 3 - w / 2 + w, so 3 covers columns 2 to 5.
                                int width = j == 0 ? 2 : nextSeededRandom(5);
                                for (i = 3 - width / 2; i < 3 - width / 2 + width + 1; i++)
                                {
                                    setTile(x * 7 + i, y * 7 + j, tileIds[tileGroup + 3]);
                                }
                            }
                        }
                        if (maze[1 + (y << 1) + 1][1 + (x << 1)] == 0)
                        {
                            for (j = 2; j < 7; j++)
                            {
                                int width = j == 6 ? 2 : nextSeededRandom(5);
                                for (i = 3 - (width + 1) / 2; i < 3 - (width + 1) / 2 + width + 1; i++)
                                {
                                    setTile(x * 7 + i, y * 7 + j, tileIds[tileGroup + 3]);
                                }
                            }
                        }
                        if (maze[1 + (y << 1)][1 + (x << 1) - 1] == 0)
                        {
                            for (i = 0; i < 5; i++)
                            {
                                int width = i == 0 ? 2 : nextSeededRandom(5);
                                for (j = 3 - width / 2; j < 3 - width / 2 + width + 1; j++)
                                {
                                    setTile(x * 7 + i, y * 7 + j, tileIds[tileGroup + 3]);
                                }
                            }
                        }
                        if (maze[1 + (y << 1)][1 + (x << 1) + 1] == 0)
                        {
                            for (i = 2; i < 7; i++)
                            {
                                int width = i == 6 ? 2 : nextSeededRandom(5);
                                for (j = 3 - (width + 1) / 2; j < 3 - (width + 1) / 2 + width + 1; j++)
                                {
                                    setTile(x * 7 + i, y * 7 + j, tileIds[tileGroup + 3]);
                                }
                            }
                        }
                        if (y > 0 && x > 0)
                        {
                            // When all four links around a corner pillar are open, the 2x2 corner
                            // of the room is carved too.
                            if (maze[1 + (y << 1) - 1][1 + (x << 1)] == 0 && maze[1 + ((y - 1) << 1)][1 + (x << 1) - 1] == 0 &&
                                    maze[1 + (y << 1)][1 + (x << 1) - 1] == 0 && maze[1 + (y << 1) - 1][1 + ((x - 1) << 1)] == 0)
                            {
                                for (j = 0; j < 2; j++)
                                {
                                    for (i = 0; i < 2; i++)
                                    {
                                        setTile(x * 7 + i, y * 7 + j, tileIds[tileGroup + 3]);
                                    }
                                }
                            }
                        }
                        if (y > 0 && x < 4)
                        {
                            if (maze[1 + (y << 1) - 1][1 + (x << 1)] == 0 && maze[1 + ((y - 1) << 1)][1 + (x << 1) + 1] == 0 &&
                                    maze[1 + (y << 1)][1 + (x << 1) + 1] == 0 && maze[1 + (y << 1) - 1][1 + ((x + 1) << 1)] == 0)
                            {
                                for (j = 0; j < 2; j++)
                                {
                                    for (i = 5; i < 7; i++)
                                    {
                                        setTile(x * 7 + i, y * 7 + j, tileIds[tileGroup + 3]);
                                    }
                                }
                            }
                        }
                        if (y < 4 && x > 0)
                        {
                            if (maze[1 + (y << 1) + 1][1 + (x << 1)] == 0 && maze[1 + ((y + 1) << 1)][1 + (x << 1) - 1] == 0 &&
                                    maze[1 + (y << 1)][1 + (x << 1) - 1] == 0 && maze[1 + (y << 1) + 1][1 + ((x - 1) << 1)] == 0)
                            {
                                for (j = 5; j < 7; j++)
                                {
                                    for (i = 0; i < 2; i++)
                                    {
                                        setTile(x * 7 + i, y * 7 + j, tileIds[tileGroup + 3]);
                                    }
                                }
                            }
                        }
                        if (y < 4 && x < 4)
                        {
                            if (maze[1 + (y << 1) + 1][1 + (x << 1)] == 0 && maze[1 + ((y + 1) << 1)][1 + (x << 1) + 1] == 0 &&
                                    maze[1 + (y << 1)][1 + (x << 1) + 1] == 0 && maze[1 + (y << 1) + 1][1 + ((x + 1) << 1)] == 0)
                            {
                                for (j = 5; j < 7; j++)
                                {
                                    for (i = 5; i < 7; i++)
                                    {
                                        setTile(x * 7 + i, y * 7 + j, tileIds[tileGroup + 3]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Group 0: about one floor tile in sixteen becomes variant +2.
        if (tileGroup == 0)
        {
            for (y = 0; y < 35; y++)
            {
                for (x = 0; x < 35; x++)
                {
                    if (getTile(x, y) == tileIds[tileGroup] && (nextSeededRandom(16) == 0))
                    {
                        setTile(x, y, tileIds[tileGroup + 2]);
                    }
                }
            }
        }
        // Group 4: a cell whose eight neighbours are all path tiles becomes floor, with one chance
        // in six.
        if (tileGroup == 4)
        {
            for (y = 1; y < 34; y++)
            {
                for (x = 1; x < 34; x++)
                {
                    if (nextSeededRandom(6) == 0 && getTile(x - 1, y - 1) == tileIds[tileGroup + 3] && getTile(x, y - 1) == tileIds[tileGroup + 3] &&
                            getTile(x + 1, y - 1) == tileIds[tileGroup + 3] && getTile(x - 1, y) == tileIds[tileGroup + 3] &&
                            getTile(x + 1, y) == tileIds[tileGroup + 3] &&
                            getTile(x - 1, y + 1) == tileIds[tileGroup + 3] && getTile(x, y + 1) == tileIds[tileGroup + 3] &&
                            getTile(x + 1, y + 1) == tileIds[tileGroup + 3])
                    {
                        setTile(x, y, tileIds[tileGroup]);
                    }
                }
            }
        }
        if (tileGroup == 8)
        {
            // The loop stops at 34 so x+1 and y+1 stay on the map; the 2x2 block uses four tiles
            // in a row starting at tileIds[tileGroup+1].
            for (y = 0; y < 34; y++)
            {
                for (x = 0; x < 34; x++)
                {
                    if (getTile(x, y) == tileIds[tileGroup] && getTile(x + 1, y) == tileIds[tileGroup] && getTile(x, y + 1) == tileIds[tileGroup] &&
                            getTile(x + 1, y + 1) == tileIds[tileGroup])
                    {
                        setTile(x, y, tileIds[tileGroup + 1]);
                        setTile(x + 1, y, tileIds[tileGroup + 1] + 1);
                        setTile(x, y + 1, tileIds[tileGroup + 1] + 2);
                        setTile(x + 1, y + 1, tileIds[tileGroup + 1] + 3);
                    }
                }
            }
        }
        // Fixed features per area: warp tiles 11 and 12, gates in rows 16 to 18 at area edges
        // whose middle tile changes once flag 1 or flag 3 is set, and a block near the top of area
        // (3, 2) whose tiles 39 to 42 are arranged by flag 2.
        if (areaX == 6 && areaY == 3)
        {
            setTile(17, 17, 11);
            for (y = 16; y < 19; y++)
            {
                setTile(0, y, 14);
                setTile(0 + 1, y, 14);
            }
            if (getFlag(1) != 0)
            {
                setTile(0, 17, 2);
                setTile(0 + 1, 17, 2);
            }
            setTile(0 + 2, 17, 2);
        }
        if (areaX == 5 && areaY == 3)
        {
            for (y = 16; y < 19; y++)
            {
                setTile(35 - 1, y, 14);
                setTile(35 - 2, y, 14);
            }
            if (getFlag(1) != 0)
            {
                setTile(35 - 1, 17, 2);
                setTile(35 - 2, 17, 2);
            }
            setTile(35 - 3, 17, 2);
        }
        if (areaX == 3 && areaY == 2)
        {
            setTile(17, 17, 11);
            for (y = 0; y < 4; y++)
            {
                for (x = 16; x < 19; x++)
                {
                    setTile(x, y, 0);
                }
            }
            setTile(15, 0, 38);
            setTile(19, 0, 38);
            setTile(18, 1, 38);
            if (getFlag(2) == 0)
            {
                setTile(16, 1, 39);
                setTile(17, 1, 40);
                setTile(16, 2, 41);
                setTile(17, 2, 42);
            }
            else
            {
                setTile(16, 1, 39);
                setTile(18, 1, 40);
                setTile(16, 2, 41);
                setTile(18, 2, 42);
            }
            for (y = 16; y < 19; y++)
            {
                setTile(0, y, 14);
                setTile(0 + 1, y, 14);
            }
            if (getFlag(3) != 0)
            {
                setTile(0, 17, 13);
                setTile(0 + 1, 17, 13);
            }
            setTile(0 + 2, 17, 2);
        }
        if (areaX == 2 && areaY == 2)
        {
            for (y = 16; y < 19; y++)
            {
                setTile(35 - 1, y, 14);
                setTile(35 - 2, y, 14);
            }
            if (getFlag(3) != 0)
            {
                setTile(35 - 1, 17, 13);
                setTile(35 - 2, 17, 13);
            }
            setTile(35 - 3, 17, 0);
        }
        if (areaX == 0 && areaY == 0)
        {
            setTile(3, 3, 12);
        }
        if (areaX == 6 && areaY == 2)
        {
            for (y = 30; y < 33; y++)
            {
                for (x = 30; x < 33; x++)
                {
                    setTile(x, y, 0);
                }
            }
            if (getWeaponBit(5) != 0)
            {
                setTile(31, 31, 21);
            }
            else
            {
                setTile(31, 31, 20);
            }
        }
        if (areaX == 3 && areaY == 0)
        {
            for (y = 2; y < 5; y++)
            {
                for (x = 30; x < 33; x++)
                {
                    setTile(x, y, 0);
                }
            }
            if (getArmorBit(5) != 0)
            {
                setTile(31, 3, 21);
            }
            else
            {
                setTile(31, 3, 20);
            }
        }
        // One 7x7 room layout per row, four bits per tile
        int last[] =
        {
            71582720, 1127297856, 1125323584, 1093808448, 68359168, 70464512, 70464512
        };
        int num = 3, offset = 0;
        if (areaX == 3 && areaY == 4)
        {
            num = 0;
        }
        if (areaX == 0 && areaY == 4)
        {
            num = 1;
        }
        if (areaX == 6 && areaY == 0)
        {
            num = 2;
            offset = 4;
        }
        // In the three special areas room num is laid out from last[], where column x uses bits 4
        // * (7 - x) of row y, mapped through tileIds[16 + 5 * num + nibble].
        if (num < 3)
        {
            for (y = 0; y < 7; y++)
            {
                for (x = 0; x < 7; x++)
                {
                    setTile(x + offset * 7, y, tileIds[16 + 5 * num + ((last[y] >> (4 * (7 - x))) & 0xf)]);
                }
            }
            // The centre tile is set to 21 when countItem is nonzero, otherwise to 20 if the
            // flag is set, and is left as laid out if neither holds.
            if (countItem(10 + num) != 0)
            {
                setTile(3 + offset * 7, 3, 21);
            }
            else if (getFlag(1 + num) != 0)
            {
                setTile(3 + offset * 7, 3, 20);
            }
        }
        // The treasure block starts at a seeded block and walks forward row by row, wrapping,
        // until its centre holds one of the group's four tiles. This skips blocks whose centre was
        // given a special tile.
        treasureItem = 1 + nextSeededRandom(6);
        treasureX = nextSeededRandom(5);
        treasureY = nextSeededRandom(5);
        while (true)
        {
            int tile = getTile(7 * treasureX + 3, 7 * treasureY + 3);
            if (tile == tileIds[tileGroup] || tile == tileIds[tileGroup + 1] || tile == tileIds[tileGroup + 2] || tile == tileIds[tileGroup + 3])
            {
                break;
            }
            treasureX++;
            if (treasureX > 4)
            {
                treasureX = 0;
                treasureY++;
            }
            if (treasureY > 4)
            {
                treasureY = 0;
            }
        }
        // A 3x3 patch of path around the treasure centre keeps it reachable from the carved paths.
        for (y = 7 * treasureY + 2; y < 7 * treasureY + 5; y++)
        {
            for (x = 7 * treasureX + 2; x < 7 * treasureX + 5; x++)
            {
                setTile(x, y, tileIds[tileGroup + 3]);
            }
        }
        // The area flag decides between tile 21 and tile 20 at the chosen room's centre.
        if (getAreaFlag(areaX, areaY) != 0)
        {
            setTile(7 * treasureX + 3, 7 * treasureY + 3, 21);
        }
        else
        {
            setTile(7 * treasureX + 3, 7 * treasureY + 3, 20);
        }
        // Group 0: floor tiles next to a path become variant +1, which edges the paths.
        if (tileGroup == 0)
        {
            for (y = 0; y < 35; y++)
            {
                for (x = 0; x < 35; x++)
                {
                    if (getTile(x, y) == tileIds[tileGroup] && (getTile(x, y - 1) == tileIds[tileGroup + 3] || getTile(x, y + 1) == tileIds[tileGroup + 3] ||
                                                            getTile(x - 1, y) == tileIds[tileGroup + 3] || getTile(x + 1, y) == tileIds[tileGroup + 3]))
                    {
                        setTile(x, y, tileIds[tileGroup + 1]);
                    }
                }
            }
        }
    }

    private int getAreaFlag(int i, int j)
    {
        // Areas are numbered i + j*7 and packed 32 per int; area (3,4) is bit 31 of word 0 and
        // area (4,4) is bit 0 of word 1.
        return ((areaFlags[(i + j * 7) / 32] >> ((i + j * 7) % 32)) & 0x1);
    }

    private void setAreaFlag(int i, int j)
    {
        areaFlags[(i + j * 7) / 32] |= 1 << ((i + j * 7) % 32);
    }

    private int getTile(int x, int y)
    {
        int packed, tile, byteIndex, border = 0;
        // Coordinates outside 0 to 34 are clamped to the nearest edge cell, and border is set so
        // the check below can adjust the tile.
        if (y <= -1)
        {
            y = 0;
            border = 1;
        }
        if (y >= 35)
        {
            y = 34;
            border = 1;
        }
        if (x <= -1)
        {
            x = 0;
            border = 1;
        }
        if (x >= 35)
        {
            x = 34;
            border = 1;
        }
        // Four tiles per int, ten ints per row
        packed = tileGrid[((x + x / 7) / 4) + (y + y / 7) * 10];
        // Example: x 10 becomes 10 + 1 = 11, which is int 2, byte 3 of its row, and y 8 becomes
        // packed row 9.
        byteIndex = (x + x / 7) % 4;
        if (byteIndex == 0)
        {
            packed >>= 24;
        }
        if (byteIndex == 1)
        {
            packed >>= 16;
        }
        if (byteIndex == 2)
        {
            packed >>= 8;
        }
        tile = packed & 0xff;
        // Tiles 39 to 42 read through a clamp are returned as 38.
        if (border == 1)
        {
            if (tile == 39 || tile == 40 || tile == 41 || tile == 42)
            {
                tile = 38;
            }
        }
        return tile;
    }

    /**
     * Applies story state to the shown tile. Before flag 1, tiles 14 and 16 show as 18, before
     * flag 2 tile 2 shows as 0, and before flag 3 tile 43 shows as 44. Tiles 14, 16, 18, 49 and 51
     * alternate with the next id every 4 frames. Walking tests this value, so the substitutions
     * also decide what blocks the player.
     */
    private int getTileForDraw(int i, int j)
    {
        int tile = getTile(i, j);
        if (getFlag(1) == 0 && (tile == 14 || tile == 16))
        {
            tile = 18;
        }
        if (getFlag(2) == 0 && tile == 2)
        {
            tile = 0;
        }
        if (getFlag(3) == 0 && tile == 43)
        {
            tile = 44;
        }
        if (tile == 14 || tile == 16 || tile == 18 || tile == 49 || tile == 51)
        {
            tile = tile + ((animFrame / 4) % 2);
        }
        return tile;
    }


    // Stores one byte into the grid that packs four cells into each int, ten ints per row.
    private void setTile(int x, int y, int tile) {
        int column = (x + x / 7) / 4;
        int row = y + y / 7;
        int byteIndex = (x + x / 7) % 4;
        int packed = this.tileGrid[column + row * 10];
        if (byteIndex == 0) {
            // Cell 0 is the top byte; the mask keeps the other three cells and the shift drops any
            // bits of tile above eight.
            packed = (packed & 0xFFFFFF) + (tile << 24 & 0xFF000000);
        }
        if (byteIndex == 1) {
            packed = (packed & 0xFF00FFFF) + (tile << 16 & 0xFF0000);
        }
        if (byteIndex == 2) {
            packed = (packed & 0xFFFF00FF) + (tile << 8 & 0xFF00);
        }
        if (byteIndex == 3) {
            packed = (packed & 0xFFFFFF00) + (tile & 0xFF);
        }
        this.tileGrid[column + row * 10] = packed;
    }

    // Orders the three enemy slots and the player (slot 3) by a random initiative roll; 4 marks an empty place.
    private void rollTurnOrder(int bonus) {
        int[] scores = new int[4];
        for (int i = 0; i < 3; ++i) {
            if (enemyIds[i] < 0) {
                scores[i] = 0;
                continue;
            }
            // Enemy scores are 1 to (agility + enemy agility), and the player's fixed score is
            // agility + 1, or 65535 to act first. For example, agility 10 against type 0 (agility
            // 5) gives enemies 1 to 15 against 11.
            scores[i] = randomBelow(agility + enemyStats[enemyIds[i] * 5 + 3]) + 1;
        }
        scores[3] = agility + 1;
        if (bonus > 0) {
            scores[3] = 0xFFFF;
        }
        for (int i = 0; i < 4; ++i) {
            int best = 4;
            for (int j = 0; j < 4; ++j) {
                // Each pass takes the highest remaining score, with the earlier slot winning ties.
                // Empty or used entries (score 0) are never taken, so leftover places get 4.
                if (scores[j] <= 0 || (best <= 3 && scores[best] >= scores[j])) continue;
                best = j;
            }
            actionQueue[i] = best;
            if (best >= 4) continue;
            scores[best] = 0;
        }
    }

    private void resetSound() {
        // The player object is created on first use; later calls keep it and only set restartTrack.
        if (this.soundPlayer == null) {
            this.soundPlayer = new MidiPlayer();
        } else {
            this.restartTrack = true;
        }
        // -1 in pendingTrack, lastTrack and trackRepeats marks "unset".
        this.pendingTrack = -1;
        this.soundBusy = 0;
        this.lastTrack = -1;
        this.trackRepeats = -1;
    }

    private void queueTrack(int track, int repeats) {
        this.pendingTrack = track;
        // A repeats of 0 means no end; it is stored as Integer.MAX_VALUE so comparisons against
        // it never expire.
        if (repeats == 0) {
            repeats = Integer.MAX_VALUE;
        }
        this.trackRepeats = repeats;
    }

    /**
     * Errors from the player are ignored, including a player not yet created by resetSound.
     */
    private void stopSound() {
        try {
            this.soundPlayer.stopTrack();
        }
        catch (Exception e) {
        }
    }

    /**
     * The first hide after markStarted only raises hideCount to 2. Later hides pause the game and
     * stop the music, and the left soft key resumes it.
     */
    protected final void hideNotify() {
        if (hideCount == 1) {
            ++hideCount;
            return;
        }
        if (!this.hidden) {
            if (this.soundOn == 1) {
                this.stopSound();
                // soundBusy is set only when sound was on, so a track that was never playing is not
                // marked.
                this.soundBusy = 1;
            }
            this.hidden = true;
        }
    }

    protected final void showNotify() {
    }

    private static String[] splitLines(String text, int start, int end) {
        byte[] bytes = GameScreen.readResource(text, 0, -1);
        // Splits a UTF-8 resource at LF or CRLF, skipping the first three bytes of the file. A
        // final line without a line end is not added.
        int token = 3;
        Vector collected = new Vector(5);
        for (int index = 0; index < bytes.length; ++index) {
            // A CR is taken as the first byte of a CRLF pair; the ++ here and the loop's ++ move
            // past the LF, and the next line starts after it.
            if (bytes[index] == 13) {
                collected.addElement(GameScreen.decodeUtf8(bytes, token, index));
                token = ++index + 1;
                continue;
            }
            if (bytes[index] != 10) continue;
            collected.addElement(GameScreen.decodeUtf8(bytes, token, index));
            token = index + 1;
        }
        String[] result = new String[collected.size()];
        for (int index = 0; index < result.length; ++index) {
            result[index] = (String)collected.elementAt(index);
        }
        collected.removeAllElements();
        return result;
    }

    /**
     * Reads the whole resource through getResourceStream, stopping early only when endMarker is
     * not -1. Any error returns null, including the null stream returned before markStarted.
     */
    private static byte[] readResource(String resourceName, int startOffset, int endMarker) {
        byte[] chunk = new byte[5120];
        Random rng = new Random(GameScreen.currentTimeMillisIfEnabled());
        Class anchor = rng.getClass();
        InputStream input = GameScreen.getResourceStream(anchor, resourceName);
        try {
            int available;
            input.skip(startOffset);
            if ((available = input.available()) <= 0) {
                available = 1024;
            }
            int total = 0;
            ByteArrayOutputStream output = new ByteArrayOutputStream(available);
            while ((available = input.read(chunk)) > 0) {
                output.write(chunk, 0, available);
                if (endMarker != -1 && (total += available) == endMarker - startOffset) break;
            }
            byte[] result = output.toByteArray();
            output.close();
            input.close();
            return result;
        }
        catch (Exception exception) {
            return null;
        }
    }

    private static String decodeUtf8(byte[] bytes, int start, int end) {
        String decoded = null;
        try {
            decoded = new String(bytes, start, end - start, "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return decoded.toString();
    }

    private void setMode(int state) {
        this.bottomBarState = state;
    }

    /**
     * Each icon loads on its own, so a missing file leaves only that entry null.
     */
    private void loadIcons() {
        for (int i = 0; i < this.iconImages.length; ++i) {
            try {
                this.iconImages[i] = Image.createImage("/add/add" + i + ".png");
                continue;
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Numeric anchors are Graphics constants: 20 TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT, 40
     * BOTTOM|RIGHT. 14728323 is 0xE0BC83, the beige (224, 188, 131) that drawPanel also uses.
     */
    private void drawBackground(Graphics g) {
        g.setColor(14728323);
        g.fillRect(0, this.offsetY, 240, 240);
        g.drawImage(this.iconImages[0], 0, this.offsetY, 20);
        g.drawImage(this.iconImages[1], 240, this.offsetY, 24);
        g.drawImage(this.iconImages[2], 0, this.offsetY + 240, 36);
        g.drawImage(this.iconImages[3], 240, this.offsetY + 240, 40);
        g.drawImage(this.iconImages[4], this.iconImages[0].getWidth(), this.offsetY, 20);
        g.drawImage(this.iconImages[5], 0, this.offsetY + this.iconImages[0].getHeight(), 20);
        g.drawImage(this.iconImages[6], 240, this.offsetY + this.iconImages[1].getHeight(), 24);
        g.drawImage(this.iconImages[7], this.iconImages[2].getWidth(), this.offsetY + 240, 36);
    }

    /**
     * Tiles iconImages[16] over the board, with one extra row and column covering the remainder
     * when 240 is not a multiple of the tile size.
     */
    private void drawTiledBackground(Graphics g) {
        this.clearScreen(g);
        g.setClip(0, this.offsetY, 240, 240);
        int tileWidth = this.iconImages[16].getWidth();
        int tileHeight = this.iconImages[16].getHeight();
        int columnCount = 240 / tileWidth + 1;
        int rowCount = 240 / tileHeight + 1;
        for (int row = 0; row <= rowCount; ++row) {
            for (int column = 0; column <= columnCount; ++column) {
                g.drawImage(this.iconImages[16], column * tileWidth, row * tileHeight, 20);
            }
        }
    }

    /**
     * Panel behind the menus and shop lists, built from corner and edge images around a filled
     * beige rectangle centred on the board.
     */
    private void drawPanel(Graphics g) {
        g.setColor(224, 188, 131);
        int bodyWidth = this.iconImages[2].getWidth() + this.iconImages[26].getWidth() + this.iconImages[31].getWidth();
        int bodyHeight = this.iconImages[26].getHeight() + this.iconImages[30].getHeight() + this.iconImages[1].getHeight();
        int totalHeight = this.iconImages[29].getHeight() + this.iconImages[27].getHeight() + this.iconImages[28].getHeight() + this.iconImages[2].getHeight();
        int topY = this.offsetY + 120 - totalHeight / 2;
        g.fillRect(120 - bodyWidth / 2, topY + 23, bodyWidth, bodyHeight);
        g.drawImage(this.iconImages[28], 120 - bodyWidth / 2, topY, 20);
        g.drawImage(this.iconImages[1], 120 + bodyWidth / 2, topY + 23, 24);
        int sideY = topY + this.iconImages[28].getHeight();
        g.drawImage(this.iconImages[27], 120 - bodyWidth / 2, sideY, 20);
        g.drawImage(this.iconImages[32], 120 - bodyWidth / 2 + this.iconImages[27].getWidth(), sideY, 20);
        g.drawImage(this.iconImages[27], 120 - bodyWidth / 2, sideY, 20);
        g.drawImage(this.iconImages[29], 120 - bodyWidth / 2, sideY + this.iconImages[27].getHeight(), 20);
        g.drawImage(this.iconImages[2], 120 - bodyWidth / 2, sideY + this.iconImages[27].getHeight() + this.iconImages[29].getHeight(), 20);
        g.drawImage(this.iconImages[30], 120 + bodyWidth / 2, sideY + this.iconImages[1].getHeight() - 7, 24);
        g.drawImage(this.iconImages[26], 120 + bodyWidth / 2, sideY + this.iconImages[1].getHeight() - 7 + this.iconImages[30].getHeight(), 24);
        g.drawImage(this.iconImages[31], 120 - bodyWidth / 2 + this.iconImages[2].getWidth(), this.offsetY + 120 - totalHeight / 2 + 23 + bodyHeight, 36);
    }

    /**
     * Centred frame used for confirm boxes and the pause screen, built like drawPanel from corner
     * and edge pieces.
     */
    private void drawFrame(Graphics g) {
        g.setColor(206, 166, 103);
        int bodyWidth = this.iconImages[17].getWidth() + this.iconImages[21].getWidth() + this.iconImages[18].getWidth();
        int bodyHeight = this.iconImages[17].getHeight() + this.iconImages[23].getHeight() + this.iconImages[19].getHeight();
        g.fillRect(120 - bodyWidth / 2, this.offsetY + 120 - bodyHeight / 2, bodyWidth, bodyHeight);
        g.drawImage(this.iconImages[17], 120 - bodyWidth / 2, this.offsetY + 120 - bodyHeight / 2, 20);
        g.drawImage(this.iconImages[18], 120 + bodyWidth / 2, this.offsetY + 120 - bodyHeight / 2, 24);
        g.drawImage(this.iconImages[19], 120 - bodyWidth / 2, this.offsetY + 120 + bodyHeight / 2, 36);
        g.drawImage(this.iconImages[20], 120 + bodyWidth / 2, this.offsetY + 120 + bodyHeight / 2, 40);
        g.drawImage(this.iconImages[21], 120 - bodyWidth / 2 + this.iconImages[17].getWidth(), this.offsetY + 120 - bodyHeight / 2, 20);
        g.drawImage(this.iconImages[22], 120 - bodyWidth / 2, this.offsetY + 120 - bodyHeight / 2 + this.iconImages[17].getHeight(), 20);
        g.drawImage(this.iconImages[23], 120 + bodyWidth / 2, this.offsetY + 120 - bodyHeight / 2 + this.iconImages[18].getHeight(), 24);
        g.drawImage(this.iconImages[24], 120 - bodyWidth / 2 + this.iconImages[19].getWidth(), this.offsetY + 120 + bodyHeight / 2, 36);
    }

    /**
     * Draws black bold text, then restores the regular font so later strings are unaffected.
     */
    private void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(this.boldFont);
        g.setColor(0, 0, 0);
        g.drawString(text, x, y, anchor);
        g.setFont(this.font);
    }

    /**
     * A light copy one pixel to the right under grey text, leaving the colour black afterwards.
     */
    private static void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(250, 223, 180);
        g.drawString(text, x + 1, y, anchor);
        g.setColor(74, 70, 59);
        g.drawString(text, x, y, anchor);
        g.setColor(0, 0, 0);
    }

    /**
     * Eight light copies around the position plus one in the centre, then black on top. The anchor
     * used is always 17, TOP|HCENTER.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(255, 244, 153);
        for (int dx = -1; dx <= 1; ++dx) {
            for (int dy = -1; dy <= 1; ++dy) {
                g.drawString(text, x + dx, y + dy, 17);
            }
        }
        g.setColor(0, 0, 0);
        g.drawString(text, x, y, 17);
    }

    /**
     * With selected true, no row is highlighted. The save and return confirmations use this as
     * their background.
     */
    private void drawMenu(Graphics g, boolean selected) {
        this.drawTiledBackground(g);
        this.drawPanel(g);
        g.setClip(20, this.offsetY + 10, this.iconImages[38].getWidth() / 5, this.iconImages[38].getHeight());
        // iconImages[38] holds five title frames. The field menu shows frame 1, items 0, settings
        // 2, status 3 and equipment 4.
        g.drawImage(this.iconImages[38], 20 - this.iconImages[38].getWidth() / 5, this.offsetY + 10, 20);
        String hpText = this.statusLabels[1] + GameScreen.padLeft(this.hp, 3) + "/" + GameScreen.padLeft(this.maxHp, 3);
        String mpText = this.statusLabels[2] + GameScreen.padLeft(this.mp, 3) + "/" + GameScreen.padLeft(this.maxMp, 3);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0, 0, 0);
        g.drawString(hpText, 120 - this.iconImages[37].getWidth() / 2, this.offsetY + 45, 20);
        g.drawString(mpText, 120 + this.iconImages[37].getWidth() / 2, this.offsetY + 45, 24);
        int top = this.offsetY + 45 + this.font.getHeight();
        for (int i = 0; i < 6; ++i) {
            if (i == this.choice && !selected) {
                g.drawImage(this.iconImages[36], this.screenWidth / 2, top + i * this.iconImages[37].getHeight() + i, 17);
                this.drawText(g, menuLabels[i], this.screenWidth / 2, top + i * this.iconImages[37].getHeight() + i + 3, 17);
                continue;
            }
            g.drawImage(this.iconImages[37], this.screenWidth / 2, top + i * this.iconImages[37].getHeight() + i, 17);
            GameScreen.drawShadowText(g, menuLabels[i], this.screenWidth / 2, top + i * this.iconImages[37].getHeight() + i + 4, 17);
        }
    }

    private void updateStatusValues() {
        // Level is derived from the stats as (maxHp + maxMp + strength + defense + agility) / 20 -
        // 4. The starting 60 + 0 + 20 + 12 + 10 = 102 gives level 1, shown as "001".
        int level = (this.maxHp + this.maxMp + this.strength + this.defense + this.agility) / 20 - 4;
        String padded = "0000" + level;
        this.statusValues[0] = padded.substring(padded.length() - 3, padded.length());
        this.statusValues[1] = GameScreen.padLeft(this.hp, 3) + "/" + GameScreen.padLeft(this.maxHp, 3);
        this.statusValues[2] = GameScreen.padLeft(this.mp, 3) + "/" + GameScreen.padLeft(this.maxMp, 3);
        this.statusValues[3] = GameScreen.padLeft(this.strength, 4);
        this.statusValues[4] = GameScreen.padLeft(this.defense, 4);
        this.statusValues[5] = GameScreen.padLeft(this.agility, 4);
        this.statusValues[6] = GameScreen.padLeft(this.gold, 4);
    }

    private void drawStats(Graphics g) {
        this.drawTiledBackground(g);
        this.drawPanel(g);
        g.setClip(20, this.offsetY + 10, this.iconImages[38].getWidth() / 5, this.iconImages[38].getHeight());
        g.drawImage(this.iconImages[38], 20 - this.iconImages[38].getWidth() / 5 * 3, this.offsetY + 10, 20);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.updateStatusValues();
        g.setColor(0, 0, 0);
        int rightX = this.screenWidth / 2 + this.iconImages[40].getWidth() / 2;
        g.drawImage(this.iconImages[42], this.screenWidth / 2 - this.iconImages[40].getWidth() / 2, this.offsetY + 55, 20);
        // Rows 0 to 2 use the wide image iconImages[41] and rows 3 to 6 use iconImages[40]. Each
        // row shows its own frame of the seven-frame icon strip iconImages[39].
        for (int row = 0; row < this.statusLabels.length; ++row) {
            if (row > 2) {
                g.drawImage(this.iconImages[40], rightX, this.offsetY + 55 + row * this.iconImages[40].getHeight() + row, 24);
                g.drawString(this.statusLabels[row], rightX - this.iconImages[40].getWidth() + 25, this.offsetY + 57 + row * this.iconImages[40].getHeight() + row, 20);
                g.drawString(this.statusValues[row], rightX - 5, this.offsetY + 57 + row * this.iconImages[40].getHeight() + row, 24);
                g.setClip(rightX - this.iconImages[40].getWidth() + 2, this.offsetY + 57 + row * this.iconImages[40].getHeight() + row, this.iconImages[39].getWidth() / 7, this.iconImages[39].getHeight());
                g.drawImage(this.iconImages[39], rightX - this.iconImages[40].getWidth() + 2 - row * this.iconImages[39].getWidth() / 7, this.offsetY + 57 + row * this.iconImages[40].getHeight() + row, 20);
            } else {
                g.drawImage(this.iconImages[41], rightX, this.offsetY + 55 + row * this.iconImages[40].getHeight() + row, 24);
                g.drawString(this.statusLabels[row], rightX - this.iconImages[41].getWidth() + 25, this.offsetY + 57 + row * this.iconImages[41].getHeight() + row, 20);
                g.drawString(this.statusValues[row], rightX - 5, this.offsetY + 57 + row * this.iconImages[41].getHeight() + row, 24);
                g.setClip(rightX - this.iconImages[41].getWidth() + 2, this.offsetY + 57 + row * this.iconImages[41].getHeight() + row, this.iconImages[39].getWidth() / 7, this.iconImages[39].getHeight());
                g.drawImage(this.iconImages[39], rightX - this.iconImages[41].getWidth() + 2 - row * this.iconImages[39].getWidth() / 7, this.offsetY + 57 + row * this.iconImages[41].getHeight() + row, 20);
            }
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
    }

    private void drawSettings(Graphics g) {
        this.drawTiledBackground(g);
        this.drawPanel(g);
        g.setClip(20, this.offsetY + 10, this.iconImages[38].getWidth() / 5, this.iconImages[38].getHeight());
        g.drawImage(this.iconImages[38], 20 - (this.iconImages[38].getWidth() / 5 << 1), this.offsetY + 10, 20);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.choice == 0) {
            g.drawImage(this.iconImages[8], this.screenWidth / 2, 130, 3);
            g.drawImage(this.iconImages[9], this.screenWidth / 2, 200, 3);
            g.setClip(this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2, 129 - this.iconImages[33].getHeight() / 4, this.iconImages[33].getWidth() / 2, this.iconImages[33].getHeight() / 2);
            g.drawImage(this.iconImages[33], this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2, 129 - this.iconImages[33].getHeight() / 4, 20);
            g.setClip(this.screenWidth / 2 - this.iconImages[9].getWidth() / 2 + 2, 200 - this.iconImages[33].getHeight() / 4, this.iconImages[33].getWidth() / 2, this.iconImages[33].getHeight() / 2);
            g.drawImage(this.iconImages[33], this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2 - this.iconImages[33].getWidth() / 2, 200 - this.iconImages[33].getHeight() / 4 - this.iconImages[33].getHeight() / 2, 20);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.drawText(g, "\u58f0\u97f3", this.screenWidth / 2 - 50 + 20, 139, 33);
            if (this.soundOn == 0) {
                this.drawText(g, "\u5173", this.screenWidth / 2 + 50 + 20, 139, 33);
            }
            if (this.soundOn == 1) {
                this.drawText(g, "\u5f00", this.screenWidth / 2 + 50 + 20, 139, 33);
            }
            GameScreen.drawShadowText(g, "\u6218\u6597\u4fe1\u606f", this.screenWidth / 2 - 50 + 20, 210, 33);
            // textSpeed here chooses one of three displayed speed labels, values 0..2; other values
            // draw no label.
            if (this.textSpeed == 0) {
                GameScreen.drawShadowText(g, "\u5feb", this.screenWidth / 2 + 50 + 20, 210, 33);
            }
            if (this.textSpeed == 1) {
                GameScreen.drawShadowText(g, "\u6b63\u5e38", this.screenWidth / 2 + 50 + 20, 210, 33);
            }
            if (this.textSpeed == 2) {
                GameScreen.drawShadowText(g, "\u6162", this.screenWidth / 2 + 50 + 20, 210, 33);
            }
        }
        if (this.choice == 1) {
            g.drawImage(this.iconImages[8], this.screenWidth / 2, 200, 3);
            g.drawImage(this.iconImages[9], this.screenWidth / 2, 130, 3);
            g.setClip(this.screenWidth / 2 - this.iconImages[9].getWidth() / 2 + 2, 130 - this.iconImages[33].getHeight() / 4, this.iconImages[33].getWidth() / 2, this.iconImages[33].getHeight() / 2);
            g.drawImage(this.iconImages[33], this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2, 130 - this.iconImages[33].getHeight() / 4 - this.iconImages[33].getHeight() / 2, 20);
            g.setClip(this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2, 199 - this.iconImages[33].getHeight() / 4, this.iconImages[33].getWidth() / 2, this.iconImages[33].getHeight() / 2);
            g.drawImage(this.iconImages[33], this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2 - this.iconImages[33].getWidth() / 2, 199 - this.iconImages[33].getHeight() / 4, 20);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            GameScreen.drawShadowText(g, "\u58f0\u97f3", this.screenWidth / 2 - 50 + 20, 140, 33);
            if (this.soundOn == 0) {
                GameScreen.drawShadowText(g, "\u5173", this.screenWidth / 2 + 50 + 20, 140, 33);
            }
            if (this.soundOn == 1) {
                GameScreen.drawShadowText(g, "\u5f00", this.screenWidth / 2 + 50 + 20, 140, 33);
            }
            this.drawText(g, "\u6218\u6597\u4fe1\u606f", this.screenWidth / 2 - 50 + 20, 209, 33);
            if (this.textSpeed == 0) {
                this.drawText(g, "\u5feb", this.screenWidth / 2 + 50 + 20, 209, 33);
            }
            if (this.textSpeed == 1) {
                this.drawText(g, "\u6b63\u5e38", this.screenWidth / 2 + 50 + 20, 209, 33);
            }
            if (this.textSpeed == 2) {
                this.drawText(g, "\u6162", this.screenWidth / 2 + 50 + 20, 209, 33);
            }
        }
    }

    /**
     * Nothing is drawn while no confirm is open. Otherwise the outlined word marks the current
     * answer.
     */
    private void drawConfirm(Graphics g) {
        if (this.prompt == null) {
            return;
        }
        this.drawFrame(g);
        g.setColor(0, 0, 0);
        g.drawString(this.prompt, this.screenWidth / 2, this.offsetY + 120 - 10, 33);
        if (this.answer == 1) {
            GameScreen.drawOutlinedText(g, "\u662f", this.screenWidth / 2 - 20, this.offsetY + 120 + 10, 17);
            g.drawString("/", this.screenWidth / 2, this.offsetY + 120 + 10, 17);
            g.drawString("\u5426", this.screenWidth / 2 + 20, this.offsetY + 120 + 10, 17);
        } else if (this.answer == -1) {
            g.drawString("\u662f", this.screenWidth / 2 - 20, this.offsetY + 120 + 10, 17);
            g.drawString("/", this.screenWidth / 2, this.offsetY + 120 + 10, 17);
            GameScreen.drawOutlinedText(g, "\u5426", this.screenWidth / 2 + 20, this.offsetY + 120 + 10, 17);
        }
    }

    /**
     * Opens the shop confirm box with yes preselected, and handleConfirmInput closes it.
     */
    private void askConfirm(String prompt) {
        this.prompt = prompt;
        this.answer = 1;
    }

    /**
     * Returns 0 while the dialog is open and returns the chosen answer (1 or -1) on the key whose
     * state is KEY_SELECTED, which also closes the dialog.
     */
    private int handleConfirmInput() {
        if (this.keyState == KEY_LEFT) {
            this.answer = 1;
        }
        if (this.keyState == KEY_RIGHT) {
            this.answer = -1;
        }
        if (this.keyState == KEY_SELECTED) {
            this.prompt = null;
            return this.answer;
        }
        return 0;
    }


    /**
     * This lists owned equipment in five visible rows, starting at scrollOffset. Rows past the
     * owned count draw only the empty frame. The selected row uses the tall highlight frame
     * iconImages[8], and the others use iconImages[9]. The tick icon iconImages[48] marks the equipped weapon
     * (equippedWeapon) or armor (6 + equippedArmor).
     */
    private void paintGearList(Graphics graphics) {
        drawTiledBackground(graphics);
        drawPanel(graphics);
        // The clip shows only the left half of iconImages[53], which holds two frames side by side.
        // paintInventory instead draws the image unshifted at x=10.
        graphics.setClip(10, this.offsetY + 10, this.iconImages[53].getWidth() / 2, this.iconImages[53].getHeight());
        graphics.drawImage(this.iconImages[53], 10 - (this.iconImages[53].getWidth() / 2), this.offsetY + 10, 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        int owned = countOwned();
        if (this.choice == 0) {
            this.scrollOffset = 0;
        }
        for (int row = this.scrollOffset; row < this.scrollOffset + 5; row++) {
            int slot;
            if ((owned > 0) && (this.choice == row)) {
                if ((slot = findOwnedIndex(row)) < 0) {
                    continue;
                }
                int y = this.offsetY + 60 + ((row - this.scrollOffset) * this.iconImages[8].getHeight()) + row - this.scrollOffset;
                graphics.drawImage(this.iconImages[8], (this.screenWidth / 2) - 5, y, 17);
                // iconImages[34] is a 12-column strip with two rows. The clip exposes one cell, and the
                // image is shifted left by slot cell widths. The selected row shows the top half;
                // unselected rows below shift up by half the height to show the bottom half.
                graphics.setClip((this.screenWidth / 2) - (this.iconImages[8].getWidth() / 2) - 3, y + 2, this.iconImages[34].getWidth() / 12, this.iconImages[34].getHeight() / 2);
                graphics.drawImage(this.iconImages[34], ((this.screenWidth / 2) - (this.iconImages[8].getWidth() / 2) - 3) - ((this.iconImages[34].getWidth() / 12) * slot), y + 2, 20);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (slot < 6) {
                    drawText(graphics, this.weaponNames[slot], 50, y + 5, 20);
                    drawText(graphics, "攻击+" + this.weaponAttack[slot], 140, y + 5, 20);
                    if (slot == this.equippedWeapon) {
                        graphics.setColor(255, 255, 255);
                        graphics.drawImage(this.iconImages[48], ((this.screenWidth / 2) - (this.iconImages[8].getWidth() / 2) - 3), (y + this.iconImages[8].getHeight()) - 4, 36);
                    }
                } else if (slot < 12) {
                    drawText(graphics, this.armorNames[slot - 6], 50, y + 5, 20);
                    drawText(graphics, "防御+" + this.armorDefense[slot - 6], 140, y + 5, 20);
                    if (slot == 6 + this.equippedArmor) {
                        graphics.setColor(255, 255, 255);
                        graphics.drawImage(this.iconImages[48], ((this.screenWidth / 2) - (this.iconImages[8].getWidth() / 2) - 3), (y + this.iconImages[8].getHeight()) - 4, 36);
                    }
                }
            } else {
                int y = this.offsetY + 60 + ((row - this.scrollOffset) * this.iconImages[9].getHeight()) + (row - this.scrollOffset);
                graphics.drawImage(this.iconImages[9], (this.screenWidth / 2) - 5, y, 17);
                if (owned > row) {
                    if ((slot = findOwnedIndex(row)) < 0) {
                        continue;
                    }
                    graphics.setClip((this.screenWidth / 2) - (this.iconImages[9].getWidth() / 2) - 3, y + 3, this.iconImages[34].getWidth() / 12, this.iconImages[34].getHeight() / 2);
                    graphics.drawImage(this.iconImages[34], ((this.screenWidth / 2) - (this.iconImages[9].getWidth() / 2) - 3) - ((this.iconImages[34].getWidth() / 12) * slot), (y + 3) - (this.iconImages[34].getHeight() / 2), 20);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    if (slot < 6) {
                        drawShadowText(graphics, this.weaponNames[slot], 50, y + 6, 20);
                        drawShadowText(graphics, "攻击+" + this.weaponAttack[slot], 140, y + 6, 20);
                        if (slot == this.equippedWeapon) {
                            graphics.setColor(255, 255, 255);
                            graphics.drawImage(this.iconImages[48], ((this.screenWidth / 2) - (this.iconImages[9].getWidth() / 2) - 3), (y + this.iconImages[9].getHeight()) - 3, 36);
                        }
                    } else if (slot < 12) {
                        drawShadowText(graphics, this.armorNames[slot - 6], 50, y + 6, 20);
                        drawShadowText(graphics, "防御+" + this.armorDefense[slot - 6], 140, y + 6, 20);
                        if (slot == 6 + this.equippedArmor) {
                            graphics.setColor(255, 255, 255);
                            graphics.drawImage(this.iconImages[48], ((this.screenWidth / 2) - (this.iconImages[9].getWidth() / 2) - 3), (y + this.iconImages[9].getHeight()) - 3, 36);
                        }
                    }
                }
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        int progress = 0;
        int progressHeight = 0;
        if (owned > 5) {
            progressHeight = this.iconImages[45].getHeight() * 5 / owned;
            progress = this.iconImages[45].getHeight() * this.scrollOffset / owned;
        } else {
            progressHeight = this.iconImages[45].getHeight();
        }
        graphics.drawImage(this.iconImages[47], ((this.screenWidth / 2) - 4) + (this.iconImages[9].getWidth() / 2), this.offsetY + 58, 20);
        graphics.drawImage(this.iconImages[44], ((this.screenWidth / 2) - 3) + (this.iconImages[9].getWidth() / 2), this.offsetY + 65 + progress, 20);
        graphics.setClip(((this.screenWidth / 2) - 3) + (this.iconImages[9].getWidth() / 2), (this.offsetY + 65 + progress) + this.iconImages[44].getHeight(), this.iconImages[45].getWidth(), progressHeight);
        graphics.drawImage(this.iconImages[45], ((this.screenWidth / 2) - 3) + (this.iconImages[9].getWidth() / 2), (this.offsetY + 65 + progress) + this.iconImages[44].getHeight(), 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The bottom cap iconImages[46] sits right under the clipped thumb body, so it moves with
        // progressHeight.
        graphics.drawImage(this.iconImages[46], ((this.screenWidth / 2) - 3) + (this.iconImages[9].getWidth() / 2), (this.offsetY + 65 + progress) + this.iconImages[44].getHeight() + progressHeight, 20);
    }
    /**
     * The shop list shows five fixed rows of page region from shopGear, with five entries per
     * page. The list does not scroll, and the scrollbar is drawn full length. Entries below 6 are
     * weapons, and the rest are armor with their indices offset by 6.
     */
    private void paintGearShop(Graphics graphics) {
        drawTiledBackground(graphics);
        drawPanel(graphics);
        if (this.choice == 0) {
            this.scrollOffset = 0;
        }
        graphics.setClip(10, this.offsetY + 10, this.iconImages[53].getWidth() / 2, this.iconImages[53].getHeight());
        graphics.drawImage(this.iconImages[53], 10 - (this.iconImages[53].getWidth() / 2), this.offsetY + 10, 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(74, 70, 59);
        graphics.drawString("G  " + this.padLeft(this.gold, 4), 40, this.offsetY + 45, 20);
        for (int row = 0; row < 5; row++) {
            if (row == this.choice) {
                int y = this.offsetY + 60 + ((row - this.scrollOffset) * this.iconImages[8].getHeight()) + row - this.scrollOffset;
                graphics.drawImage(this.iconImages[8], (this.screenWidth / 2) - 5, y, 17);
                graphics.setClip((this.screenWidth / 2) - (this.iconImages[8].getWidth() / 2) - 3, y + 2, this.iconImages[34].getWidth() / 12, this.iconImages[34].getHeight() / 2);
                graphics.drawImage(this.iconImages[34], ((this.screenWidth / 2) - (this.iconImages[8].getWidth() / 2) - 3) - ((this.iconImages[34].getWidth() / 12) * this.shopGear[row + (this.region * 5)]), y + 2, 20);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (this.shopGear[row + (this.region * 5)] < 6) {
                    drawText(graphics, this.weaponNames[this.shopGear[row + (this.region * 5)]] + " +" + this.padLeft(this.weaponAttack[this.shopGear[row + (this.region * 5)]], 2), 50, y + 5, 20);
                    drawText(graphics, this.padLeft(this.weaponPrices[this.shopGear[row + (this.region * 5)]], 4) + "G", ((this.screenWidth / 2) - 10) + (this.iconImages[8].getWidth() / 2), y + 5, 24);
                } else {
                    drawText(graphics, this.armorNames[this.shopGear[row + (this.region * 5)] - 6] + " +" + this.padLeft(this.armorDefense[this.shopGear[row + (this.region * 5)] - 6], 2), 50, y + 5, 20);
                    drawText(graphics, this.padLeft(this.armorPrices[this.shopGear[row + (this.region * 5)] - 6], 4) + "G", ((this.screenWidth / 2) - 10) + (this.iconImages[8].getWidth() / 2), y + 5, 24);
                }
            } else {
                int y = this.offsetY + 60 + ((row - this.scrollOffset) * this.iconImages[9].getHeight()) + (row - this.scrollOffset);
                graphics.drawImage(this.iconImages[9], (this.screenWidth / 2) - 5, y, 17);
                graphics.setClip((this.screenWidth / 2) - (this.iconImages[9].getWidth() / 2) - 3, y + 3, this.iconImages[34].getWidth() / 12, this.iconImages[34].getHeight() / 2);
                graphics.drawImage(this.iconImages[34], ((this.screenWidth / 2) - (this.iconImages[9].getWidth() / 2) - 3) - ((this.iconImages[34].getWidth() / 12) * this.shopGear[row + (this.region * 5)]), (y + 3) - (this.iconImages[34].getHeight() / 2), 20);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (this.shopGear[row + (this.region * 5)] < 6) {
                    drawShadowText(graphics, this.weaponNames[this.shopGear[row + (this.region * 5)]] + " +" + this.padLeft(this.weaponAttack[this.shopGear[row + (this.region * 5)]], 2), 50, y + 6, 20);
                    drawShadowText(graphics, this.padLeft(this.weaponPrices[this.shopGear[row + (this.region * 5)]], 4) + "G", ((this.screenWidth / 2) - 10) + (this.iconImages[9].getWidth() / 2), y + 6, 24);
                } else {
                    drawShadowText(graphics, this.armorNames[this.shopGear[row + (this.region * 5)] - 6] + " +" + this.padLeft(this.armorDefense[this.shopGear[row + (this.region * 5)] - 6], 2), 50, y + 6, 20);
                    drawShadowText(graphics, this.padLeft(this.armorPrices[this.shopGear[row + (this.region * 5)] - 6], 4) + "G", ((this.screenWidth / 2) - 10) + (this.iconImages[9].getWidth() / 2), y + 6, 24);
                }
            }
        }
        graphics.drawImage(this.iconImages[47], ((this.screenWidth / 2) - 4) + (this.iconImages[9].getWidth() / 2), this.offsetY + 58, 20);
        graphics.drawImage(this.iconImages[44], ((this.screenWidth / 2) - 3) + (this.iconImages[9].getWidth() / 2), this.offsetY + 65, 20);
        graphics.drawImage(this.iconImages[45], ((this.screenWidth / 2) - 3) + (this.iconImages[9].getWidth() / 2), this.offsetY + 65 + this.iconImages[44].getHeight(), 20);
        graphics.drawImage(this.iconImages[46], ((this.screenWidth / 2) - 3) + (this.iconImages[9].getWidth() / 2), (this.offsetY + 65 + this.iconImages[44].getHeight()) + this.iconImages[45].getHeight(), 20);
    }
    /**
     * This is the item list. inventory holds item ids, where 0 means empty. The icon strip
     * iconImages[35] has 14 columns and starts at id 1, which is why the code uses inventory[row] - 1.
     * itemNames is indexed by the raw id.
     */
    private void paintInventory(Graphics graphics) {
        drawTiledBackground(graphics);
        drawPanel(graphics);
        graphics.setClip(10, this.offsetY + 10, this.iconImages[53].getWidth() / 2, this.iconImages[53].getHeight());
        graphics.drawImage(this.iconImages[53], 10, this.offsetY + 10, 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Filled slots are contiguous from 0, so the first empty index is also the item count,
        // shown as red dots and "n/20".
        int used = findEmptySlot();
        graphics.drawImage(this.iconImages[43], 25, this.offsetY + 50, 20);
        graphics.setColor(255, 0, 0);
        for (int dot = 0; dot < used; dot++) {
            graphics.fillRect(27 + (dot * 3), this.offsetY + 52, 2, 3);
        }
        graphics.setColor(0, 0, 0);
        graphics.drawString(used + "/" + 20, 100, this.offsetY + 45, 20);
        if (this.inventoryIndex == 0) {
            this.scrollOffset = 0;
        }
        for (int row = this.scrollOffset; row < this.scrollOffset + 5; row++) {
            if ((used > 0) && (this.inventoryIndex == row)) {
                int y = this.offsetY + 60 + ((row - this.scrollOffset) * this.iconImages[8].getHeight()) + row - this.scrollOffset;
                graphics.drawImage(this.iconImages[8], (this.screenWidth / 2) - 5, y, 17);
                graphics.setClip((this.screenWidth / 2) - (this.iconImages[8].getWidth() / 2) - 3, y + 2, this.iconImages[35].getWidth() / 14, this.iconImages[35].getHeight() / 2);
                graphics.drawImage(this.iconImages[35], ((this.screenWidth / 2) - (this.iconImages[8].getWidth() / 2) - 3) - ((this.iconImages[35].getWidth() / 14) * (this.inventory[row] - 1)), y + 2, 20);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                drawText(graphics, this.itemNames[this.inventory[row]], 50, y + 5, 20);
            } else {
                int y = this.offsetY + 60 + ((row - this.scrollOffset) * this.iconImages[9].getHeight()) + (row - this.scrollOffset);
                graphics.drawImage(this.iconImages[9], (this.screenWidth / 2) - 5, y, 17);
                if (used > row) {
                    graphics.setClip((this.screenWidth / 2) - (this.iconImages[9].getWidth() / 2) - 3, y + 3, this.iconImages[35].getWidth() / 14, this.iconImages[35].getHeight() / 2);
                    graphics.drawImage(this.iconImages[35], ((this.screenWidth / 2) - (this.iconImages[9].getWidth() / 2) - 3) - ((this.iconImages[35].getWidth() / 14) * (this.inventory[row] - 1)), (y + 3) - (this.iconImages[35].getHeight() / 2), 20);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    drawShadowText(graphics, this.itemNames[this.inventory[row]], 50, y + 6, 20);
                }
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        int sbTop = 0;
        int sbBot = 0;
        if (used > 5) {
            sbBot = this.iconImages[45].getHeight() * 5 / used;
            sbTop = this.iconImages[45].getHeight() * this.scrollOffset / used;
        } else {
            sbBot = this.iconImages[45].getHeight();
        }
        graphics.drawImage(this.iconImages[47], ((this.screenWidth / 2) - 4) + (this.iconImages[9].getWidth() / 2), this.offsetY + 58, 20);
        graphics.drawImage(this.iconImages[44], ((this.screenWidth / 2) - 3) + (this.iconImages[9].getWidth() / 2), this.offsetY + 65 + sbTop, 20);
        graphics.setClip(((this.screenWidth / 2) - 3) + (this.iconImages[9].getWidth() / 2), (this.offsetY + 65 + sbTop) + this.iconImages[44].getHeight(), this.iconImages[45].getWidth(), sbBot);
        graphics.drawImage(this.iconImages[45], ((this.screenWidth / 2) - 3) + (this.iconImages[9].getWidth() / 2), (this.offsetY + 65 + sbTop) + this.iconImages[44].getHeight(), 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.iconImages[46], ((this.screenWidth / 2) - 3) + (this.iconImages[9].getWidth() / 2), (this.offsetY + 65 + sbTop) + this.iconImages[44].getHeight() + sbBot, 20);
    }
    /**
     * This is the same list as paintInventory, but the header draws the first of five frames from
     * iconImages[38]. The condition is inverted, and a cursor row past the filled count falls to the
     * plain branch so that an empty slot is never highlighted.
     */
    private void paintItemMenu(Graphics p) {
        drawTiledBackground(p);
        drawPanel(p);
        p.setClip(20, this.offsetY + 10, this.iconImages[38].getWidth() / 5, this.iconImages[38].getHeight());
        p.drawImage(this.iconImages[38], 20, this.offsetY + 10, 20);
        p.setClip(0, 0, this.screenWidth, this.screenHeight);
        int used = findEmptySlot();
        p.drawImage(this.iconImages[43], 25, this.offsetY + 50, 20);
        p.setColor(255, 0, 0);
        for (int dot = 0; dot < used; dot++) {
            p.fillRect(27 + (dot * 3), this.offsetY + 52, 2, 3);
        }
        p.setColor(0, 0, 0);
        p.drawString(used + "/" + 20, 100, this.offsetY + 45, 20);
        if (this.inventoryIndex == 0) {
            this.scrollOffset = 0;
        }
        for (int row = this.scrollOffset; row < this.scrollOffset + 5; row++) {
            if ((used <= 0) || (this.inventoryIndex != row) || (used <= row)) {
                int y = this.offsetY + 60 + ((row - this.scrollOffset) * this.iconImages[9].getHeight()) + (row - this.scrollOffset);
                p.drawImage(this.iconImages[9], (this.screenWidth / 2) - 5, y, 17);
                if (used > row) {
                    p.setClip((this.screenWidth / 2) - (this.iconImages[9].getWidth() / 2) - 3, y + 3, this.iconImages[35].getWidth() / 14, this.iconImages[35].getHeight() / 2);
                    p.drawImage(this.iconImages[35], ((this.screenWidth / 2) - (this.iconImages[9].getWidth() / 2) - 3) - ((this.iconImages[35].getWidth() / 14) * (this.inventory[row] - 1)), (y + 3) - (this.iconImages[35].getHeight() / 2), 20);
                    p.setClip(0, 0, this.screenWidth, this.screenHeight);
                    drawShadowText(p, this.itemNames[this.inventory[row]], 50, y + 6, 20);
                }
            } else {
                int y = this.offsetY + 60 + ((row - this.scrollOffset) * this.iconImages[8].getHeight()) + row - this.scrollOffset;
                p.drawImage(this.iconImages[8], (this.screenWidth / 2) - 5, y, 17);
                p.setClip((this.screenWidth / 2) - (this.iconImages[8].getWidth() / 2) - 3, y + 2, this.iconImages[35].getWidth() / 14, this.iconImages[35].getHeight() / 2);
                p.drawImage(this.iconImages[35], ((this.screenWidth / 2) - (this.iconImages[8].getWidth() / 2) - 3) - ((this.iconImages[35].getWidth() / 14) * (this.inventory[row] - 1)), y + 2, 20);
                p.setClip(0, 0, this.screenWidth, this.screenHeight);
                drawText(p, this.itemNames[this.inventory[row]], 50, y + 5, 20);
            }
            p.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        int progress = 0;
        int progressHeight = 0;
        if (used > 5) {
            progressHeight = this.iconImages[45].getHeight() * 5 / used;
            progress = this.iconImages[45].getHeight() * this.scrollOffset / used;
        } else {
            progressHeight = this.iconImages[45].getHeight();
        }
        p.drawImage(this.iconImages[47], ((this.screenWidth / 2) - 4) + (this.iconImages[9].getWidth() / 2), this.offsetY + 58, 20);
        p.drawImage(this.iconImages[44], ((this.screenWidth / 2) - 3) + (this.iconImages[9].getWidth() / 2), this.offsetY + 65 + progress, 20);
        p.setClip(((this.screenWidth / 2) - 3) + (this.iconImages[9].getWidth() / 2), (this.offsetY + 65 + progress) + this.iconImages[44].getHeight(), this.iconImages[45].getWidth(), progressHeight);
        p.drawImage(this.iconImages[45], ((this.screenWidth / 2) - 3) + (this.iconImages[9].getWidth() / 2), (this.offsetY + 65 + progress) + this.iconImages[44].getHeight(), 20);
        p.setClip(0, 0, this.screenWidth, this.screenHeight);
        p.drawImage(this.iconImages[46], ((this.screenWidth / 2) - 3) + (this.iconImages[9].getWidth() / 2), (this.offsetY + 65 + progress) + this.iconImages[44].getHeight() + progressHeight, 20);
    }

    // Number of filled inventory slots before the first empty one
    private int findEmptySlot() {
        for (int slot = 0; slot < this.inventory.length; slot++) {
            if (this.inventory[slot] == 0) {
                return slot;
            }
        }
        return this.inventory.length;
    }

    // Number of owned weapons (0-5) and armors (6-11)
    private int countOwned() {
        int owned = 0;
        for (int i = 0; i < 12; i++) {
            if (i < 6) {
                if (getWeaponBit(i) != 0) {
                    owned++;
                }
            } else if ((i < 12) && (getArmorBit(i - 6) != 0)) {
                owned++;
            }
        }
        return owned;
    }

    // Moves the inventory cursor with the up/down keys, wrapping around and keeping it visible
    private void moveInventoryCursor() {
        if (this.inventoryIndex == 0) {
            this.scrollOffset = 0;
        }
        int used = findEmptySlot();
        if (this.keyState == KEY_UP) {
            this.inventoryIndex--;
            if (this.inventoryIndex < 0) {
                // Wrapping up from the first row jumps to the last filled slot. With used 0 the
                // cursor stays at 0, and the scroll is set so that the last row sits at the bottom
                // of the window, e.g. inventoryIndex 11 gives scrollOffset 7 and shows rows 7 to 11.
                this.inventoryIndex = Math.max(used - 1, 0);
                this.scrollOffset = Math.max(this.inventoryIndex - 5 + 1, 0);
            }
            if (this.scrollOffset > this.inventoryIndex) {
                this.scrollOffset = this.inventoryIndex;
            }
        }
        // Example: at row 4 with scrollOffset 0, down gives row 5 and scrollOffset 1, which shows
        // rows 1 to 5.
        if (this.keyState == KEY_DOWN) {
            this.inventoryIndex++;
            if (this.inventoryIndex >= used) {
                this.inventoryIndex = 0;
                this.scrollOffset = this.inventoryIndex;
            }
            if (this.scrollOffset + 5 <= this.inventoryIndex) {
                this.scrollOffset = this.inventoryIndex - 5 + 1;
            }
        }
    }

    // Keeps the selected row within the five visible rows
    private void scrollToChoice() {
        if (this.scrollOffset > this.choice) {
            this.scrollOffset = this.choice;
        }
        if (this.scrollOffset + 5 <= this.choice) {
            this.scrollOffset = this.choice - 5 + 1;
        }
    }

    // Equipment index of the n-th owned item, or -1
    private int findOwnedIndex(int ordinal) {
        for (int i = 0; i < 12; i++) {
            if (i < 6) {
                if ((getWeaponBit(i) != 0) && (--ordinal < 0)) {
                    return i;
                }
            } else if ((i < 12) && (getArmorBit(i - 6) != 0) && (--ordinal < 0)) {
                return i;
            }
        }
        return -1;
    }


    // Paints the equipment panel: weapon/armor list
    private void paintEquipMenu(Graphics graphics) {
        this.drawTiledBackground(graphics);
        this.drawPanel(graphics);
        graphics.setClip(20, offsetY + 10, iconImages[38].getWidth() / 5, iconImages[38].getHeight());
        graphics.drawImage(iconImages[38], 20 - (iconImages[38].getWidth() / 5 << 2), offsetY + 10, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int ownedCount = this.countOwned();
        if (choice == 0) {
            this.scrollOffset = 0;
        }
        for (int row = this.scrollOffset; row < this.scrollOffset + 5; row++) {
            if (ownedCount > 0 && choice == row) {
                int itemIndex;
                if ((itemIndex = this.findOwnedIndex(row)) < 0) {
                    continue;
                }
                int rowY = offsetY + 60 + (row - this.scrollOffset) * iconImages[8].getHeight() + row - this.scrollOffset;
                graphics.drawImage(iconImages[8], screenWidth / 2 - 5, rowY, 17);
                graphics.setClip(screenWidth / 2 - iconImages[8].getWidth() / 2 - 3, rowY + 2, iconImages[34].getWidth() / 12,
                        iconImages[34].getHeight() / 2);
                graphics.drawImage(iconImages[34], screenWidth / 2 - iconImages[8].getWidth() / 2 - 3 - iconImages[34].getWidth() / 12 * itemIndex, rowY + 2, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (itemIndex < 6) {
                    drawText(graphics, weaponNames[itemIndex], 50, rowY + 5, 20);
                    drawText(graphics, "\u653b\u51fb+" + weaponAttack[itemIndex], 140, rowY + 5, 20);
                    if (itemIndex == this.equippedWeapon) {
                        graphics.setColor(255, 255, 255);
                        graphics.drawImage(this.iconImages[48], screenWidth / 2 - iconImages[8].getWidth() / 2 - 3, rowY + iconImages[8].getHeight() - 4, 36);
                    }
                } else if (itemIndex < 12) {
                    drawText(graphics, armorNames[itemIndex - 6], 50, rowY + 5, 20);
                    drawText(graphics, "\u9632\u5fa1+" + armorDefense[itemIndex - 6], 140, rowY + 5, 20);
                    if (itemIndex == 6 + this.equippedArmor) {
                        graphics.setColor(255, 255, 255);
                        graphics.drawImage(this.iconImages[48], screenWidth / 2 - iconImages[8].getWidth() / 2 - 3, rowY + iconImages[8].getHeight() - 4, 36);
                    }
                }
            } else {
                int rowY = offsetY + 60 + (row - this.scrollOffset) * iconImages[9].getHeight() + (row - this.scrollOffset);
                graphics.drawImage(iconImages[9], screenWidth / 2 - 5, rowY, 17);
                if (ownedCount > row) {
                    int itemIndex;
                    if ((itemIndex = this.findOwnedIndex(row)) < 0) {
                        continue;
                    }
                    graphics.setClip(screenWidth / 2 - iconImages[9].getWidth() / 2 - 3, rowY + 3, iconImages[34].getWidth() / 12,
                            iconImages[34].getHeight() / 2);
                    graphics.drawImage(iconImages[34], screenWidth / 2 - iconImages[9].getWidth() / 2 - 3 - iconImages[34].getWidth() / 12 * itemIndex,
                            rowY + 3 - iconImages[34].getHeight() / 2, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (itemIndex < 6) {
                        drawShadowText(graphics, weaponNames[itemIndex], 50, rowY + 6, 20);
                        drawShadowText(graphics, "\u653b\u51fb+" + weaponAttack[itemIndex], 140, rowY + 6, 20);
                        if (itemIndex == this.equippedWeapon) {
                            graphics.setColor(255, 255, 255);
                            graphics.drawImage(this.iconImages[48], screenWidth / 2 - iconImages[9].getWidth() / 2 - 3, rowY + iconImages[9].getHeight() - 3, 36);
                        }
                    } else if (itemIndex < 12) {
                        drawShadowText(graphics, armorNames[itemIndex - 6], 50, rowY + 6, 20);
                        drawShadowText(graphics, "\u9632\u5fa1+" + armorDefense[itemIndex - 6], 140, rowY + 6, 20);
                        if (itemIndex == 6 + this.equippedArmor) {
                            graphics.setColor(255, 255, 255);
                            graphics.drawImage(this.iconImages[48], screenWidth / 2 - iconImages[9].getWidth() / 2 - 3, rowY + iconImages[9].getHeight() - 3, 36);
                        }
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        // Scroll bar: the thumb shrinks and moves when more than five items are owned
        int barOffset = 0;
        int barHeight;
        if (ownedCount > 5) {
            barHeight = iconImages[45].getHeight() * 5 / ownedCount;
            barOffset = iconImages[45].getHeight() * this.scrollOffset / ownedCount;
        } else {
            barHeight = iconImages[45].getHeight();
        }
        graphics.drawImage(iconImages[47], screenWidth / 2 - 4 + iconImages[9].getWidth() / 2, offsetY + 58, 20);
        graphics.drawImage(iconImages[44], screenWidth / 2 - 3 + iconImages[9].getWidth() / 2, offsetY + 65 + barOffset, 20);
        graphics.setClip(screenWidth / 2 - 3 + iconImages[9].getWidth() / 2, offsetY + 65 + barOffset + iconImages[44].getHeight(), iconImages[45].getWidth(), barHeight);
        graphics.drawImage(iconImages[45], screenWidth / 2 - 3 + iconImages[9].getWidth() / 2, offsetY + 65 + barOffset + iconImages[44].getHeight(), 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(iconImages[46], screenWidth / 2 - 3 + iconImages[9].getWidth() / 2, offsetY + 65 + barOffset + iconImages[44].getHeight() + barHeight, 20);
    }

    // Paints the framed box at the bottom of the screen used for menus
    private void paintBottomBox(Graphics graphics) {
        graphics.setColor(206, 166, 103);
        int boxWidth = this.iconImages[17].getWidth() + this.iconImages[49].getWidth() + this.iconImages[18].getWidth();
        int boxHeight = this.iconImages[17].getHeight() + this.iconImages[51].getHeight() + this.iconImages[19].getHeight();
        graphics.fillRect(0, this.offsetY + 240 - boxHeight, boxWidth, boxHeight);
        graphics.drawImage(this.iconImages[17], 0, this.offsetY + 240 - boxHeight, 20);
        graphics.drawImage(this.iconImages[18], 240, this.offsetY + 240 - boxHeight, 24);
        graphics.drawImage(this.iconImages[19], 0, this.offsetY + 240, 36);
        graphics.drawImage(this.iconImages[20], 240, this.offsetY + 240, 40);
        graphics.drawImage(this.iconImages[49], 0 + this.iconImages[17].getWidth(), this.offsetY + 240 - boxHeight, 20);
        graphics.drawImage(this.iconImages[50], 0, this.offsetY + 240 - boxHeight + this.iconImages[17].getHeight(), 20);
        graphics.drawImage(this.iconImages[51], 240, this.offsetY + 240 - boxHeight + this.iconImages[18].getHeight(), 24);
        graphics.drawImage(this.iconImages[52], 0 + this.iconImages[19].getWidth(), this.offsetY + 240, 36);
        graphics.setColor(0, 0, 0);
    }

    /**
     * Three command buttons stacked from board y 160. The selected one uses iconImages[59] with
     * black text, and the others use iconImages[60] with grey text.
     */
    private void paintBattleCommands(Graphics graphics) {
        this.paintBottomBox(graphics);

        for (int button = 0; button < 3; ++button) {
            if (button == this.choice) {
                graphics.drawImage(this.iconImages[59], 17, this.offsetY + 160 + button * this.iconImages[59].getHeight() + button, 20);
                graphics.setColor(0, 0, 0);
                graphics.drawString(actionLabels[button], 17 + this.iconImages[59].getWidth() / 2, this.offsetY + 160 + button * this.iconImages[59].getHeight() + button + 1, 17);
            } else {
                graphics.drawImage(this.iconImages[60], 17, this.offsetY + 160 + button * this.iconImages[59].getHeight() + button, 20);
                graphics.setColor(74, 70, 59);
                graphics.drawString(actionLabels[button], 17 + this.iconImages[59].getWidth() / 2, this.offsetY + 160 + button * this.iconImages[59].getHeight() + button + 2, 17);
            }
        }

        // The panel image sits at the top edge of the bottom box, whose height repeats the sum
        // used in paintBottomBox.
        graphics.drawImage(this.iconImages[61], this.iconImages[60].getWidth() + 25, this.offsetY + 240 - this.iconImages[17].getHeight() - this.iconImages[51].getHeight() - this.iconImages[19].getHeight(), 20);
    }

    // Paints the enemy list with a pulsing highlight on the target
    private void paintTargetList(Graphics graphics) {
        this.paintBottomBox(graphics);
        graphics.drawImage(this.iconImages[59], 17, this.offsetY + 160, 20);
        graphics.setColor(0, 0, 0);
        graphics.drawString(actionLabels[0], 17 + this.iconImages[59].getWidth() / 2, this.offsetY + 160 + 1, 17);
        graphics.drawImage(this.iconImages[61], this.iconImages[60].getWidth() + 25, this.offsetY + 240 - this.iconImages[17].getHeight() - this.iconImages[51].getHeight() - this.iconImages[19].getHeight(), 20);
        int row = 0;
        // Index (animFrame % 8) * 4 walks circleTable in steps of 4 over indices 0 to 28, which
        // then gets scaled by 95% and offset by 160. For example, a table value of 80 gives a grey
        // level of 236.
        int pulse = this.circleTable[this.animFrame % 8 << 1 << 1] * 95 / 100 + 160;

        for (int slot = 0; slot < 3; ++slot) {
            if (this.enemyHp[slot] > 0) {
                if (slot != this.target) {
                    graphics.setColor(74, 70, 59);
                } else {
                    graphics.setColor(pulse, pulse, pulse);
                }

                graphics.drawString(enemyNames[this.enemyIds[slot]], this.iconImages[60].getWidth() + 35, this.offsetY + 160 + 1 + row * this.iconImages[59].getHeight() + row, 20);
                ++row;
            }
        }

    }

    // Resets all game-state buffers to initial values and drops the loaded images
    private void resetState() {
        this.lineBreaks = new int[4];
        this.nextState = 0;
        this.gameState = 0;
        this.textSpeed = 1;
        this.count = 0;
        this.delay2 = 1;
        this.animFrame = 0;
        this.dialogMode = 0;
        this.tileGrid = new int[400];
        this.areaFlags = new int[2];
        this.treasureX = 0;
        this.treasureY = 0;
        this.treasureItem = 0;
        this.inventory = new int[20];
        this.flags = 0;
        this.gold = 30;
        this.areaX = 6;
        this.areaY = 3;
        this.blockX = 3;
        this.blockY = 1;
        this.inBlockX = 3;
        this.inBlockY = 4;
        this.region = 0;
        this.facing = 3;
        this.moving = 0;
        this.lastTown = 0;
        this.maxHp = 60;
        this.hp = 60;
        this.maxMp = 0;
        this.mp = 0;
        this.strength = 20;
        this.defense = 12;
        this.agility = 10;
        this.target = 0;
        this.ownedWeapons = 0;
        this.ownedArmor = 0;
        this.equippedWeapon = 6;
        this.equippedArmor = 6;
        this.enemyCount = 1;
        this.enemyIds = new int[3];
        this.enemyHp = new int[3];
        this.enemyBlink = new int[3];
        this.battlePhase = 0;
        this.subCounter = 0;
        this.actionIndex = 0;
        this.actionQueue = new int[4];
        this.dodgeFlag = new int[4];
        this.fightId = 0;
        this.shake = 0;
        this.returnState = 0;
        this.choice = 0;
        this.inventoryIndex = 0;
        this.promptKind = 0;
        this.loadProgress = 0;
        this.idleFrames = 0;

        // Images are released so that the loading state (100) can reload them.
        for (int index = 0; index < this.images.length; ++index) {
            this.images[index] = null;
        }

        for (int index = 0; index < this.iconImages.length; ++index) {
            this.iconImages[index] = null;
        }

        System.gc();
    }

    // Initialises RC4 state from a raw key (standard KSA)
    private void initRc4Key(byte[] key) {
        for (int index = 0; index < 256; ++index) {
            rc4State[index] = (byte) index;
        }

        int swapIndex = 0;

        for (int index = 0; index < 256; ++index) {
            swapIndex = swapIndex + rc4State[index] + key[index % key.length] & 255;
            byte temp = rc4State[index];
            rc4State[index] = rc4State[swapIndex];
            rc4State[swapIndex] = temp;
        }

        loopCount = 0;
        loopLimit = 0;
    }

    // Starts at 147, then for each byte from the last to the first multiplies by 147 and xors the byte in
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;

        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    /**
     * Returns 0 until markStarted has run, and the current time afterwards.
     */
    public static long currentTimeMillisIfEnabled() {
        return hideCount >= 1 ? System.currentTimeMillis() : 0L;
    }

    /**
     * Returns null until markStarted has run. Without an owner class, a name without a leading
     * slash is made absolute first.
     */
    public static InputStream getResourceStream(Class owner, String name) {
        if (hideCount >= 1) {
            if (owner != null) {
                return owner.getResourceAsStream(name);
            } else {
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }

                return "".getClass().getResourceAsStream(name);
            }
        } else {
            return null;
        }
    }

    // Decodes a scrambled string: each char has 1 subtracted and is then xored with its position
    private String unscrambleString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int position = 0;

        for (int index = 0; index < chars.length; ++index) {
            chars[index] = (char) (chars[index] - 1 ^ position++);
        }

        return new String(chars);
    }

    // RC4 encrypt/decrypt
    private void rc4Crypt(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
        int stateI = this.loopCount;
        int stateJ = this.loopLimit;

        for (int index = 0; index < length; ++index) {
            stateI = stateI + 1 & 255;
            stateJ = stateJ + rc4State[stateI] & 255;
            byte temp = rc4State[stateI];
            rc4State[stateI] = rc4State[stateJ];
            rc4State[stateJ] = temp;
            target[targetOffset + index] = (byte) (source[sourceOffset + index]
                    ^ rc4State[rc4State[stateI] + rc4State[stateJ] & 255]);
        }

        this.loopCount = stateI;
        this.loopLimit = stateJ;
    }

    // Resets SHA-1 state for a new computation
    private final void resetSha1State() {
        this.sha1H0 = 1732584193;
        this.sha1H1 = -271733879;
        this.sha1H2 = -1732584194;
        this.sha1H3 = 271733878;
        this.sha1H4 = 0;
        this.decodeKey = 0L;
        this.sha1Pending = 0;
        this.sha1H4 = -1009589776;
        this.sha1Block = new byte[64];
        this.sha1Words = new int[80];
    }

    // Writes an int in big-endian order into a byte array at the given offset
    private static void writeIntBigEndian(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    // SHA-1 compression: processes one 64-byte block
    private void sha1ProcessBlock(byte[] block, int offset) {
        int[] words = this.sha1Words;

        int index = 0;
        while (index < 16) {
            words[index] = block[offset] << 24 | (block[offset + 1] & 255) << 16 | (block[offset + 2] & 255) << 8 | block[offset + 3] & 255;
            index++;
            offset += 4;
        }

        for (int round = 16; round < 80; ++round) {
            int mixed = words[round - 3] ^ words[round - 8] ^ words[round - 14] ^ words[round - 16];
            words[round] = mixed << 1 | mixed >>> 31;
        }

        int a = this.sha1H0;
        int b = this.sha1H1;
        int c = this.sha1H2;
        int d = this.sha1H3;
        int e = this.sha1H4;
        int round;

        for (round = 0; round < 20; ++round) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; round < 40; ++round) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; round < 60; ++round) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; round < 80; ++round) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        this.sha1H0 += a;
        this.sha1H1 += b;
        this.sha1H2 += c;
        this.sha1H3 += d;
        this.sha1H4 += e;
        this.decodeKey += 512L;
    }

    /**
     * Appends 0x80 and pads to 56 bytes, using an extra block when more than 56 bytes are pending.
     * It then writes the 64-bit bit length and outputs the five words. Once the buffers are
     * released, a later call only rewrites the same digest.
     */
    private final void sha1Finish(byte[] output, int offset) {
        byte[] block = this.sha1Block;
        if (block != null) {
            int position = this.sha1Pending;
            long bitLength = this.decodeKey + (position << 3);
            block[position++] = (byte) -128;
            if (position > 56) {
                while (position < 64) {
                    block[position++] = (byte) 0;
                }

                this.sha1ProcessBlock(block, 0);
                position = 0;
            }

            while (position < 56) {
                block[position++] = (byte) 0;
            }

            writeIntBigEndian(block, 56, (int) (bitLength >> 32));
            writeIntBigEndian(block, 60, (int) bitLength);
            this.sha1ProcessBlock(block, 0);
            this.sha1Block = null;
            this.sha1Words = null;
        }

        writeIntBigEndian(output, offset, this.sha1H0);
        writeIntBigEndian(output, offset + 4, this.sha1H1);
        writeIntBigEndian(output, offset + 8, this.sha1H2);
        writeIntBigEndian(output, offset + 12, this.sha1H3);
        writeIntBigEndian(output, offset + 16, this.sha1H4);
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        this.sha1Finish(digest, 0);
        return digest;
    }

    // Feeds additional data into the SHA-1 state machine
    private final void sha1Update(byte[] input, int offset, int length) {
        if (this.sha1Pending > 0) {
            int free = 64 - this.sha1Pending;
            if (length >= free) {
                System.arraycopy(input, offset, this.sha1Block, this.sha1Pending, free);
                this.sha1ProcessBlock(this.sha1Block, 0);
                this.sha1Pending = 0;
                offset += free;
                length -= free;
            }
        }

        for (; length >= 64; length -= 64) {
            this.sha1ProcessBlock(input, offset);
            offset += 64;
        }

        System.arraycopy(input, offset, this.sha1Block, this.sha1Pending, length);
        this.sha1Pending += length;
    }

    /**
     * Null during the splash phase or when nothing is shown.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : hideCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void markStarted() {
        ++hideCount;
    }

    // Reads an int in big-endian order from a byte array
    private static int readIntBigEndian(byte[] buffer, int offset) {
        return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
    }

    // Decrypts and verifies a payload using RC4 + SHA-1 integrity check
    private byte[] decryptPayload(byte[] key, byte[] encrypted) {
        int length = encrypted.length;
        if (length >= 36 && encrypted[0] == payloadMagic) {
            this.resetSha1State();
            this.sha1Update(encrypted, 1, 7);
            this.sha1Update(key, 0, key.length);
            byte[] keyDigest = this.sha1Digest();
            this.initRc4Key(keyDigest);
            byte[] decrypted = new byte[length - 8];
            this.rc4Crypt(encrypted, 8, decrypted, 0, length - 8);
            this.resetSha1State();
            this.sha1Update(encrypted, 0, 8);
            this.sha1Update(decrypted, 0, length - 28);
            byte[] checkDigest = this.sha1Digest();

            for (int index = 0; index < 20; ++index) {
                if (checkDigest[index] != decrypted[length - 28 + index]) {
                    throw new IllegalArgumentException();
                }
            }

            int resultLength = readIntBigEndian(decrypted, 0);
            int marker = readIntBigEndian(decrypted, 4);
            byte[] result = new byte[resultLength];
            if (marker == -1) {
                System.arraycopy(decrypted, 8, result, 0, length - 36);
                return result;
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    // Builds the 16-byte key from obfuscated strings then calls decryptPayload
    private byte[] loadPayload() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(unscrambleString("f:625g85").getBytes(), 0, key, 0, 8);
            System.arraycopy(unscrambleString("c63h7he8").getBytes(), 0, key, 8, 8);
            return this.decryptPayload(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    // Decodes data into stringTable and splashImage
    private void loadImages() {
        try {
            data = this.loadPayload();
            int offset = 0;

            for (int index = 0; index < stringTable.length; ++index) {
                stringTable[index] = "" + ((data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255);
                offset += 4;
            }

            this.splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (this.splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }

    }

    /**
     * Outlined text: black at the four neighbouring positions, then white on top.
     */
    private static final void DrawEffect(Graphics g, String str, int x, int y) {
        g.setColor(0);
        g.drawString(str, x, y - 1, 20);
        g.drawString(str, x - 1, y, 20);
        g.drawString(str, x + 1, y, 20);
        g.drawString(str, x, y + 1, 20);

        g.setColor(16777215);
        g.drawString(str, x, y, 20);
    }

    public void launchGame() throws Exception {
        ((GameMidlet) midlet).resumeGame();
        ((GameMidlet) midlet).showGame();
    }

    private void onIdle() {
    }

    /**
     * Splash constructor: it sets a 64 ms frame step and a 2048 ms splash length, decodes the
     * payload, and shows this canvas at once.
     */
    public GameScreen(MIDlet dlet) {
        this.frameInterval = 64;
        this.deadlineMillis = 2048L;
        elapsedMillis = 0L;
        midlet = dlet;
        loadImages();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * elapsedMillis is part of each comparison, so these checks give different results before and
     * after the splash has advanced it.
     */
    public static boolean verifyKeyB() {
        return checksumKeyB != (long) hashString(stringTable[3]) - elapsedMillis;
    }

    public static boolean verifyKeyA() {
        return checksumKeyA != hashString(stringTable[0]) - elapsedMillis;
    }

    public static boolean verifyKeyC() {
        return checksumKeyC != (long) hashString(stringTable[15]) - elapsedMillis;
    }

}
