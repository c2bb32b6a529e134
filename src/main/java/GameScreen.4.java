import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画面类：继承 FullCanvas 全屏画布，同时实现 Runnable 运行线程。
 */
final class GameScreen extends FullCanvas implements Runnable {

    private int phase;

    private boolean paused;

    private int lastKey;
    private int keyState;

    private int animDelay;

    private int delay;

    private int viewWidth;
    private int viewHeight;

    private int screenWidth;
    private int screenHeight;

    private int offsetX;
    private int offsetY;

    private int boardX;
    private int boardY;

    private Image[] images;
    private Font font;
    private Random random;
    private String message;
    private int[] lineBreaks;

    /** 当前画面状态，决定 paint() 走哪个绘制分支 */
    private int gameState;

    private int chapter;

    private int animFrame;

    /** 为 60 或 61 时在消息框中显示 message */
    private int dialogMode;

    private int[] costs;

    private int[] dirDy;

    private int[] gradeTable;

    /** 为 true 时绘制暂停画面 */
    private boolean hidden;

    /** 脏标记：需要重绘 */
    private boolean needsRedraw;

    /** UI的退出确认状态 */
    private int exitFlag;

    private int[] inventory;
    private int gold;
    private int agility;
    private int ammo;
    private int cursorCol;
    private int speed;
    private int comboCount;
    private int armor;
    private int activeSlot;

    private int attackBonusMax;

    private int battlePhase;

    private int level;
    private int actionIndex;

    private int[] actionQueue;

    /** 当前菜单/对话框的选项 */
    private int choice;
    private int cursorRow;
    private int aboutPage;

    private static String[] itemNames;
    private static int[] shopWeaponIds;
    private static int[] itemPrices;
    private String[] endingLines;
    private static String[] introLines;
    private int bootStage;

    /** 消息框绘制标记：1=三行文字 2=两行文字加选项 4=战斗画面 */
    private int overlayFlags;
    private int flashPhase;

    /** 主菜单当前页面，与下列页面编号比较 */
    private int menuPage;
    private int menuPageAbout;
    private int menuPageHelp;
    private int menuPageSettings;
    private int menuPageExit;
    private int menuPageNewGame;
    private int menuPageNetwork;

    /** 新游戏确认：true 时选中“是” */
    private boolean confirmYes;
    private int textMargin;
    private String[] helpLines;
    //关于游戏内容
    private String[] aboutLines;
    private int scrollTop;
    private int visibleLines;
    private boolean exitChoice;
    private int frameIndex;

    /** 读取进度条宽度 */
    private int loadProgress;

    /** 声音开关: 0=关 1=开 */
    private int soundOn2;
    private int bottomBarState;
    private Image[] iconImages;
    private int scrollOffset;
    private static String[] stringTable;
    private int decodeIndex = 0;
    private Image splashImage;
    private long decodeKey;

    /** 小于 1 时 paint() 只绘制启动画面，并逐条解码 stringTable */
    private static int hideCount;

    /**
     * 核心绘制方法。
     * hideCount&lt;1 时为启动画面：每次渲染解码 stringTable 中的一条（共 20 条），并居中绘制 splashImage。
     * 否则判断是否暂停，暂停则绘制暂停画面，不然按 gameState 绘制各场景。
     */
    public final void paint(Graphics graphics) {

        // Until hideCount reaches 1, every repaint shows only the splash image, so nothing below
        // that reads font, iconImages or game state runs during this stage.
        if (hideCount < 1) {
            // Each repaint unscrambles exactly one stringTable entry, so the first 20 entries take
            // 20 repaints to be ready. Entries at index 20 and above are never touched here.
            if (decodeIndex < 20) {
                // The unscrambled string overwrites the stored one. decodeIndex must therefore
                // advance exactly once per entry, or an entry would be unscrambled twice.
                stringTable[decodeIndex] = unscrambleString(stringTable[decodeIndex]);
                decodeIndex++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, ((Canvas) this).getWidth(), ((Canvas) this).getHeight());
            graphics.setColor(0xFFFFFF);
            if (splashImage != null) {
                // Anchor 3 is HCENTER | VCENTER (1 + 2), so the splash image is centred on the
                // canvas, whatever its size.
                graphics.drawImage(splashImage, ((Canvas) this).getWidth() / 2, ((Canvas) this).getHeight() / 2, 3);
            }
            return;
        }

        graphics.setFont(font);
        boolean redraw = false;

        // While hidden is true, only the pause screen is drawn and the method returns before any
        // gameState drawing or bottom-bar icons.
        if (hidden) {

            final Graphics g = graphics;
            final GameScreen s = this;

            try {

                // If any step here throws, for example because iconImages is not loaded yet, the
                // catch block draws a plain fallback pause screen instead.
                s.drawTiledBackground(g);
                g.setClip(0, 0, s.screenWidth, s.screenHeight);
                g.drawImage(s.iconImages[15], 10, s.screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
                s.drawFrame(g);
                g.drawImage(s.iconImages[25], 120, s.offsetY + 120, Graphics.HCENTER | Graphics.VCENTER);

            } catch (Exception ex) {

                // The clip is reset first, because drawTiledBackground may have narrowed it before
                // throwing. Otherwise the fallback fill could be partly cut off.
                g.setClip(0, 0, s.screenWidth, s.screenHeight);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, s.screenWidth, s.screenHeight);

                g.setColor(0xFF, 0xFF, 0xFF);
                // The white rounded box sits behind the "继续" label at the bottom-left, one font
                // height tall. Its 40-pixel width is centred on x = 25, matching the label's
                // HCENTER anchor.
                g.fillRoundRect(5, s.screenHeight - s.font.getHeight() - 1, 40, s.font.getHeight(), 2, 2);
                g.setColor(0, 0, 0);
                g.drawString("继续", 25, s.screenHeight - s.font.getHeight(), Graphics.TOP | Graphics.HCENTER);

                g.setColor(0xFF, 0, 0);
                g.drawString("游戏暂停", s.screenWidth / 2, s.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            }

            return;
        }

        // The full tile layer is redrawn only when flagged or during the first two animation
        // frames. Later frames draw only the changes on top.
        if (needsRedraw || animFrame <= 1) {
            redraw = true;
            switch (gameState) {
                case 10:
                    // Tile coordinates are multiplied by 7 to get the view origin. For example,
                    // agility 3 and ammo 2 give origin (21, 14).
                    drawTiles(graphics, agility * 7, ammo * 7);
                    break;
                default:
                    break;
            }
            // The flag is cleared after the redraw. A repaint request must set needsRedraw again
            // to force another full tile draw.
            needsRedraw = false;
        }

        // overlayFlags is rebuilt from scratch each frame by the branches below. The message box
        // therefore only appears while a state keeps asking for it.
        overlayFlags = 0;

        switch (gameState) {
            case -4:
                IntroScreen.paintEnding(graphics, screenWidth, screenHeight);
                break;
            case -2:
                IntroScreen.paintOpening(graphics, screenWidth, screenHeight);
                break;
            case -1: {
                final Graphics g = graphics;
                final GameScreen s = this;

                g.drawImage(s.iconImages[57], 0, 0, 0);
                g.drawImage(s.iconImages[58], 120, s.offsetY + 180, Graphics.TOP | Graphics.HCENTER);
                if (s.soundOn2 == 0) {
                    // The sound icon is a two-frame strip: the clip shows only its left half.
                    // Sound off shifts the image left by half its width to show the second frame;
                    // sound on shows the first.
                    g.setClip(0, s.screenHeight - s.iconImages[56].getHeight(), s.iconImages[56].getWidth() / 2, s.iconImages[56].getHeight());
                    g.drawImage(s.iconImages[56], 0 - s.iconImages[56].getWidth() / 2, s.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (s.soundOn2 == 1) {
                    g.setClip(0, s.screenHeight - s.iconImages[56].getHeight(), s.iconImages[56].getWidth() / 2, s.iconImages[56].getHeight());
                    g.drawImage(s.iconImages[56], 0, s.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                g.setClip(0, 0, s.screenWidth, s.screenHeight);
                break;
            }
            case 1: {
                clearScreen(graphics);
                final int shade;
                // The index is (animFrame % 8) * 4, so it steps through gradeTable entries 0, 4,
                // ..., 28. gradeTable must hold at least 29 entries. Each value is treated as a
                // percentage mapped onto 160..255: for example, 50 gives 50*95/100+160 = 207.
                shade = (gradeTable[(animFrame % 8) << 1 << 1] * (255 - 160))
                        / 100 + 160;
                if (menuPage == 0) {

                    final Graphics g = graphics;
                    final GameScreen s = this;

                    g.drawImage(s.iconImages[57], 0, 0, 0);
                    g.setColor(206, 166, 103);

                    // The frame width is left corner + top edge + right corner. The frame is then
                    // centred on x = 120, the centre line used throughout this screen.
                    int boxWidth = s.iconImages[17].getWidth() + s.iconImages[21].getWidth() + s.iconImages[18].getWidth();
                    int boxHeight = s.iconImages[17].getHeight() + s.iconImages[19].getHeight();

                    // 边框
                    g.fillRect(120 - boxWidth / 2, s.offsetY + 180 - boxHeight / 2, boxWidth, boxHeight);
                    g.drawImage(s.iconImages[17], 120 - boxWidth / 2, s.offsetY + 180 - boxHeight / 2, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(s.iconImages[18], 120 + boxWidth / 2, s.offsetY + 180 - boxHeight / 2, Graphics.TOP | Graphics.RIGHT);
                    g.drawImage(s.iconImages[19], 120 - boxWidth / 2, s.offsetY + 180 + boxHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(s.iconImages[20], 120 + boxWidth / 2, s.offsetY + 180 + boxHeight / 2, Graphics.BOTTOM | Graphics.RIGHT);

                    g.drawImage(s.iconImages[21], 120 - boxWidth / 2 + s.iconImages[17].getWidth(), s.offsetY + 180 - boxHeight / 2, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(s.iconImages[24], 120 - boxWidth / 2 + s.iconImages[19].getWidth(), s.offsetY + 180 + boxHeight / 2, Graphics.BOTTOM | Graphics.LEFT);

                    //标题
                    g.setClip(120 - s.iconImages[54].getWidth() / 2, s.offsetY + 180 - s.iconImages[54].getHeight() / 14, s.iconImages[54].getWidth(), s.iconImages[54].getHeight() / 7);
                    g.drawImage(s.iconImages[54], 120 - s.iconImages[54].getWidth() / 2, s.offsetY + 180 - s.iconImages[54].getHeight() / 14 - s.iconImages[54].getHeight() / 7 * s.flashPhase, Graphics.TOP | Graphics.LEFT);
                    int swordBaseY = s.offsetY + 180 - s.iconImages[55].getHeight() / 2;

                    //剑
                    g.setClip(120 - s.iconImages[54].getWidth() / 2 - 20 - s.frameIndex / 2, swordBaseY, s.iconImages[55].getWidth() / 2, s.iconImages[55].getHeight());
                    g.drawImage(s.iconImages[55], 120 - s.iconImages[54].getWidth() / 2 - 20 - s.frameIndex / 2, swordBaseY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(120 + s.iconImages[54].getWidth() / 2 + 20 - s.iconImages[55].getWidth() / 2 + 1 + s.frameIndex / 2, swordBaseY, s.iconImages[55].getWidth() / 2, s.iconImages[55].getHeight());
                    g.drawImage(s.iconImages[55], 120 + s.iconImages[54].getWidth() / 2 + 20 + s.frameIndex / 2, swordBaseY, Graphics.TOP | Graphics.RIGHT);

                    //音乐
                    if (s.soundOn2 == 0) {
                        g.setClip(0, s.screenHeight - s.iconImages[56].getHeight(), s.iconImages[56].getWidth() / 2, s.iconImages[56].getHeight());
                        g.drawImage(s.iconImages[56], 0 - s.iconImages[56].getWidth() / 2, s.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    if (s.soundOn2 == 1) {
                        g.setClip(0, s.screenHeight - s.iconImages[56].getHeight(), s.iconImages[56].getWidth() / 2, s.iconImages[56].getHeight());
                        g.drawImage(s.iconImages[56], 0, s.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    g.setClip(0, 0, s.screenWidth, s.screenHeight);

                }
                else if (menuPage == menuPageAbout) {

                    final Graphics g = graphics;
                    final GameScreen s = this;

                    drawBackground(g);
                    int eg = 3;
                    // iconImages[10] is a strip of 3 headings. About shows the third one (offset
                    // by 2 frame widths), Help the second (offset 1), and Settings the first
                    // (offset 0).
                    int imgFrameWidth = s.iconImages[10].getWidth() / eg;
                    g.setClip(s.screenWidth / 2 - (imgFrameWidth >> 1), s.offsetY + 20, imgFrameWidth, s.iconImages[10].getHeight());
                    g.drawImage(s.iconImages[10], s.screenWidth / 2 - (imgFrameWidth >> 1) - (imgFrameWidth << 1), s.offsetY + 20, 0);
                    g.setFont(s.font);
                    g.setClip(0, 0, s.screenWidth, s.screenHeight);
                    g.setColor(0, 0, 0);
                    // visibleLines is capped to the text length. This write persists in the field,
                    // so a shorter text permanently lowers visibleLines for later pages.
                    s.visibleLines = Math.min(s.visibleLines, s.aboutLines.length);
                    for (int i = 0; i < s.visibleLines; i++) {
                        // This indexes aboutLines[scrollTop + i]. It stays in bounds only while
                        // scrollTop + visibleLines <= aboutLines.length, which the input handling
                        // must keep.
                        g.drawString(s.aboutLines[s.scrollTop + i], s.screenWidth / 2, s.offsetY + 50 + i * s.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    }
                    // A down arrow appears only when more lines follow the visible window.
                    if (s.scrollTop + s.visibleLines < s.aboutLines.length) {
                        g.setClip(s.screenWidth / 2 - 4, s.offsetY + 50 + s.visibleLines * s.font.getHeight(), 8, 4);
                        g.drawImage(s.iconImages[11], s.screenWidth / 2, s.offsetY + 50 + s.visibleLines * s.font.getHeight() - 4, Graphics.TOP | Graphics.HCENTER);
                    }
                    // An up arrow appears only when the window is scrolled past the first line.
                    if (s.scrollTop > 0) {
                        g.setClip(s.screenWidth / 2 - 4, s.offsetY + 45, 8, 4);
                        g.drawImage(s.iconImages[11], s.screenWidth / 2, s.offsetY + 45, Graphics.TOP | Graphics.HCENTER);
                    }
                    g.setClip(0, 0, s.screenWidth, s.screenHeight);

                }
                else if (menuPage == menuPageHelp) {

                    final Graphics g = graphics;
                    final GameScreen s = this;

                    drawBackground(g);
                    int eg1 = 3;
                    int imgFrameWidth1 = s.iconImages[10].getWidth() / eg1;
                    g.setClip(s.screenWidth / 2 - (imgFrameWidth1 >> 1), s.offsetY + 20, imgFrameWidth1, s.iconImages[10].getHeight());
                    g.drawImage(s.iconImages[10], s.screenWidth / 2 - (imgFrameWidth1 >> 1) - imgFrameWidth1, s.offsetY + 20, 0);
                    g.setFont(s.font);
                    g.setClip(0, 0, s.screenWidth, s.screenHeight);
                    g.setColor(0, 0, 0);
                    // The same cap and bounds rule as the About page apply here to helpLines and
                    // scrollTop.
                    s.visibleLines = Math.min(s.visibleLines, s.helpLines.length);
                    for (int i = 0; i < s.visibleLines; i++) {
                        g.drawString(s.helpLines[s.scrollTop + i], s.textMargin, s.offsetY + 50 + i * s.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                    if (s.scrollTop + s.visibleLines < s.helpLines.length) {
                        g.setClip(s.screenWidth / 2 - 4, s.offsetY + 50 + s.visibleLines * s.font.getHeight(), 8, 4);
                        g.drawImage(s.iconImages[11], s.screenWidth / 2, s.offsetY + 50 + s.visibleLines * s.font.getHeight() - 4, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (s.scrollTop > 0) {
                        g.setClip(s.screenWidth / 2 - 4, s.offsetY + 45, 8, 4);
                        g.drawImage(s.iconImages[11], s.screenWidth / 2, s.offsetY + 45, Graphics.TOP | Graphics.HCENTER);
                    }
                    g.setClip(0, 0, s.screenWidth, s.screenHeight);

                }
                else if (menuPage == menuPageSettings) {

                    final Graphics g = graphics;
                    final GameScreen s = this;

                    drawBackground(g);
                    int eg2 = 3;
                    int imgFrameWidth2 = s.iconImages[10].getWidth() / eg2;
                    g.setClip(s.screenWidth / 2 - (imgFrameWidth2 >> 1), s.offsetY + 20, imgFrameWidth2, s.iconImages[10].getHeight());
                    g.drawImage(s.iconImages[10], s.screenWidth / 2 - (imgFrameWidth2 >> 1), s.offsetY + 20, 0);

                    g.setClip(0, 0, s.screenWidth, s.screenHeight);

                    // choice 0 highlights the sound row (iconImages[8] at y=130). choice 1 swaps
                    // the two row images so the battle-info row is highlighted instead.
                    if (s.choice == 0) {

                        g.drawImage(s.iconImages[8], s.screenWidth / 2, 130, Graphics.HCENTER | Graphics.VCENTER);
                        //选项2
                        g.drawImage(s.iconImages[9], s.screenWidth / 2, 200, Graphics.HCENTER | Graphics.VCENTER);

                        //选项1背景
                        g.setClip(s.screenWidth / 2 - s.iconImages[8].getWidth() / 2 + 2, 129 - s.iconImages[33].getHeight() / 4, s.iconImages[33].getWidth() / 2, s.iconImages[33].getHeight() / 2);
                        g.drawImage(s.iconImages[33], s.screenWidth / 2 - s.iconImages[8].getWidth() / 2 + 2, 129 - s.iconImages[33].getHeight() / 4, Graphics.TOP | Graphics.LEFT);

                        //选项2背景
                        g.setClip(s.screenWidth / 2 - s.iconImages[9].getWidth() / 2 + 2, 200 - s.iconImages[33].getHeight() / 4, s.iconImages[33].getWidth() / 2, s.iconImages[33].getHeight() / 2);
                        g.drawImage(s.iconImages[33], s.screenWidth / 2 - s.iconImages[8].getWidth() / 2 + 2 - s.iconImages[33].getWidth() / 2, 200 - s.iconImages[33].getHeight() / 4 - s.iconImages[33].getHeight() / 2, Graphics.TOP | Graphics.LEFT);

                        g.setClip(0, 0, s.screenWidth, s.screenHeight);
                        g.setColor(0, 0, 0);
                        g.drawString("声音", s.screenWidth / 2 - 50 + 20, 139, Graphics.BOTTOM | Graphics.HCENTER);

                        if (s.soundOn2 == 0) {
                            g.drawString("关", s.screenWidth / 2 + 50 + 20, 139, Graphics.BOTTOM | Graphics.HCENTER);
                        }

                        if (s.soundOn2 == 1) {
                            g.drawString("开", s.screenWidth / 2 + 50 + 20, 139, Graphics.BOTTOM | Graphics.HCENTER);
                        }

                        g.setColor(74, 70, 59);
                        g.drawString("战斗信息", s.screenWidth / 2 - 50 + 20, 210, Graphics.BOTTOM | Graphics.HCENTER);

                        // chapter holds the battle-info speed shown here: 0 = fast, 1 = normal, 2
                        // = slow. Any other value shows no label.
                        if (s.chapter == 0) {
                            g.drawString("快", s.screenWidth / 2 + 50 + 20, 210, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        if (s.chapter == 1) {
                            g.drawString("正常", s.screenWidth / 2 + 50 + 20, 210, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        if (s.chapter == 2) {
                            g.drawString("慢", s.screenWidth / 2 + 50 + 20, 210, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                    if (s.choice == 1) {

                        g.drawImage(s.iconImages[8], s.screenWidth / 2, 200, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(s.iconImages[9], s.screenWidth / 2, 130, Graphics.HCENTER | Graphics.VCENTER);

                        g.setClip(s.screenWidth / 2 - s.iconImages[9].getWidth() / 2 + 2, 130 - s.iconImages[33].getHeight() / 4, s.iconImages[33].getWidth() / 2, s.iconImages[33].getHeight() / 2);
                        g.drawImage(s.iconImages[33], s.screenWidth / 2 - s.iconImages[8].getWidth() / 2 + 2, 130 - s.iconImages[33].getHeight() / 4 - s.iconImages[33].getHeight() / 2, Graphics.TOP | Graphics.LEFT);

                        g.setClip(s.screenWidth / 2 - s.iconImages[8].getWidth() / 2 + 2, 199 - s.iconImages[33].getHeight() / 4, s.iconImages[33].getWidth() / 2, s.iconImages[33].getHeight() / 2);
                        g.drawImage(s.iconImages[33], s.screenWidth / 2 - s.iconImages[8].getWidth() / 2 + 2 - s.iconImages[33].getWidth() / 2, 199 - s.iconImages[33].getHeight() / 4, Graphics.TOP | Graphics.LEFT);

                        g.setClip(0, 0, s.screenWidth, s.screenHeight);

                        g.setColor(74, 70, 59);
                        g.drawString("声音", s.screenWidth / 2 - 50 + 20, 140, Graphics.BOTTOM | Graphics.HCENTER);

                        if (s.soundOn2 == 0) {
                            g.drawString("关", s.screenWidth / 2 + 50 + 20, 140, Graphics.BOTTOM | Graphics.HCENTER);
                        }

                        if (s.soundOn2 == 1) {
                            g.drawString("开", s.screenWidth / 2 + 50 + 20, 140, Graphics.BOTTOM | Graphics.HCENTER);
                        }

                        g.setColor(0, 0, 0);
                        g.drawString("战斗信息", s.screenWidth / 2 - 50 + 20, 209, Graphics.BOTTOM | Graphics.HCENTER);

                        if (s.chapter == 0) {
                            g.drawString("快", s.screenWidth / 2 + 50 + 20, 209, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        if (s.chapter == 1) {
                            g.drawString("正常", s.screenWidth / 2 + 50 + 20, 209, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        if (s.chapter == 2) {
                            g.drawString("慢", s.screenWidth / 2 + 50 + 20, 209, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }

                }
                else if (menuPage == menuPageExit) {

                    // The exit, new-game and network dialogs all pulse the selected answer with
                    // the shade computed above, and draw the other answer in black.
                    final int shade2 = shade;

                    final Graphics g = graphics;
                    final GameScreen s = this;

                    g.drawImage(s.iconImages[57], 0, 0, 0);
                    s.paintBackground(g);

                    applyColor(g, 0, 0, 0);
                    g.drawString("你是否确定离开游戏？", 120, 200, Graphics.TOP | Graphics.HCENTER);

                    // exitFlag 1 selects "是" and 0 selects "否". Case 62 reads the same field with
                    // the same meaning.
                    if (s.exitFlag == 1) {
                        applyColor(g, shade2, shade2, shade2);
                    }

                    else {
                        applyColor(g, 0, 0, 0);
                    }

                    g.drawString("是", 90, 250, Graphics.TOP | Graphics.HCENTER);

                    if (s.exitFlag == 0) {
                        applyColor(g, shade2, shade2, shade2);
                    }

                    else {
                        applyColor(g, 0, 0, 0);
                    }

                    g.drawString("否", 150, 250, Graphics.TOP | Graphics.HCENTER);

                }

                else if (menuPage == menuPageNewGame) {

                    final int shade2 = shade;

                    final Graphics g = graphics;
                    final GameScreen s = this;

                    g.drawImage(s.iconImages[57], 0, 0, 0);
                    s.paintBackground(g);

                    applyColor(g, 0, 0, 0);

                    g.drawString("已经有一个游戏进度了", 120, 200, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("确定要开始新游戏吗？", 120, 225, Graphics.TOP | Graphics.HCENTER);

                    if (s.confirmYes) {
                        applyColor(g, shade2, shade2, shade2);
                    }

                    else {
                        applyColor(g, 0, 0, 0);
                    }

                    g.drawString("是", 90, 250, Graphics.TOP | Graphics.HCENTER);

                    if (!s.confirmYes) {
                        applyColor(g, shade2, shade2, shade2);
                    }

                    else {
                        applyColor(g, 0, 0, 0);
                    }

                    g.drawString("否", 150, 250, Graphics.TOP | Graphics.HCENTER);

                }

                else if (menuPage == menuPageNetwork) {

                    final int shade2 = shade;

                    final Graphics g = graphics;
                    final GameScreen s = this;

                    g.drawImage(s.iconImages[57], 0, 0, 0);
                    s.paintBackground(g);

                    applyColor(g, 0, 0, 0);

                    g.drawString("你是否退出游戏", 120, 200, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("并连接网络？", 120, 225, Graphics.TOP | Graphics.HCENTER);

                    if (s.exitChoice) {
                        applyColor(g, shade2, shade2, shade2);
                    }

                    else {
                        applyColor(g, 0, 0, 0);
                    }

                    g.drawString("是", 90, 250, Graphics.TOP | Graphics.HCENTER);

                    if (!s.exitChoice) {
                        applyColor(g, shade2, shade2, shade2);
                    }

                    else {
                        applyColor(g, 0, 0, 0);
                    }

                    g.drawString("否", 150, 250, Graphics.TOP | Graphics.HCENTER);

                }
                break;
            }
            case 2:
                clearScreen(graphics);
                // Five text pages of 150 frames each, 750 in total. After that, nothing but the
                // cleared screen is drawn.
                if (animFrame < 150 * 5) {
                    int mod = animFrame % 150;
                    int shade3;
                    // This is a fade envelope for each 150-frame page: a ramp up over frames 0–29
                    // (×9), full white over 30–99, then a ramp down. (130 − mod) × 9 goes negative
                    // from mod 131 on, so the clamp holds black for the last 20 frames.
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
                    // Pages 0–3 each show 8 introLines starting at page × 8 (indices 0..31). The
                    // fifth page shows endingLines instead.
                    if (animFrame < 150 * 4) {
                        for (int i = 0; i < 8; i++) {
                            drawTextRight(graphics, introLines[i + 0 + ((animFrame / 150) << 3)], i * 15);
                        }
                    } else {
                        for (int i = 0; i < endingLines.length; i++) {
                            drawTextRight(graphics, endingLines[i], i * 15);
                        }
                    }
                }
                break;
            case 3:
                if (animFrame == 0) {
                    drawTiles(graphics, agility * 7, ammo * 7);
                }
                // The pattern overlay cycles through 3 phases, one per frame, on top of tiles
                // drawn only on frame 0.
                drawPattern(graphics, agility * 7, ammo * 7, animFrame % 3);
                break;
            case 4:
                clearScreen(graphics);
                if (animFrame < 100) {
                    int mod = animFrame % 100;
                    int shade4;
                    // This is a 100-frame fade: up over 0–24 (×10), full over 25–74, down over
                    // 75–99. Since animFrame < 100, only one 3-line block is shown, starting at
                    // introLines[39].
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
                        drawTextRight(graphics, introLines[j + 39 + (animFrame / 100) * 3], j * 15 + 40);
                    }
                }
                break;
            case 5:
                clearScreen(graphics);
                break;
            case 10:
                if (animFrame == 0) {
                    drawTiles(graphics, agility * 7, ammo * 7);
                }
                drawPattern(graphics, agility * 7, ammo * 7, animFrame % 3);

                // bootStage counts frames with no key pressed and resets on any key. If a key
                // arrives after an idle spell, the tiles are redrawn to erase the minimap.
                if (lastKey == 0) {
                    bootStage++;
                } else {
                    if ((bootStage > 0) && (comboCount > 2)) {
                        drawTiles(graphics, agility * 7, ammo * 7);
                    }
                    bootStage = 0;
                }
                if ((dialogMode != 60) && (dialogMode != 61)) {
                    // The minimap appears only after more than 10 idle frames, when comboCount > 2
                    // and no message box is up. It moves to the top (y = 5) when speed > 3 so it
                    // does not cover that area.
                    if ((bootStage > 10) && (comboCount > 2)) {
                        int offY = 80;
                        if (speed > 3) {
                            offY = 5;
                        }
                        applyColor(graphics, 0, 0, 0);
                        fillArea(graphics, 80, offY, 5 * 7, 5 * 7);
                        applyColor(graphics, 0xFF, 0xE0, 0x80);
                        // This plots a 35×35 map, 5 tiles of 7 each, one pixel per cell. Only
                        // cells with a tile value of 14 or more are lit.
                        for (int y = 0; y < 5 * 7; y++) {
                            for (int x = 0; x < 5 * 7; x++) {
                                if (getTileForDraw(x, y) < 14) {
                                    continue;
                                }
                                fillArea(graphics, x + 80, offY + y, 1, 1);
                            }
                        }
                        // The green component alternates between 0 and 192 on each idle frame, so
                        // the player's dot blinks.
                        applyColor(graphics, 0, 192 * (bootStage % 2), 0xFF);
                        fillArea(graphics, 80 + agility * 7 + cursorCol, offY + ammo * 7 + speed, 1, 1);
                    }
                }
                break;
            case 11:
                // The view scrolls 2 pixels per frame in the direction given by costs[armor] and
                // dirDy[armor], which act as the x and y step of the current move.
                drawTiles(graphics, (agility * 7) + ((animFrame << 1) * costs[armor]), (ammo * 7) + ((animFrame << 1) * dirDy[armor]));
                break;
            case 12:
            case 24:
                clearScreen(graphics);
                // This is an 11-frame transition: frames 0–5 grow the ring or stripes from 0 to 5,
                // and frames 6–10 shrink them back from 4 to 0.
                if (animFrame < 6) {
                    drawRing(graphics, agility * 7, ammo * 7, animFrame);
                } else {
                    drawRing(graphics, agility * 7, ammo * 7, 10 - animFrame);
                }
                break;
            case 13:
                clearScreen(graphics);
                if (animFrame < 6) {
                    drawStripes(graphics, agility * 7, ammo * 7, animFrame, 0);
                    break;
                } else {
                    drawStripes(graphics, agility * 7, ammo * 7, 10 - animFrame, 1);
                    break;
                }
            case 14:
                clearScreen(graphics);
                drawGrid(graphics, agility * 7, ammo * 7, level / 5);
                break;

            case 20: { // 店铺
                final Graphics g = graphics;
                final GameScreen s = this;

                drawTiledBackground(g);
                s.drawPanel(g);
                // Selecting the first row resets the list scroll to the top.
                if (s.choice == 0) {
                    s.scrollOffset = 0;
                }
                g.setClip(10, s.offsetY + 10, s.iconImages[53].getWidth() / 2, s.iconImages[53].getHeight());
                g.drawImage(s.iconImages[53], 10, s.offsetY + 10, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, s.screenWidth, s.screenHeight);
                g.setColor(74, 70, 59);
                int shopRowHeight = s.iconImages[8].getHeight();
                int shopTitleY = s.offsetY + 45;
                g.drawString("G  " + padLeft(s.gold, 4), 40, shopTitleY, Graphics.TOP | Graphics.LEFT);
                for (int i = 0; i < 5; i++) {
                    if (i == s.choice) {
                        // Rows are spaced at the row image height plus 1 pixel, shifted up by
                        // scrollOffset rows.
                        int selectY = s.offsetY + 60 + (i - s.scrollOffset) * shopRowHeight + (i - s.scrollOffset);
                        g.drawImage(s.iconImages[8], s.screenWidth / 2 - 5, selectY, Graphics.TOP | Graphics.HCENTER);

                        g.setClip(s.screenWidth / 2 - s.iconImages[8].getWidth() / 2 - 3, selectY + 2, s.iconImages[35].getWidth() / 14, s.iconImages[35].getHeight() / 2);

                        // iconImages[35] is a strip of 14 item icons. The item id minus 1 selects
                        // the frame, so ids must be between 1 and 14. Shop rows read
                        // shopWeaponIds[i + comboCount*5], so each stock list holds 5 entries.
                        g.drawImage(s.iconImages[35], s.screenWidth / 2 - s.iconImages[8].getWidth() / 2 - 3 - (s.iconImages[35].getWidth() / 14) * (shopWeaponIds[i + s.comboCount * 5] - 1), selectY + 2, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, s.screenWidth, s.screenHeight);
                        s.drawText(g, itemNames[shopWeaponIds[i + s.comboCount * 5]], 50, selectY + 5, Graphics.TOP | Graphics.LEFT);
                        s.drawText(g, padLeft(itemPrices[shopWeaponIds[i + s.comboCount * 5]], 4) + "G", s.screenWidth / 2 - 10 + s.iconImages[9].getWidth() / 2, selectY + 5, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        int rowY = s.offsetY + 60 + (i - s.scrollOffset) * s.iconImages[9].getHeight() + (i - s.scrollOffset);
                        g.drawImage(s.iconImages[9], s.screenWidth / 2 - 5, rowY, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(s.screenWidth / 2 - s.iconImages[9].getWidth() / 2 - 3, rowY + 3, s.iconImages[35].getWidth() / 14, s.iconImages[35].getHeight() / 2);
                        g.drawImage(s.iconImages[35], s.screenWidth / 2 - s.iconImages[9].getWidth() / 2 - 3 - (s.iconImages[35].getWidth() / 14) * (shopWeaponIds[i + s.comboCount * 5] - 1), rowY + 3 - s.iconImages[35].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, s.screenWidth, s.screenHeight);
                        drawShadowText(g, itemNames[shopWeaponIds[i + s.comboCount * 5]], 50, rowY + 6, Graphics.TOP | Graphics.LEFT);
                        drawShadowText(g, padLeft(itemPrices[shopWeaponIds[i + s.comboCount * 5]], 4) + "G", s.screenWidth / 2 - 10 + s.iconImages[9].getWidth() / 2, rowY + 6, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                g.drawImage(s.iconImages[47], s.screenWidth / 2 - 4 + s.iconImages[9].getWidth() / 2, s.offsetY + 58, Graphics.TOP | Graphics.LEFT);
                g.drawImage(s.iconImages[44], s.screenWidth / 2 - 3 + s.iconImages[9].getWidth() / 2, s.offsetY + 65, Graphics.TOP | Graphics.LEFT);
                g.drawImage(s.iconImages[45], s.screenWidth / 2 - 3 + s.iconImages[9].getWidth() / 2, s.offsetY + 65 + s.iconImages[44].getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(s.iconImages[46], s.screenWidth / 2 - 3 + s.iconImages[9].getWidth() / 2, s.offsetY + 65 + s.iconImages[44].getHeight() + s.iconImages[45].getHeight(), Graphics.TOP | Graphics.LEFT);
                drawConfirm(graphics);
                break;
            }

            case 21:
                paintDeck(graphics);
                drawConfirm(graphics);
                break;
            case 22:
                paintInventory(graphics);
                drawConfirm(graphics);
                break;
            case 23:
                paintSkillList(graphics);
                drawConfirm(graphics);
                break;
            case 30:
                clearScreen(graphics);
                if (animFrame % 2 == 0) {
                    drawTiles(graphics, agility * 7, ammo * 7);
                }
                break;
            case 31:
                clearScreen(graphics);
                drawHeader(graphics);
                switch (battlePhase) {
                    case 0:
                        paintMainButtons(graphics);
                        break;
                    case 1:
                    case 2:
                        paintResultPanel(graphics);
                        drawSelection(graphics);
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
                // These battle states skip redrawing the header unless a full redraw happened this
                // frame. State 33 always redraws it.
                if (!redraw) {
                    if (gameState != 33) {
                        break;
                    }
                }
                clearScreen(graphics);
                drawHeader(graphics);
                break;
            case 39:
                clearScreen(graphics);
                drawRing(graphics, agility * 7, ammo * 7, 5 - level);
                break;
            case 50:
                drawMenu(graphics, false);
                break;
            case 51:
                drawStats(graphics);
                break;
            case 52:
                paintInventoryPortrait(graphics);
                break;
            case 53:
                paintMenuPanel(graphics);
                break;
            case 54:
                drawSettings(graphics);
                break;
            case 55: {
                final Graphics g2 = graphics;
                final GameScreen s2 = this;
                drawMenu(g2, true);
                s2.drawFrame(g2);

                g2.setColor(0, 0, 0);

                // The save prompt is drawn only while choice is 0 or 1. Other values leave just
                // the frame.
                if (s2.choice < 2) {

                    g2.drawString("保存游戏，确定吗？", s2.screenWidth / 2, s2.offsetY + 120 - 10, Graphics.BOTTOM | Graphics.HCENTER);
                    if (s2.choice == 0) {
                        drawOutlinedText(g2, "是", s2.screenWidth / 2 - 20, s2.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                        g2.drawString("/", s2.screenWidth / 2, s2.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                        g2.drawString("否", s2.screenWidth / 2 + 20, s2.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (s2.choice == 1) {
                        g2.drawString("是", s2.screenWidth / 2 - 20, s2.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                        g2.drawString("/", s2.screenWidth / 2, s2.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                        drawOutlinedText(g2, "否", s2.screenWidth / 2 + 20, s2.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                    }

                }

                break;
            }
            case 62: {
                final Graphics g3 = graphics;
                final GameScreen s3 = this;
                drawMenu(g3, true);
                s3.drawFrame(g3);

                g3.setColor(0, 0, 0);

                if (s3.choice < 2) {

                    g3.drawString("是否返回主菜单？", s3.screenWidth / 2, s3.offsetY + 120 - 10, Graphics.BOTTOM | Graphics.HCENTER);
                    if (s3.exitFlag == 1) {
                        drawOutlinedText(g3, "是", s3.screenWidth / 2 - 20, s3.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                        g3.drawString("/", s3.screenWidth / 2, s3.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                        g3.drawString("否", s3.screenWidth / 2 + 20, s3.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (s3.exitFlag == 0) {
                        g3.drawString("是", s3.screenWidth / 2 - 20, s3.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                        g3.drawString("/", s3.screenWidth / 2, s3.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                        drawOutlinedText(g3, "否", s3.screenWidth / 2 + 20, s3.offsetY + 120 + 10, Graphics.TOP | Graphics.HCENTER);
                    }

                }

                break;
            }
            case 100:
                clearScreen(graphics);
                applyColor(graphics, 255, 255, 255);
                drawTextRight(graphics, "读取中...", 60);
                graphics.fillRect(19, 199, 202, 12);
                applyColor(graphics, 255, 0, 0);
                // The red bar grows with loadProgress inside a 202×12 outline. Values above 200
                // overflow the outline.
                graphics.fillRect(20, 200, loadProgress, 10);
                break;
            default:
                break;
        }

        switch (gameState) {
            case 3:
            case 10:
            case 11:
                drawCursor(graphics);
                break;
            case 14: {
                drawCursor(graphics);
                int mod = level / 5;
                // The four blocks sit at the corners of a square centred on cell 3, spread out by
                // level / 5 cells of 16 pixels. The 90 + (animFrame % 2) term alternates between
                // two block frames.
                drawBlock(graphics, 90 + (animFrame % 2), boardX + 4 + ((3 - mod) << 4), boardY + 4 + ((3 - mod) << 4));
                drawBlock(graphics, 90 + (animFrame % 2), boardX + 4 + ((3 + mod) << 4), boardY + 4 + ((3 - mod) << 4));
                drawBlock(graphics, 90 + (animFrame % 2), boardX + 4 + ((3 - mod) << 4), boardY + 4 + ((3 + mod) << 4));
                drawBlock(graphics, 90 + (animFrame % 2), boardX + 4 + ((3 + mod) << 4), boardY + 4 + ((3 + mod) << 4));
                break;
            }
            case 31:
            case 32:
            case 34:
            case 35:
            case 37:
            case 38:
                drawUnits(graphics, 3);
                overlayFlags |= 4;
                break;
            case 33: {
                // actionQueue[actionIndex] picks whose turn is drawn. An entry of 3 also draws the
                // current attack effect.
                int queueEntry = actionQueue[actionIndex];
                drawUnits(graphics, queueEntry);
                if (queueEntry == 3) {
                    if (choice == 0) {
                        if (attackBonusMax != 6) {
                            drawEffects(graphics, 0, activeSlot, level);
                        } else {
                            drawEffects(graphics, 1, activeSlot, level);
                        }
                    }
                    if (choice == 1) {
                        // Items are looked up from inventory[cursorRow]. Effect kinds start at 2
                        // for item id 8, so ids below 8 would give kinds below 2.
                        drawEffects(graphics, (inventory[cursorRow] - 8) + 2, activeSlot, level);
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

        if (dialogMode == 60) {
            overlayFlags |= 1;
        }
        if (dialogMode == 61) {
            // In mode 61, a space right at lineBreaks[3] means the message ends its text there and
            // wants a yes/no or buy/sell choice on the third line. Otherwise three text lines are
            // shown. message must be non-null and longer than lineBreaks[3] here.
            if (message.substring(lineBreaks[3], lineBreaks[3] + 1).equals(" ")) {
                overlayFlags |= 2;
            } else {
                overlayFlags |= 1;
            }
        }

        if (((overlayFlags & 1) != 0) || ((overlayFlags & 2) != 0)) {
            paintBackground(graphics);
            // lineBreaks[0..3] mark the starts and ends of the three message lines and must be
            // ascending and within message.length().
            drawTextLeft(graphics, message.substring(lineBreaks[0], lineBreaks[1]), 10, 82);
            drawTextLeft(graphics, message.substring(lineBreaks[1], lineBreaks[2]), 10, 92);
            if ((overlayFlags & 1) != 0) {
                drawTextLeft(graphics, message.substring(lineBreaks[2], lineBreaks[3]), 10, 102);
            }
            if ((overlayFlags & 2) != 0) {
                int mod2 = (gradeTable[(animFrame % 8) << 1 << 1] * (255 - 160)) / 100 + 160;
                if (choice == 0) {
                    applyColor(graphics, mod2, mod2, mod2);
                } else {
                    applyColor(graphics, 0, 0, 0);
                }
                // aboutPage below 2 labels the choices "是" and "否". Values 2–3 label them "买" and
                // "卖". At 4 or above, no labels are drawn. The padding spaces position each word
                // left or right of centre.
                if (aboutPage < 2) drawTextRight(graphics, " 是       ", 102);
                else if (aboutPage < 4) drawTextRight(graphics, "买           ", 102);
                if (choice == 1) {
                    applyColor(graphics, mod2, mod2, mod2);
                } else {
                    applyColor(graphics, 0, 0, 0);
                }
                if (aboutPage < 2) drawTextRight(graphics, "            否  ", 102);
                else if (aboutPage < 4) drawTextRight(graphics, "             卖", 102);
            }
        }

        final Graphics g4 = graphics;
        final GameScreen s4 = this;

        g4.setClip(0, 0, s4.screenWidth, s4.screenHeight);

        //界面信息
        if (s4.bottomBarState == 1) {
            g4.drawImage(s4.iconImages[14], s4.screenWidth - 10, s4.screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
            g4.drawImage(s4.iconImages[13], 10, s4.screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        if (s4.bottomBarState == 2) {
            g4.drawImage(s4.iconImages[12], s4.screenWidth - 10, s4.screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
