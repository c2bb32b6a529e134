import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameScreen
        extends FullCanvas
        implements Runnable {
    private int keyMask;
    private int phase;
    private boolean paused;
    private int lastKey;
    private int keyState;
    private int animDelay;
    private int delay;
    private int boardX;
    private int boardY;
    private int screenWidth;
    private int screenHeight;
    private int level2;
    private int offsetY;
    private int cellOriginX;
    private int bestTime;
    private Image[] images;
    private Font font;
    private Random random;
    private String message;
    private int[] lineBreaks;
    private int cursor;
    private int gameState;
    private int chapter;
    private int[] chapterLimits;
    private int count;
    private int delay2;
    private int animFrame;
    private int dialogMode;
    private int[] costs;
    private int[] dirDy;
    private int[] gradeTable;
    private boolean hidden;
    private boolean needsRedraw;
    private int exitFlag;
    private int[] buffer;
    private int[] flagBits;
    private int battleState;
    private int blockRow;
    private int blockVariant;
    private int[] inventory;
    private int delayTicks;
    private int gold;
    private int areaX;
    private int rowOffset;
    private int agility;
    private int ammo;
    private int cursorCol;
    private int speed;
    private int comboCount;
    private int armor;
    private int cursorMoved;
    private int battleFlag;
    private int maxHp;
    private int hits;
    private int enemyCount;
    private int deaths;
    private int cellSize;
    private int agility2;
    private int cellPadding;
    private int activeSlot;
    private int flagD;
    private int effectBits;
    private int attackBonusMax;
    private int armorSlot;
    private int enemyCount2;
    private int[] choiceIds;
    private int[] choiceCounts;
    private int[] choiceFlags;
    private static String[] actionLabels = {"攻击", "物品", "逃跑"};
    private int battlePhase;
    private int level;
    private int actionIndex;
    private int[] actionQueue;
    private int[] dodgeFlag;
    private int bitIndex;
    private int energyCap;
    private int soundOn;
    private int choice;
    private int cursorRow;
    private int aboutPage;
    private static String[] menuLabels = {"状态", "物品", "装备", "设定", "存档", "主菜单"};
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
    private static int[] shopWeaponIds = {
            1, 2, 3, 4, 8, 2, 7, 5, 6, 9};
    private static int[] deckSlots = {
            0, 1, 2, 6, 7, 2, 3, 7, 8, 9};
    private static int[] itemPrices = {
            0, 5, 20, 200, 200, 200, 200, 30,
            300, 400, 0, 0, 0, 0, 0};
    private String[] labelTexts;
    private static int[] powerStats = {
            20, 8, 50, 12, 20, 20, 50, 30, 90, 40, 0, 10};
    private static int[] attackPrices = {10, 50, 200, 500, 0, 0, 0};
    private static int[] armorPrices = {20, 100, 300, 600, 0, 0, 0};
    private static int[] attackBonus = {
            5, 10, 15, 25, 35, 50, 0};
    private static int[] armorBonus = {
            3, 6, 10, 15, 19, 30, 0};
    private static String[] enemyNames = {
            "史莱姆", "皮诺鱼", "鬼魂", "僵尸",
            "蜥蜴人", "岩魔人", "盖美拉", "莎扎比亚",
            "波塞冬", "烈焰兽", "古代龙", "路西法"};
    private static int[] enemyStats = {
            20, 15, 5, 5, 0, 30, 20, 9, 15, 1, 60, 35,
            20, 10, 2, 70, 43, 25, 12, 3, 100, 75, 40, 25,
            4, 200, 105, 50, 2, 5, 180, 115, 55, 30, 6,
            1000, 120, 60, 60, 7, 300, 40, 20, 30, 8,
            500, 65, 30, 40, 9, 1000, 125, 55, 50, 10,
            2500, 150, 70, 100, 11};
    private static int[] slotPositions = {18, 40, 48, 40, 78, 40};
    private static int[] attackFrames = {6, 6, 25, 25, 25, 25, 25, 25};
    private static int[] mapData = {
            1663185664, 841102080, 13056};
    private static String[] introLines;
    private static int[] packedTable = {
            1123328, 2172161, 20001026, 1188360, 1184265, 2245130, 2237451, 3293452,
            3289869, 1265934,
            2302479, 2310928, 36905745, 36913938, 3363859, 18031636, 269554197, 269562390,
            287388183, 305214234,
            305222427, 269619996, 269624093, 270673182, 270681375, 288506656, 269693731, 269693476,
            270738725, 270746150,
            271790887, 271795496, 271799593, 287531562, 286417195, -1};
    private int bootStage;
    private int introCount;
    private boolean exitRequested;
    private String[] mainMenuItems;
    private int flashPhase;
    private int eventId;
    private int sceneMain;
    private int eventIdB;
    private int eventIdC;
    private int eventIdD;
    private int eventIdE;
    private int eventIdF;
    private int eventIdG;
    private boolean confirmYes;
    private int textMargin;
    private int textHeight;
    private String[] helpLines;
    private String[] aboutLines;
    private int scrollTop;
    private int visibleLines;
    private boolean exitChoice;
    private int frameIndex;
    private String bannerText;
    private int bonusType;
    private int loadProgress;
    private byte[] flags;
    private int[] cellFlags;
    private static int[] tileIds2 = {16, 14, 38, 4, 43, 43, 43, 2, 38, 39, 43, 0, 44, 44, 44, 4, 16, 38, 45, 4, 14, 43, 38, 46, 2, 43, 38, 43, 47, 0, 38};
    private MidiPlayer menuController;
    private int countdown;
    private int lastKeyAction;
    private int endTick;
    private int menuBusy;
    private int soundOn2;
    private int lastRepeatKey;
    private boolean changed;
    private int bottomBarState;
    private int pendingStateAlt;
    private Image[] iconImages;
    private Font boldFont;
    private String[] leftLabels;
    private String[] itemNames2;
    private String prompt;
    private int answer;
    private int scrollOffset;
    private static String[] stringTable = new String[20];
    private static byte[] data = new byte[3213];
    private int decodeIndex = 0;
    private int bufferSize;
    private long deadlineMillis;
    private static long elapsedMillis;
    private static MIDlet midlet;
    private Image splashImage;
    private byte payloadMagic = 2;
    private final byte[] rc4State = new byte[256];
    private int loopCount;
    private int loopLimit;
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int pendingKey;
    private int sha1H4;
    private long decodeKey;
    private int sha1Pending;
    private byte[] sha1Block;
    private int[] sha1Words;
    private static int hideCount = 0;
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
        // The resource is read once at class load with a single read call, which may fill only
        // part of the 3213-byte array. Any failure, including a missing resource, is swallowed and
        // leaves the rest of data zero.
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception e) {}
    }

    /**
     * Soft keys (-6, -7) set the high bits 131072 and 262144, digit keys set one bit each from 1
     * to 2048, and other keys fall through to their game action. The result goes into both keyMask
     * and phase, so a press is seen by updateInput even if it is released before the next frame.
     */
    public final void keyPressed(int paramInt) {
        int j = 0;
        if (paramInt == -6) {
            this.phase = 131072;
            this.keyMask = this.phase;
            // While hidden, the -6 key only restores the screen and clears both masks, so that
            // press never reaches the game as input.
            if (this.hidden) {
                if (this.soundOn2 == 1) {
                    this.changed = true;
                    this.menuBusy = 0;
                }
                this.hidden = false;
                this.needsRedraw = true;
                this.phase = 0;
                this.keyMask = this.phase;
                return;
            }
            // Setting hidden here is the only way this method enters the hidden state, and only
            // when paused in dialog mode 10. When soundOn2 is 1, progress is saved first and
            // menuBusy marks the save so the restore branch above can set changed.
            if ((this.paused) && (this.dialogMode == 10)) {
                if (this.soundOn2 == 1) {
                    saveProgress();
                    this.menuBusy = 1;
                }
                this.hidden = true;
                return;
            }
            return;
        }
        else if (paramInt == -7) {
            this.phase = 262144;
            this.keyMask = this.phase;
            return;
        }

        // The digit checks are independent ifs, but at most one can match, so j holds a single
        // bit.
        if (paramInt == 48) {
            j = 1;
        }
        if (paramInt == 49) {
            j = 2;
        }
        if (paramInt == 50) {
            j = 4;
        }
        if (paramInt == 51) {
            j = 8;
        }
        if (paramInt == 52) {
            j = 16;
        }
        if (paramInt == 53) {
            j = 32;
        }
        if (paramInt == 54) {
            j = 64;
        }
        if (paramInt == 55) {
            j = 128;
        }
        if (paramInt == 56) {
            j = 256;
        }
        if (paramInt == 57) {
            j = 512;
        }
        if (paramInt == 42) {
            j = 1024;
        }
        if (paramInt == 35) {
            j = 2048;
        }
        // Non-digit keys are mapped through their game action
        if (j == 0) {
            int htmp=0;
            // Game actions 8, 1, 6, 2 and 5 map to the same bits (65536, 4096, 32768, 8192, 16384)
            // that updateInput produces from digits 5, 2, 8, 4 and 6. Any other action leaves j at
            // 0.
            if ((htmp = getGameAction(paramInt)) == 8) {
                j = 65536;
            }
            if (htmp == 1) {
                j = 4096;
            }
            if (htmp == 6) {
                j = 32768;
            }
            if (htmp == 2) {
                j = 8192;
            }
            if (htmp == 5) {
                j = 16384;
            }
        }

        this.keyMask = j;
        this.phase = this.keyMask;
    }

    /**
     * Only keyMask is cleared; phase keeps the last press until updateInput copies it, so a quick
     * tap is still latched once.
     */
    public final void keyReleased(int paramInt) {
        this.keyMask = 0;
    }

    // Latches the pressed key, maps digit keys 2/4/6/8/5 to directions/fire and derives repeat and edge states
    private void updateInput() {
        // lastKey takes phase before phase is resynced to keyMask, so a tap that was already
        // released still counts for this frame.
        this.lastKey = this.phase;

        if (this.phase != this.keyMask) {
            this.phase = this.keyMask;
        }

        // Soft-key bits are cleared after one latch, so they act as single events and never repeat
        // while held.
        if ((this.keyMask == 131072) ||
                (this.keyMask == 262144)) {
            this.phase = 0;
            this.keyMask = 0;
        }

        // Digits 2, 4, 6, 8 and 5 are folded into the direction and fire bits. Later code
        // therefore sees one value per action, whichever key was used.
        if (this.lastKey == 4) {
            this.lastKey = 4096;
        }

        if (this.lastKey == 16) {
            this.lastKey = 8192;
        }

        if (this.lastKey == 64) {
            this.lastKey = 16384;
        }

        if (this.lastKey == 256) {
            this.lastKey = 32768;
        }

        if (this.lastKey == 32) {
            this.lastKey = 65536;
        }
        this.keyState = this.lastKey;

        // keyState is an auto-repeat signal. On the first frame of a new key it is passed through.
        // While the same key is held it reads 0 and fires again on every fourth frame. Example:
        // holding a key for frames 1 to 9 gives non-zero keyState on frames 1, 5 and 9.
        if (this.keyState == this.animDelay) {
            this.keyState = 0;
            this.delay += 1;
            if (this.delay >= 4) {
                this.keyState = this.lastKey;
                this.delay = 0;
            }
        }
        else {
            // A different key, or a release to 0, restarts the repeat count, so the next press
            // fires at once.
            this.animDelay = this.keyState;
            this.delay = 0;
        }

        // boardX is a press-edge signal. It is non-zero only on the frame where lastKey differs
        // from the previous frame, and a held key never reports again.
        this.boardX = this.lastKey;

        if (this.boardX == this.boardY) {
            this.boardX = 0;
        }
        else {
            this.boardY = this.boardX;
        }
    }

    // Extracts one of the bit fields packed into a packedTable entry
    private static int unpackField(int paramInt1, int paramInt2) {
        int i = 0;

        // Only indices below 35 are read. Index 35 holds -1 as an end marker, and it and any
        // higher or negative index return 0 instead of throwing. Any other paramInt2 also returns
        // 0.
        if (paramInt1 < 35) {
            if (paramInt2 == 0) {
                i = packedTable[paramInt1] >> 28 & 0xF;
            }

            if (paramInt2 == 1) {
                i = packedTable[paramInt1] >> 24 & 0xF;
            }

            if (paramInt2 == 2) {
                i = (packedTable[paramInt1] >> 20 & 0xF) * 7 + (packedTable[paramInt1] >> 12 & 0xF);
            }

            if (paramInt2 == 3) {
                i = (packedTable[paramInt1] >> 16 & 0xF) * 7 + (packedTable[paramInt1] >> 8 & 0xF);
            }

            if (paramInt2 == 4) {
                i = packedTable[paramInt1] & 0xFF;
            }
        }
        return i;
    }
}
