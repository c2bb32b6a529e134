import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameScreen extends FullCanvas implements Runnable{
	/**
	 * These are bit values matched against keyState with ==, so only a single key press is
	 * recognised at a time.
	 */
	private static final int KEY_UP = 0x2000;
	private static final int KEY_DOWN = 0x4000;
	private static final int KEY_LEFT = 0x1000;
	private static final int KEY_RIGHT = 0x8000;
	private static final int KEY_SELECTED = 0x10000;
	private static final int KEY_SOFT_LEFT = 0x20000;
	private static final int KEY_SOFT_RIGHT = 0x40000;

	private static final int SCREEN_WIDTH = 240;
	private static final int SCREEN_HEIGHT = 240;

	private int stateAlt;
	private int phase;
	private boolean paused;
	private int lastKey;
	private int keyState;
	private int delay;
	private int animDelay;
	private int boardX;
	private int boardY;
	private int screenWidth;
	private int screenHeight;
	private int offsetX;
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
	private int[] dirDx;
	private int[] dirDy;
	private int[] circleTable;
	private boolean hidden;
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
	private int rangeLimit;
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
	private int saveState;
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
	private String[] endingLines;
	private int bootStage;
	private int introCount;
	private boolean exitRequested;
	private String[] mainMenuItems;
	private int menuIndex;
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
	private SoundPlayer soundPlayer;
	private int pendingTrack;
	private int lastTrack;
	private int trackRepeats;
	private int soundBusy;
	private int musicOn;
	private int currentTrack;
	private boolean restartTrack;
	private int bottomBarState;
	private int pendingStateAlt;
	private Image[] iconImages;
	private Font boldFont;
	private String[] leftLabels;
	private String[] statValues;
	private String prompt;
	private int frameInterval;
	private long deadlineMillis;
	private static long elapsedMillis;
	private byte payloadMagic = 2;
	private int loopCount;
	private int loopLimit;
	private static int hideCount;




	public GameScreen() {
		stateAlt = 0;
		phase = 0;
		animDelay = 0;
		images = new Image[92]; //初始化图片数组
		font = Font.getFont(0, 0, 8);
		random = new Random();
		message = null;
		lineBreaks = new int[4];
		cursor = 0;
		gameState = 0;
		chapter = 1;
		chapterLimits = new int[] {3, 6, 10};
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
		buffer = new int[400];
		flagBits = new int[2];
		battleState = 0;
		blockRow = 0;
		blockVariant = 0;
		inventory = new int[20];
		delayTicks = 0;
		gold = 30;
		areaX = 6;
		rangeLimit = 3;
		agility = 3;
		ammo = 1;
		cursorCol = 3;
		speed = 4;
		comboCount = 0;
		armor = 3;
		cursorMoved = 0;
		battleFlag = 0;

		maxHp = 60;
		hits = 60;
		enemyCount = 0;
		deaths = 0;
		cellSize = 20;
		agility2 = 12;
		cellPadding = 10;
		activeSlot = 0;
		flagD = 0;
		effectBits = 0;
		attackBonusMax = 6;
		armorSlot = 6;
		enemyCount2 = 1;

		choiceIds = new int[3];
		choiceCounts = new int[3];
		choiceFlags = new int[3];
		saveState = 0;
		level = 0;
		actionIndex = 0;
		actionQueue = new int[4];
		dodgeFlag = new int[4];
		bitIndex = 0;
		energyCap = 0;

		soundOn = 0;
		choice = 0;
		cursorRow = 0;
		aboutPage = 0;
		endingLines = new String[]{"开始了他的冒险之旅。"};

		bootStage = 0;
		introCount = 0;
		exitRequested = false;

		mainMenuItems = new String[]{
				"继续游戏", "开始游戏", "更多游戏", "选    项", "帮    助", "关    于", "退    出"};
		sceneMain = 0;
		eventIdB = 4;
		eventIdC = 3;
		eventIdD = 2;
		eventIdE = 5;
		eventIdF = 6;
		eventIdG = 7;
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
		bonusType = 13;
		loadProgress = 0;
		flags = new byte[1666];
		cellFlags = new int[]{322306816, 1109852929, 1915159298, 572982019, 1377927684, 841056773, 304186118,
				-769260793, 1915159048, -1306328567, 1377927690, -1574862325, -1037991156, -1306426611,
				-2111438066, -2111372529, -1037893104, -250588655, 1896894994, 823153171, -2111732972,
				1360053013, 1896923670, 1896923671, -1592737256, -1055895015, -519024358, 823136539,
				-1055866084, -1592736995, -2129608162, 1073750559, 1610621216, 1610625313, -1610600158};
		soundPlayer = null;
		pendingTrack = -1;
		lastTrack = -1;
		trackRepeats = -1;
		soundBusy = 0;
		musicOn = 1;
		currentTrack = -1;
		restartTrack = false;
		bottomBarState = 0;
		pendingStateAlt = 0;
		iconImages = new Image[69];
		boldFont = Font.getFont(0, 1, 8);
		leftLabels = new String[]{
				"等级", "体力", "法力", "力量", "防御", "敏捷", "金币"
		};
		statValues = new String[7];

		prompt = null;

		screenWidth = ((Canvas) this).getWidth();
		screenHeight = ((Canvas) this).getHeight();
		// These offsets centre the fixed 240x240 play area. They go negative on smaller screens;
		// for example a width of 176 gives offsetX = -32.
		offsetX = (screenWidth - SCREEN_WIDTH) / 2;
		offsetY = (screenHeight - SCREEN_HEIGHT) / 2;
		cellOriginX = 4;

		bestTime = 4;
		bannerText = buildPadding();
	}

	/**
	 * Two modes, chosen by hideCount. Below 1, frames run until elapsedMillis reaches
	 * deadlineMillis, then markStarted() and launchGame() run once and the method returns without
	 * entering the game loop.
	 */
	public final void run() {
		if (hideCount < 1) {
			// elapsedMillis is static, so time counted here carries over to any other instance of
			// this class.
			while (elapsedMillis < deadlineMillis) {
				// While the canvas is not shown, the loop spins without adding to elapsedMillis,
				// so hidden time never counts toward the deadline.
				if (!((Displayable)this).isShown()) {
					continue;
				}
				long startTime = System.currentTimeMillis();
				onIdle();
				((Canvas)this ).repaint();
				((Canvas)this ).serviceRepaints();
				int usedTime = (int) (System.currentTimeMillis() - startTime);
				// Each pass adds exactly frameInterval, whether the frame finished early and slept
				// or overran, so the deadline counts frames rather than wall-clock time.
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

		// Game loop: about one frame every 110 ms until exitRequested is set.
		resetTurn(-2);
		while (!exitRequested) {
			long startTime = System.currentTimeMillis();
			if (!hidden) {
				updateState();
			}
			((Canvas)this ).repaint();
			((Canvas)this ).serviceRepaints();
			// paused stays true except while a playTrack call below is in progress.
			paused = true;
			if (musicOn == 1) {
				// With no track queued, the last track is queued again while trackRepeats is
				// positive and the player is not busy. Each start decrements trackRepeats, so it
				// limits how many more times the track is replayed.
				if (pendingTrack < 0) {
					if (trackRepeats > 0 && soundBusy == 0) {
						pendingTrack = lastTrack;
					}
				} else if (soundBusy == 0) {
					try {
						paused = false;
						int action = pendingTrack;
						// playTrack is called only when the track changes, or when restartTrack
						// asks for the same track to start again. Track 4 passes 1 and every other
						// track passes -1.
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
						// lastTrack is recorded before the queue is cleared, so the replay branch
						// above can requeue it.
						lastTrack = pendingTrack;
						pendingTrack = -1;
						trackRepeats--;
						paused = true;
					} catch (Exception e) {
					}
				} else {
					try {
						stopSound();
					} catch (Exception e) {
					}
				}
			}

			// This sleeps the rest of a 110 ms frame. The cap keeps the sleep within one frame if
			// the clock steps backwards, and an overrun frame gets no sleep.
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
		// Shutdown order: sound is stopped first, then the link is opened, then the MIDlet is
		// destroyed and reports itself destroyed.
		stopSound();
		IntroScreen.openLink(MC.instance);
		MC.instance.destroyApp(true);
		((MIDlet) MC.instance).notifyDestroyed();
	}

	private void resetSelection() {
		bottomBarState = 0;
		eventId = 0;
	}

	/**
	 * Main menu input. Index 0 ("continue") can be reached only when saveState is nonzero, so
	 * without a save the list wraps between 1 and the last entry.
	 */
	private void handleMenuKey() {
		// frameIndex cycles 0 to 3 once per call.
		frameIndex++;
		if (frameIndex > 3) {
			frameIndex = 0;
		}
		// without a saved game the "continue" entry is skipped
		if (saveState == 0 && menuIndex == 0) {
			menuIndex = 1;
		}
		if (keyState == KEY_UP) {
			menuIndex--;
			if (saveState == 0) {
				if (menuIndex < 1) {
					menuIndex = mainMenuItems.length - 1;
					return;
				}
			} else if (menuIndex < 0) {
				menuIndex = mainMenuItems.length - 1;
				return;
			}
		} else if (keyState == KEY_DOWN) {
			menuIndex++;
			if (menuIndex >= mainMenuItems.length) {
				if (saveState == 0) {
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
						resetTurn(5);
						bottomBarState = 0;
						return;

					case 1:
						// With a save present, starting a new game first opens a yes/no
						// confirmation, which defaults to yes. Without one it starts straight
						// away.
						if (saveState == 1) {
							eventId = eventIdF;
							confirmYes = true;
							return;
						}
						if (saveState == 0) {
							resetTurn(2);
							bottomBarState = 0;
							return;
						}
						return;

					case 2:
						eventId = eventIdG;
						exitChoice = true;
						return;

					case 3:
						eventId = eventIdD;
						choice = 0;
						bottomBarState = 2;
						return;

					case 4:
						eventId = eventIdC;
						scrollTop = 0;
						// The number of lines that fit in the 160-pixel text area; for example a
						// 16-pixel font gives 10 lines.
						visibleLines = textHeight / font.getHeight();
						bottomBarState = 2;
						return;

					case 5:
						eventId = eventIdB;
						scrollTop = 0;
						visibleLines = textHeight / font.getHeight();
						bottomBarState = 2;
						return;

					case 6:
						eventId = eventIdE;
						exitFlag = 0;
						break;

					default:
						break;

				}
				return;
			}
			// The left soft key toggles music straight from the menu, in the same way as the
			// settings screen does.
			if (keyState == KEY_SOFT_LEFT) {
				musicOn = 1 - musicOn;
				restartTrack = true;
				if (musicOn == 0) {
					stopSound();
				}
				if (musicOn == 1) {
					// Clearing soundBusy lets a queued track start on the next loop pass.
					soundBusy = 0;
				}
			}
		}
	}

	/**
	 * Exit confirmation: up selects yes, down selects no. Yes asks IntroScreen to exit and ends
	 * the game loop, and no returns to the menu.
	 */
	private void handleConfirmKey() {
		if (keyState == KEY_UP) {
			exitChoice = true;
		}
		if (keyState == KEY_DOWN) {
			exitChoice = false;
		}
		if (keyState == KEY_SELECTED) {
			if (exitChoice) {
				IntroScreen.requestExit();
				exitRequested = true;
			} else {
				resetSelection();
			}
		}
	}

	/**
	 * Up sets exitFlag to 1 and continues through resetTurn(-4). Down, or confirming with 0,
	 * returns to the menu.
	 */
	private void handleYesNoKey() {
		if (keyState == KEY_UP) {
			exitFlag = 1;
		}
		if (keyState == KEY_DOWN) {
			exitFlag = 0;
		}
		if (keyState == KEY_SELECTED) {
			if (exitFlag == 1) {
				resetTurn(-4);
			} else {
				resetSelection();
			}
		}
	}

	/**
	 * New-game confirmation. Declining restores the default of yes for the next time it is opened.
	 */
	private void handleOptionKey() {
		if (keyState == KEY_UP) {
			confirmYes = true;
		}
		if (keyState == KEY_DOWN) {
			confirmYes = false;
		}
		if (keyState == KEY_SELECTED) {
			if (confirmYes) {
				resetTurn(2);
				bottomBarState = 0;
			} else {
				resetSelection();
				confirmYes = true;
			}
		}
	}

	/**
	 * choice is held between 0 (music) and 1 (chapter) using the left and right keys.
	 */
	private void handleSettingsKey() {
		if (keyState == KEY_LEFT) {
			choice--;
			if (choice < 0) {
				choice = 0;
			}
		}
		if (keyState == KEY_RIGHT) {
			choice++;
			if (choice > 1) {
				choice = 1;
			}
		}
		if (keyState == KEY_SELECTED) {
			if (choice == 0) {
				musicOn = 1 - musicOn;
				restartTrack = true;
				if (musicOn == 0) {
					stopSound();
				}
				if (musicOn == 1) {
					soundBusy = 0;
				}
			}
			if (choice == 1) {
				// chapter cycles 0, 1, 2 and back to 0, even though it starts at 1.
				chapter = ((chapter + 1) % 3);
			}
		}
		if (keyState == KEY_SOFT_RIGHT) {
			resetSelection();
			choice = 0;
		}
	}

	/**
	 * Left and right scroll the about text one line at a time. scrollTop stays at or above 0 and
	 * at or below the line count minus visibleLines.
	 */
	private void scrollCreditsKey() {
		if (keyState == KEY_SOFT_RIGHT) {
			resetSelection();
			return;
		}
		if (keyState == KEY_LEFT) {
			scrollTop--;
			if (scrollTop < 0) {
				scrollTop = 0;
			}
		} else if (keyState == KEY_RIGHT) {
			scrollTop++;
			if (scrollTop > aboutLines.length - visibleLines) {
				scrollTop = aboutLines.length - visibleLines;
			}
		}
	}

	/**
	 * Help text scrolling, following the same rules as the about screen but bounded by helpLines.
	 */
	private void scrollHelpKey() {
		if (keyState == KEY_SOFT_RIGHT) {
			resetSelection();
			return;
		}
		if (keyState == KEY_LEFT) {
			scrollTop--;
			if (scrollTop < 0) {
				scrollTop = 0;
			}
		} else if (keyState == KEY_RIGHT) {
			scrollTop++;
			if (scrollTop > helpLines.length - visibleLines) {
				scrollTop = helpLines.length - visibleLines;
			}
		}
	}
}
