/*
 * Runs one match screen as a numbered stage machine. setState builds the panels, sprites and saved
 * results for each stage. update advances a shared clock (elapsedMs against durationMs, restarted
 * by resetProgress and signalled through finished) and makes the timed stage changes. render draws
 * whatever the current stage needs, and handleKey maps the 0x2050 and 0x1000a0 key masks to the
 * next stage. Stage 10 must run before stage 11, because it computes the score that stage 11
 * displays and spins towards. infoPanel and footerPanel are rebuilt by each stage that uses them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 比赛场景
 */
public class MatchScreen {

	/** 模式 */
	public int mode;

	/** 信息栏 */
	private MenuItem infoPanel;

	/** 底部栏 */
	private MenuItem footerPanel;

	/** 左侧道具栏 */
	private MenuItem leftItemsPanel;

	/** 右侧道具栏 */
	private MenuItem rightItemsPanel;

	/** 名次 */
	public int correctCount = 0;

	/** 计数器 */
	public int counter = 0;

	/** Result of the last round: 1 right, 0 wrong */
	public int roundResult;

	/** 比赛得分 */
	private int score;

	/** 速度值 */
	private int speedValue;

	/** 选项索引 */
	private int retryChoice;

	/** 计分标识 */
	private boolean newRecord = false;

	/** 最大值 */
	public int maxValue;

	/** 道具表 */
	private int[] gameIds;

	/** 游戏画板 */
	public GameCanvas gCanvas = null;

	/** 日历画面 */
	private CalendarScreen cScreen = null;

	/** 剪辑区 X */
	public int boxX = 0;

	/** 剪辑区 Y */
	public int boxY = 0;

	/** 剪辑区宽度 */
	public int boxWidth;

	/** 剪辑区高度 */
	public int boxHeight;

	/** 中心 X */
	public int centerX = 0;

	/** 中心 Y */
	public int centerY = 0;

	/** 阶段 */
	public int state;

	/** 比赛参数表 */
	public int[] data;

	/** 结果已显示标识 */
	private boolean resultShown = false;

	/** 转盘次数 */
	private int spinCount = 0;

	/** 结果编号 */
	private int grade = 1;

	/** 进度条当前长度 */
	public int progress = 0;

	/** 进度条最大长度 */
	private int gaugeLength = 0;

	/** 进度条 X */
	private int gaugeX = 0;

	/** 进度条 Y */
	private int gaugeY = 0;

	/** 动画结束标识 */
	public boolean finished = false;

	/** 动画进行标识 */
	public boolean clockRunning = true;

	/** 风格编号 */
	public int layoutPattern = 0;

	/** 行间距 */
	public int lineGap = 8;

	/** 等级 */
	public int level;

	/** 动画时长 */
	public long durationMs = 0L;

	/** 已逝去时间 */
	public int elapsedMs = 0;

	/** 基准距离 */
	public int totalTime = 0;

	/** 距离 */
	public int timeUsed = 0;

	/** 标题栏文本 */
	public String titleText = "";

	/** 正文文本 */
	public String bodyText = "";

	/** 提示文本 */
	private String promptDesc = "";

	/** 材料长度 */
	private int seltableL = 0;

	/** 开始时间 */
	private long startTime = 0L;

	/** 经过时间 */
	private long elapsedTime = 0L;

	/** 标识 */
	private boolean gaugeDrawn = false;

	/** 软键状态备份 */
	public byte playKeyMode = -1;

	/** 中间图像帧索引 */
	private int faceFrame;

	/** 卡片动画模式 */
	private int cardPhase;

	/** 上一帧运行时间 */
	public long answerTime;

	/** 标记图形 */
	private Sprite toggleSprite;

	/** 进度条图形 */
	private Sprite gaugeSprite;

	/** 星标图形 */
	private Sprite starSprite;

	/** 脸型图形 */
	private Sprite faceSprite;

	/** 脸色图形 */
	private Sprite colorSprite;

	/** 卡片图形 */
	private Sprite cardSprite;

	/** 结果图形 */
	private Sprite gradeSprite;

	/** 左上角图形 */
	private int cursorImage;

	/** 星标 X */
	private int starX;

	/** 星标帧索引 */
	private int starFrame;

	/** 卡片帧索引 */
	private short cardFrame;

	/** 左侧道具文本 */
	private String itemL;

	/** 右侧道具文本 */
	private String itemR;

	/** 比赛速度 */
	public int matchSpeed;

	/**
	 * 构造方法
	 * 
	 * @param canvas 游戏画板
	 * @param mode   模式
	 */
	public MatchScreen(GameCanvas canvas, byte mode) {
		this.gCanvas = canvas;
		// level is read again in stage 10, where mode 3 uses it to index the per-level best scores
		// and play counts and where setMark stores it.
		level = gCanvas.lastLevel;
		this.mode = mode;

		data = new int[9];
		// The 9 parameters copied below feed the whole match: data[1] to data[4] give the speed
		// polynomial, data[5] the bonus score term, and data[6] to data[8] the daily stat gains
		// and which card animations are drawn.
		gCanvas.loadSet(1);
		// 每个道具占 9 个参数
		System.arraycopy(GameUtils.decodeTable((byte) 0, 278), (GameCanvas.currentGame - 400) * 9, data, 0, 9);
		// The track sprite loaded here is the frame that drawBackground draws, and dispose
		// releases it with releaseTrackSprites.
		gCanvas.loadTrackSprites();
	}

	/**
	 * 设定剪辑区
	 */
	public void setupBox() {
		// The width 352 matches the fixed width used by layout and render. The height is whatever
		// screenHeight holds at call time, which is 416 once layout has run.
		boxWidth = 352;
		boxHeight = GameCanvas.screenHeight;
	}

	/**
	 * 释放资源
	 */
	public void dispose() {
		// Each sprite here is created only in certain stages, so it is released only if present.
		// Nulling it afterwards makes a second dispose skip it.
		if (toggleSprite != null) {
			toggleSprite.release();
			toggleSprite = null;
		}

		if (gaugeSprite != null) {
			gaugeSprite.release();
			gaugeSprite = null;
		}

		gCanvas.releaseTrackSprites();

		cScreen = null;
		data = null;

		if (gradeSprite != null) {
			gradeSprite.release();
			gradeSprite = null;
		}

		gCanvas.releaseImage(cursorImage);
		gCanvas.releaseIconSprite();

		releaseSprites();
		gCanvas.releaseCursorSprite();
		// Back to the key mode that reads every key
		GameCanvas.mode = 6;
	}

	/**
	 * 切换阶段
	 * 
	 * @param newState 阶段
	 */
	public void setState(int newState) {

		// state is assigned before the switch, so a nested setState overwrites it. For example,
		// setState(0) in mode 0 leaves state at 15. In modes outside 0 to 4, state stays at 0 with
		// nothing set up.
		state = newState;
		String message = "";
		switch (state) {
		case 0:
			switch (mode) {
			case 0:
			case 2:
				setState(15);
				return;
			case 1:
			case 3:
				setState(1);
				return;
			case 4:
				setState(1);
				break;
			default:
				break;
			}
			return;
		case 1: {
			gCanvas.arrowImages = null;

			gCanvas.loadCursorSprite();
			gCanvas.loadIconSprite();

			faceSprite = new Sprite(337);

			colorSprite = new Sprite(373);

			cardSprite = new Sprite(404);

			// The info panel starts right of the face sprite's width (frameOffsets[2]) and keeps
			// its right edge at 8 + 332 = 340. Its height is the face sprite's height, so the text
			// sits beside the picture.
			int x = 8 + faceSprite.frameOffsets[2];
			int w = 332 - faceSprite.frameOffsets[2];
			int h = faceSprite.frameOffsets[3];
			infoPanel = new MenuItem(gCanvas.labelFont, bodyText,
					x, 8, w, h, 3, true);

			int y;
			// On screens under 128 pixels, the footer starts below face frame 3 plus a 16-pixel
			// gap. Otherwise it starts 16 pixels below the info panel.
			if (GameCanvas.screenHeight < 128) {
				y = 8 + faceSprite.frameHeight(3) + 12 + 4;
			} else {
				y = h + 8 + 8;
			}

			// The footer gets half the screen minus 28 and the face height. For example, a 416
			// screen with a 100-pixel face gives 208 - 28 - 100 = 80. Small screens raise this to
			// at least one menu line plus two shared-sprite frame heights.
			int footerH = (GameCanvas.screenHeight >> 1) - 20 - 8 - faceSprite.frameOffsets[3];

			if (GameCanvas.screenHeight < 128) {
				int minHeight = GameCanvas.menuFont.lineHeight + (GameCanvas.sharedSprite.frameHeight(0) << 1);
				if (footerH < minHeight) {
					footerH = minHeight;
				}
			}

			footerPanel = new MenuItem(GameCanvas.menuFont, titleText,
					12, y, 328, footerH, 3);

			// Only durationMs is set here; elapsedMs is not reset, so the clock continues from its
			// current value.
			durationMs = 600L;
			GameCanvas.setSoftKeys(0, 1);
			return;
		}
		case 2:
			gCanvas.releaseCursorSprite();
			titleText = null;
			if (starSprite == null) {
				// The star sprite is created only once, and stage 4 releases it.
				starSprite = new Sprite(684);
			}
			// Pattern 5 is the full-screen box, and it is the only pattern whose layout does not
			// read gaugeSprite, which may not exist yet at this point.
			layout(5, 0);
			GameCanvas.setSoftKeys(-1, 2);
			// 704 is twice the screen width, which puts the star off the right edge until update
			// computes its first position.
			starX = 704;
			durationMs = 1500L;
			// Each star frame gets its own 1500 ms pass. update moves starFrame from 0 to 2 and
			// then enters stage 4.
			resetProgress();
			starFrame = 0;
			return;
		case 3:
			// In demo mode nothing is loaded and the stage only sets state. Stage 3 then just
			// draws the background while update advances the scroll.
			if (!gCanvas.demoMode) {
				gCanvas.loadHelpPages();

				if (toggleSprite == null) {
					toggleSprite = new Sprite(912);
				}

				if (gaugeSprite == null) {
					gaugeSprite = new Sprite(902);
				}

				// initProgressBar reads gaugeSprite, so it must run after the sprite is created
				// above.
				initProgressBar();
				return;
			}
			break;
		case 4:
			if (starSprite != null) {
				starSprite.release();
				starSprite = null;
			}

			initProgressBar();

			// playKeyMode is the key mode saved for play. Stage 10 and the quit dialog switch to
			// mode 0 instead.
			GameCanvas.mode = playKeyMode;

			GameCanvas.setSoftKeys(-1, 2);
			return;

		case 5:
			counter = 0;
			return;

		// Entering stage 10 computes the score and grade once. The rest of this case depends
		// on score already being set.
		case 10:
			GameCanvas.mode = 0;
			score = computeScore();
			grade = gradeOf();
			gCanvas.gamesPlayed++;
			GameCanvas.setSoftKeys(0, -1);

			switch (mode) {
			case 0:
			case 1:
				// Modes 0 and 1 add this match to the day's totals. The round-3 check closes the
				// day, counting a streak and raising the best day score if beaten.
				gCanvas.todayScore += score;
				gCanvas.todayCorrect += correctCount;
				gCanvas.todayTime += timeUsed;
				if (gCanvas.getRound() == 3) {
					gCanvas.streakCount++;
					if (gCanvas.bestDayScore < gCanvas.todayScore) {
						gCanvas.bestDayScore = gCanvas.todayScore;
					}
				}
				// The stat gain is data[6], data[7] or data[8] multiplied by (grade + 1), so
				// from 2 times up to 13 times the table value. Nothing is added on day 90.
				gCanvas.dayValuesA[gCanvas.dayIndex] += gCanvas.dayIndex == 90 ? 0 : statValue(6);
				gCanvas.dayValuesB[gCanvas.dayIndex] += gCanvas.dayIndex == 90 ? 0 : statValue(7);
				gCanvas.dayValuesC[gCanvas.dayIndex] += gCanvas.dayIndex == 90 ? 0 : statValue(8);
				GameCanvas.setSoftKeys(0, -1);
				gCanvas.setDayFlag(3);
				break;
			case 2:
				// 速度由三次多项式求得，限定在 20～80
				speedValue = data[1] * score * score * score
						+ data[2] * score * score
						+ data[3] * score + data[4];
				// Integer division scales the polynomial down. For example, a raw total of
				// 45,000,000 gives 45, which lies inside the 20 to 80 clamp and is kept as is.
				speedValue /= 1000000;
				if (speedValue < 20) {
					speedValue = 20;
				} else if (speedValue > 80) {
					speedValue = 80;
				}
				// The byte cast is lossless because the clamp keeps the value between 20 and 80.
				// Day 90 stores 0, but the speed is still added to the running totals.
				gCanvas.daySpeeds[gCanvas.dayIndex] = gCanvas.dayIndex == 90 ? (byte) 0 : (byte) speedValue;
				GameCanvas.setSoftKeys(0, -1);
				gCanvas.speedTotal += speedValue;
				gCanvas.speedChecks++;
				break;
			case 3:
			case 4:
				// newRecord is read in stage 11, where mode 3 with a new record goes to the
				// achievements stage 19.
				newRecord = gCanvas.addFlag(mode, score);
				GameCanvas.setSoftKeys(0, -1);
				// Only the three top grades set a day flag: grade 10 sets flag 2, grade 11 sets
				// flag 1 and grade 12 sets flag 0.
				if (grade == 10) {
					gCanvas.setDayFlag(2);
				} else if (grade == 11) {
					gCanvas.setDayFlag(1);
				} else if (grade == 12) {
					gCanvas.setDayFlag(0);
				}
				if (mode == 4) {
					BoardScene.lastSelection = grade;
				}
				// gradeOf() returns the same value as grade here, because score has just been set.
				// The final soft-key call overrides the one above.
				gCanvas.setMark(GameCanvas.currentGame - 400, (byte) gradeOf(), level);
				GameCanvas.setSoftKeys(-1, -1);
				break;
			default:
				break;
			}

			// Slot 0 is saved before the best-score tables change, and slot 2 is saved after them.
			// The order keeps each save with the data it covers.
			gCanvas.saveRecord(0, gCanvas.currentSlot);

			if (mode != 3) {
				// The best-score table holds bytes that store the score minus 128. Since scores
				// never exceed 167, a stored value lies between -128 and 39. Adding 128 back
				// restores the real score for the comparison.
				if (score > gCanvas.bestScores[GameCanvas.currentGame - 400] + 128
						&& gCanvas.dayIndex < 90) {
					gCanvas.bestScores[GameCanvas.currentGame - 400] = (byte) (score - 128);
				}
			} else {
				if (score > gCanvas.levelBestScores[level][GameCanvas.currentGame - 400] + 128
						&& gCanvas.dayIndex < 90) {
					gCanvas.levelBestScores[level][GameCanvas.currentGame - 400] = (byte) (score - 128);
				}
				// Mode 3 counts every play for the level, whether or not the score beats the
				// stored best.
				gCanvas.levelPlays[level][GameCanvas.currentGame - 400]++;
			}

			gCanvas.saveRecord(2, gCanvas.currentSlot);
			return;

		case 11:
			gCanvas.loadIconSprite();

			gCanvas.loadCursorSprite();

			switch (mode) {
			case 0:
			case 1: {
				// Shows correct answers, time in whole seconds (timeUsed / 1000, so 45,300 ms
				// shows as 45) and the score.
				String s = gCanvas.getString(118) + correctCount + "\n"
						+ gCanvas.getString(119)
						+ (timeUsed / 1000) + "\n"
						+ gCanvas.getString(153)
						+ score;
				infoPanel = gCanvas.createDialogItem(s, gCanvas.bodyFont, 0, 3);
				GameCanvas.setSoftKeys(0, -1);
				return;
			}
			case 2: {
				// The title panel is narrowed by twice the speed number's width, leaving room for
				// render to draw the number to the right of the widest line.
				int numberWidth = gCanvas.labelFont.stringWidth("" + speedValue);
				infoPanel = new MenuItem(GameCanvas.titleFont,
						gCanvas.getString(133),
						16, 8, 332 - (numberWidth << 1),
						3 * gCanvas.bodyFont.lineHeight,
						6);
				// The comment text is chosen by score band: up to 89, 90 to 139, and 140 or more.
				footerPanel = gCanvas.createDialogItem(score <= 89 ? gCanvas.getString(213)
						: score <= 139 ? gCanvas.getString(214)
								: gCanvas.getString(215),
						gCanvas.bodyFont, infoPanel.bottom, 3);
				GameCanvas.setSoftKeys(0, -1);
				return;
			}
			case 3:
			case 4: {
				BoardScene.enabled = true;

				gradeSprite = new Sprite(466);
				int footerTop = gradeSprite.frameOffsets[3] + 16;

				// A 50 ms clock drives the result roulette. update picks a random grade each time
				// this clock finishes, for 40 spins, which is 2000 ms.
				durationMs = 50L;
				gCanvas.stopSound();

				GameCanvas.setSoftKeys(-1, -1);

				// Screens up to 352 pixels high use a box, and taller ones use a dialog item.
				// render paints the footer to match, with paint or paintAligned.
				if (GameCanvas.screenHeight <= 352) {
					footerPanel = GameCanvas.createBox(gCanvas
							.getString(messageId(grade, true)),
							GameCanvas.menuFont, footerTop, 3, true);
				} else {
					footerPanel = gCanvas.createDialogItem(gCanvas
							.getString(messageId(grade, true)),
							GameCanvas.menuFont, footerTop, 3);
				}

				resetProgress();
				break;
			}
			default:
				break;
			}
			return;
		case 14:
			// Only a newly created calendar gets mode 63. A calendar kept from stages 16 to 18
			// keeps its current mode. Stages 16, 17 and 18 set their own modes on every entry.
			if (cScreen == null) {
				cScreen = new CalendarScreen(gCanvas);
				cScreen.loadState();
				cScreen.setMode(63);
			}
			GameCanvas.setSoftKeys(0, 1);
			return;
		case 15: {
			gCanvas.layoutScreen();

			itemR = "";
			itemL = "";

			switch (mode) {
			case 0:
				// Mode 0 lists the dealt cards, and mode 2 lists only the current game. Text ids
				// are 35 plus the game number minus 400.
				gameIds = gCanvas.dealtCards;
				promptDesc = gCanvas.getString(216);
				break;
			case 2:
				gameIds = new int[1];
				gameIds[0] = GameCanvas.currentGame;
				promptDesc = gCanvas.getString(217);
				break;
			default:
				break;
			}

			// The prompt gets the panel height minus one line for each item and one gap line.
			int promptHeight = gCanvas.panelHeight
					- (gameIds.length + 1) * gCanvas.bodyFont.lineHeight;

			infoPanel = new MenuItem(GameCanvas.titleFont,
					promptDesc, gCanvas.panelX, 0,
					gCanvas.panelWidth, promptHeight,
					17);

			// Centres the prompt, the items and the gap line in the panel. For example, with
			// panelHeight 200, 2 items, 3 prompt lines and 16-pixel lines, (200 - 6 * 16) >> 1 =
			// 52 below panelY.
			int blockTop = gCanvas.panelY + ((gCanvas.panelHeight
					- (gameIds.length + infoPanel.lines.length + 1)
					* gCanvas.bodyFont.lineHeight) >> 1);
			infoPanel.top = blockTop;

			for (int i = 0; i < gameIds.length; i++) {
				// In mode 0, the first countFlagBits(1) items go to the left list and the rest go
				// to the right list. In mode 2, the single item always goes to the right list.
				if (i < gCanvas.countFlagBits(1)
						&& mode == 0) {
					itemL += gCanvas.getString(35 + (gameIds[i] - 400)) + "\n";
				} else {
					itemR += gCanvas.getString(35 + (gameIds[i] - 400)) + "\n";
				}
			}

			String leftLines[] = GameUtils.wrapText(
					gCanvas.smallFont, gCanvas.panelWidth, itemL, true);

			String rightLines[] = GameUtils.wrapText(
					gCanvas.smallFont, gCanvas.panelWidth, itemR, true);

			leftItemsPanel = new MenuItem(gCanvas.smallFont, itemL,
					gCanvas.panelX, infoPanel.top
							+ (infoPanel.lines.length + 1) * gCanvas.bodyFont.lineHeight,
					gCanvas.panelWidth,
					leftLines.length * gCanvas.smallFont.lineHeight,
					17);

			// The right list starts below the left list's lines minus one small line, so it
			// follows straight on from the left list's last text line.
			rightItemsPanel = new MenuItem(gCanvas.bodyFont, itemR,
					gCanvas.panelX, infoPanel.top
							+ (infoPanel.lines.length + 1) * gCanvas.bodyFont.lineHeight
							+ (leftItemsPanel.lines.length - 1)
							* gCanvas.smallFont.lineHeight, gCanvas.panelWidth,
					rightLines.length * gCanvas.bodyFont.lineHeight,
					17);

			GameCanvas.setSoftKeys(0, 1);
			return;
		}
		case 16:
			if (cScreen == null) {
				cScreen = new CalendarScreen(gCanvas);
				cScreen.loadState();
			}
			cScreen.setMode(62);
			GameCanvas.setSoftKeys(0, 1);
			return;
		case 17:
			if (cScreen == null) {
				cScreen = new CalendarScreen(gCanvas);
				cScreen.loadState();
			}
			cScreen.setMode(61);
			GameCanvas.setSoftKeys(0, 1);
			return;
		case 18:
			if (cScreen == null) {
				cScreen = new CalendarScreen(gCanvas);
				cScreen.loadState();
			}
			cScreen.setMode(60);
			GameCanvas.setSoftKeys(0, 1);
			return;
		case 19:
			infoPanel = gCanvas.createDialogItem(
					gCanvas.getString(154)
							+ "\n\n" + gCanvas.achievementText,
					gCanvas.bodyFont, 0, 3);
			return;
		case 20:
			gCanvas.loadIconSprite();

			gCanvas.loadCursorSprite();
			switch (mode) {
			case 0:
			case 1:
			case 2:
			case 4:
				// The quit confirmation text is 219 in mode 3 and 146 in the other four modes. Key
				// mode 0 is set so that the dialog reads keys normally.
				message = gCanvas.getString(146);
				break;
			case 3:
				message = gCanvas.getString(219);
				break;
			default:
				break;
			}

			infoPanel = gCanvas.createDialogItem(message, GameCanvas.menuFont,
					0, 3);
			GameCanvas.mode = 0;

			GameCanvas.setSoftKeys(0, -1);
			break;

		case 21:
			infoPanel = gCanvas
					.createDialogItem(gCanvas.getString(155)
							+ "\n\n"
							+ gCanvas.getString(156)
							+ gCanvas.todayCorrect
							+ "\n"
							+ gCanvas.getString(157)
							+ (gCanvas.todayTime / 1000)
							+ "\n"
							+ gCanvas.getString(158)
							+ gCanvas.todayScore
							+ "\n\n"
							+ gCanvas.getString(159)
							+ gCanvas.bestDayScore,
							gCanvas.bodyFont, 0, 3);
			GameCanvas.setSoftKeys(0, 1);
			return;
		case 22: {
			int verdictId = 0;
			// The day verdict uses three bands of todayScore: below 270, 270 to 419, and 420 or
			// more.
			if (gCanvas.todayScore < 270) {
				verdictId = 152;
			} else if (gCanvas.todayScore >= 420) {
				verdictId = 150;
			} else {
				verdictId = 151;
			}

			// The three day values are listed in the order 6, 8, 7, which is not the index order.
			infoPanel = gCanvas.createDialogItem(gCanvas.getString(verdictId)
					+ "\n\n"
					+ gCanvas.getString(147)
					+ gCanvas.getDayValue(6, gCanvas.dayIndex)
					+ "\n"
					+ gCanvas.getString(148)
					+ gCanvas.getDayValue(8, gCanvas.dayIndex)
					+ "\n"
					+ gCanvas.getString(149)
					+ gCanvas.getDayValue(7, gCanvas.dayIndex),
					gCanvas.bodyFont, 0, 3);

			GameCanvas.setSoftKeys(0, 1);
			return;
		}
		case 23: {
			gCanvas.layoutScreen();

			gCanvas.loadSet(33);

			// The cursor image allocated here marks the chosen retry option. dispose releases it
			// through releaseImage.
			cursorImage = gCanvas
					.allocId(282, -1, 1, false);

			infoPanel = new MenuItem(gCanvas.bodyFont,
					gCanvas.getString(211),
					gCanvas.panelX, 0, gCanvas.panelWidth,
					gCanvas.panelHeight - 3 * gCanvas.bodyFont.lineHeight,
					17);
			// The prompt and three more lines (two options and a gap) are centred. drawRetryMenu
			// starts the options one line below the prompt, which matches this layout.
			int textTop = gCanvas.panelY + ((gCanvas.panelHeight - (3 + infoPanel.lines.length)
					* gCanvas.bodyFont.lineHeight) >> 1);
			infoPanel.top = textTop;

			GameCanvas.setSoftKeys(0, -1);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * 每帧更新
	 */
	public void update() {
		// elapsedMs counts up by the frame delta until it reaches durationMs. Reaching that point
		// sets finished once, and other code polls finished to move on.
		if (clockRunning) {
			// elapsedMs grows in whole frame steps, so it can pass durationMs by up to one frame
			// before finished is set on the following update.
			if (elapsedMs < durationMs) {
				elapsedMs += GameCanvas.frameTime;
			} else {
				clockRunning = false;
				finished = true;
			}
		}
		// Scrolling advances only during play (stage 3) or in demo mode, which matches the states
		// in which handleKey forwards scroll keys.
		if ((state == 3 || gCanvas.demoMode) && gCanvas.scrolling) {
			gCanvas.advanceScroll();
		}
		switch (state) {
		case 1:
			// Animation frames advance about every 100 ms. The face frame cycles 0 to 6 and the
			// card frame cycles 0 to 4. Each card wrap moves cardPhase through 0, 1 and 2.
			if (GameCanvas.scrollTimer > 100) {
				GameCanvas.scrollTimer = 0;
				if (faceFrame < 6) {
					faceFrame = faceFrame + 1;
				} else {
					faceFrame = 0;
				}
				if (cardFrame < 4) {
					cardFrame++;
				} else {
					cardFrame = 0;
					if (cardPhase < 2) {
						cardPhase = cardPhase + 1;
					} else {
						cardPhase = 0;
					}
				}
			}
			// The timer is added after the check, and the reset discards any time over 100. Frames
			// therefore step at most once per update.
			GameCanvas.scrollTimer += GameCanvas.frameTime;
			return;
		case 2: {
			if (starFrame == -1) {
				return;
			}
			// Worked through with a zero-width frame: at 0 ms, t = -107, sq = 1144 and off = 201,
			// so starX = 377, just past the right edge. At 750 ms the star sits at (352 - w) / 2,
			// and by 1500 ms it is off the left edge.
			if (elapsedMs < 1500) {
				// 星标先减速移入再加速移出
				int t = (elapsedMs - 750) / 7;
				int sq = t * t / 10;
				int off = (sq * (352 + starSprite.frameWidth(starFrame)) >> 1) / 1000;
				starX = (elapsedMs < 750 ? off : -off) + (352 + starSprite.frameWidth(starFrame) >> 1)
						- starSprite.frameWidth(starFrame);
				return;
			}
			// Three passes are run, one for each of frames 0, 1 and 2. handleKey sets starFrame to
			// -1, which freezes this sequence.
			if (starFrame < 2) {
				starFrame++;
				durationMs = 1500L;
				resetProgress();
				return;
			}
			setState(4);
			return;
		}
		case 10:
			// Stage 10 lasts exactly one update, long enough for setState(10) to save the results
			// before the result screen.
			setState(11);
			return;
		case 11:
			if (mode != 3 && mode != 4) {
				break;
			}
			// 转盘随机显示结果，到时后停在实际结果上
			if (spinCount * 50 < 2000) {
				if (finished) {
					grade = GameUtils.randomInRange(1, 12);
					resetProgress();
					spinCount++;
				}
				return;
			}
			// The roulette ends on the real grade. Setting resultShown makes render draw the
			// result text and lets handleKey leave stage 11.
			grade = gradeOf();
			resultShown = true;
			GameCanvas.setSoftKeys(0, -1);
			return;
		case 13:
			// render sets gaugeDrawn in stage 13, so this update runs only after at least one
			// progress frame has been drawn.
			if (gaugeDrawn) {
				if (gCanvas.demoMode) {
					GameCanvas.setSoftKeys(0, 2);
					GameCanvas.mode = 0;
				} else {
					GameCanvas.setSoftKeys(-1, 2);
					GameCanvas.mode = playKeyMode;
				}
				// state is set directly rather than through setState(0), so the mode-based routing
				// of stage 0 does not run. Stage 24 below does go through that routing.
				if (state != 0) {
					state = 0;
				}
				gaugeDrawn = false;
				return;
			}
			break;
		case 24:
			setState(0);
			break;
		default:
			break;
		}
	}

	/**
	 * 绘画
	 * 
	 * @param g 图形
	 */
	public void render(Graphics g) {
		switch (state) {
		case 1: {
			if (GameCanvas.screenHeight < 128) {
				// On small screens the panel height is the sum of both panels' bottoms. Larger
				// screens use the shared result background.
				gCanvas.drawScrollPanel(g, true, 4, 4, 344,
						infoPanel.bottom + footerPanel.bottom);
			} else
				gCanvas.drawResultBackground(g);

			int offsetY = 12;

			if (GameCanvas.screenHeight < 128)
				offsetY = 16;

			if (GameCanvas.screenHeight < 128) {
				faceSprite.drawFrame(g, 3, 12, offsetY, 20);
			} else {
				faceSprite.drawFrameOffset(g, 3, 12, offsetY, 20);
			}

			// A card animation is drawn in its own frame group (offsets 0, 5 and 10) only when the
			// matching stat gain data[6], data[8] or data[7] is positive.
			if (data[6] > 0) {
				faceSprite.drawFrameOffset(g, 0, 12, offsetY, 20);
				drawCards(g, 12, offsetY, 0);
			}

			if (data[8] > 0) {
				faceSprite.drawFrameOffset(g, 1, 12, offsetY, 20);
				drawCards(g, 12, offsetY, 5);
			}

			if (data[7] > 0) {
				faceSprite.drawFrameOffset(g, 2, 12, offsetY, 20);
				drawCards(g, 12, offsetY, 10);
			}

			colorSprite.drawFrameOffset(g, faceFrame, 12, offsetY, 20);

			int y;

			if (GameCanvas.screenHeight < 128)
				y = offsetY + faceSprite.frameHeight(3);
			else
				y = 16 + faceSprite.frameOffsets[3];

			// A dark line over a light line gives a two-pixel groove between the picture and the
			// text. The same pair is used under the result titles.
			g.setColor(0x80ACB2);
			g.fillRect(8, y, 332, 1);
			g.setColor(0xE6EEF0);
			g.fillRect(8, y + 1, 332, 1);

			infoPanel.paint(g);

			footerPanel.paint(g);
			return;
		}
		case 2: {
			drawBackground(g);

			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();

			// The star is clipped to a box that starts at the box centre, not at boxX. The saved
			// clip is restored afterwards, so later drawing is unaffected.
			g.setClip(centerX, centerY, boxWidth, boxHeight);

			starSprite.drawFrame(g, starFrame,
					starX, GameCanvas.screenHeight - starSprite.frameHeight(starFrame) >> 1,
					0);
			g.setClip(cx, cy, cw, ch);
			return;
		}
		case 3:
			drawBackground(g);
			return;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			drawBackground(g);
			return;

		case 11: {
			if (GameCanvas.screenHeight < 128)
				gCanvas.drawIconDialog(g, true, 4, 4, 344,
						infoPanel.bottom
								+ ((state == 11 && mode == 0) ? 0
										: footerPanel.bottom) + 28, -5);
			else
				gCanvas.drawResultBackground(g);

			switch (mode) {
			case 0:
			case 1:
				infoPanel.paintAligned(g, 5);
				return;
			case 2: {
				infoPanel.paint(g);
				int widest = 0;
				int width = 0;
				for (int i = 0; i < infoPanel.lines.length; i++) {
					width = gCanvas.bodyFont.stringWidth(infoPanel.lines[i]);
					if (width > widest) {
						widest = width;
					}
				}

				// The speed number starts at the panel's left edge plus the widest body line plus
				// the number's own width. It is centred vertically on the panel's text block.
				int numberX = widest + (infoPanel.left
						+ gCanvas.labelFont.stringWidth("" + speedValue));
				int numberY = infoPanel.getLineY(0)
						+ (infoPanel.lines.length * infoPanel.font.lineHeight >> 1);
				gCanvas.labelFont.drawText(g, "" + speedValue, numberX,
						numberY, Graphics.VCENTER | Graphics.LEFT);

				footerPanel.paintAligned(g, 5);
				break;
			}
			case 3:
			case 4: {
				int gradeWidth = gradeSprite.frameOffsets[2];
				int gradeHeight = gradeSprite.frameOffsets[3];

				int offsetY = 12;
				if (GameCanvas.screenHeight < 128)
					offsetY = 4;

				gradeSprite.drawFrame(g, grade,
						16 + (gradeWidth >> 1),
						offsetY + (gradeHeight >> 1),
						3);

				// 比赛结果
				int textX = gradeWidth + 352 >> 1;

				if (resultShown) {
					String title = gCanvas.getString(233);

					GameCanvas.titleFont.drawText(g, title,
							textX, offsetY,
							Graphics.TOP | Graphics.HCENTER);
					g.setColor(0x80ACB2);
					g.fillRect(textX - (GameCanvas.titleFont.stringWidth(title, 0) >> 1) - 4,
							offsetY + GameCanvas.titleFont.lineHeight,
							GameCanvas.titleFont.stringWidth(title, 0) + 8, 1);// 第一条线
					g.setColor(0xE6EEF0);
					g.fillRect(textX - (GameCanvas.titleFont.stringWidth(title, 0) >> 1) - 4,
							offsetY + GameCanvas.titleFont.lineHeight + 1,
							GameCanvas.titleFont.stringWidth(title, 0) + 8, 1);// 第二条线

					int lineY = offsetY + gradeHeight;
					GameCanvas.titleFont.drawText(g,
							gCanvas.getString(153)
									+ "  "
									+ String.valueOf(computeScore()),
							textX,
							lineY,
							Graphics.HCENTER | Graphics.BOTTOM);

					g.setColor(0x80ACB2);
					g.fillRect(16, lineY + 8, 320, 1);// 第一条线
					g.setColor(0xE6EEF0);
					g.fillRect(16, lineY + 8 + 1, 320, 1);// 第二条线

					// The grade name sits one title line above the score line, and both are
					// bottom-anchored near the picture's lower edge.
					gCanvas.labelFont.drawText(g,
							gCanvas.getString(messageId(grade, false)),
							textX,
							lineY - GameCanvas.titleFont.lineHeight,
							Graphics.HCENTER | Graphics.BOTTOM);

					if (GameCanvas.screenHeight <= 352) {
						footerPanel.paint(g);
						return;
					}
					footerPanel.paintAligned(g, 5);
					return;
				}
				break;
			}
			default:
				break;
			}
			return;
		}

		case 13:
			renderGauge(g);
			gaugeDrawn = true;
			return;

		case 14:
			drawCalendar(g);
			return;

		case 15:
			gCanvas.drawPanel(g);

			infoPanel.paint(g);

			rightItemsPanel.paint(g);

			leftItemsPanel.paint(g);
			return;

		case 16:
			drawCalendar(g);
			return;

		case 17:
			drawCalendar(g);
			return;
		case 18:
			drawCalendar(g);
			break;

		case 19:
		case 20:
		case 21:
		case 22:
			gCanvas.drawResultBackground(g);

			infoPanel.paintAligned(g, 5);
			return;
		case 23:
			drawRetryMenu(g);
			return;
		default:
			break;
		}
	}

	/**
	 * 绘画继续／结束选项
	 * 
	 * @param g 图形
	 */
	private void drawRetryMenu(Graphics g) {
		gCanvas.drawPanel(g);
		infoPanel.paint(g);

		int textIds[] = { 17, 16 };
		// The options start one line below the prompt, which matches the centring done in stage 23
		// of setState.
		int offsetY = infoPanel.top
				+ (infoPanel.lines.length + 1)
				* gCanvas.bodyFont.lineHeight;
		for (int i = 0; i < 2; i++) {
			if (retryChoice == i) {
				// Anchor 10 is VCENTER|RIGHT, so the cursor ends 4 pixels left of the centred
				// option text, at its mid-height.
				gCanvas.drawImage(g,
						cursorImage,
						-1,
						(352 - gCanvas.bodyFont.stringWidth(
								gCanvas.getString(textIds[i]), 0) >> 1) - 4,
						offsetY + (gCanvas.bodyFont.lineHeight >> 1),
						10);
				GameCanvas.titleFont.drawText(g,
						gCanvas.getString(textIds[i]),
						176, offsetY,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				gCanvas.bodyFont.drawText(g,
						gCanvas.getString(textIds[i]), 176,
						offsetY,
						Graphics.TOP | Graphics.HCENTER);
			}
			offsetY += gCanvas.bodyFont.lineHeight;
		}
	}

	/**
	 * 绘画日历画面
	 * 
	 * @param g 图形
	 */
	private void drawCalendar(Graphics g) {
		// cScreen must exist before this runs. Stages 14 and 16 to 18 create it before this draw
		// is reached.
		gCanvas.drawBackground(g);
		cScreen.paint(g);
	}

	/**
	 * 绘画卡片动画
	 * 
	 * @param g          图形
	 * @param x          x
	 * @param y          y
	 * @param extraIndex 帧偏移
	 */
	private void drawCards(Graphics g, int x, int y, int extraIndex) {
		// cardPhase 0 draws a single card. Mode 1 stacks cards as cardFrame grows. Mode 2 removes
		// them in reverse order.
		switch (cardPhase) {
		case 0:
			cardSprite.drawFrameOffset(g, cardFrame + extraIndex, x, y, 20);
			return;

		case 1:
			// For example, cardFrame 2 draws frames extraIndex + 0 to extraIndex + 2 on top of
			// each other.
			for (int i = 0; i <= cardFrame; i++) {
				cardSprite.drawFrameOffset(g, i + extraIndex, x, y, 20);
			}
			return;

		case 2:
			// Frames are drawn from 4 down to cardFrame, so the stack shrinks as cardFrame grows.
			for (int i = 0; i <= 4 - cardFrame; i++) {
				cardSprite.drawFrameOffset(g, 4 - i + extraIndex, x, y, 20);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 绘画背景框
	 * 
	 * @param g 图形
	 */
	public final void drawBackground(Graphics g) {
		// The outer frame fills the screen less a lineGap margin on each side. For example,
		// lineGap 8 gives a 336-wide frame.
		gCanvas.drawSpriteFrame(g, gCanvas.trackSprite,
				lineGap, lineGap, 352 - (lineGap << 1),
				GameCanvas.screenHeight - (lineGap << 1));

		// Patterns 0 and 5 draw no shadow. This matches layout, which shrinks the clip by the
		// shadow size only for patterns other than 0.
		if (layoutPattern == 0 || layoutPattern == 5)
			return;

		int shadowLeft = gCanvas.thumbSprite.frameWidth(6) >> 2;
		int shadowWidth = (gCanvas.thumbSprite.frameWidth(6) + gCanvas.thumbSprite.frameWidth(4)) >> 2;
		int shadowHeight = gCanvas.thumbSprite.frameWidth(5) >> 2;
		// These amounts are the ones that layout takes off the box, so the shadow covers the box's
		// area from before that step.
		gCanvas.drawSpriteFrame(g, gCanvas.thumbSprite, boxX - shadowLeft, boxY,
				boxWidth + shadowWidth, boxHeight + shadowHeight);
	}

	/**
	 * 画进度条
	 * 
	 * @param g 图形
	 */
	public final void renderGauge(Graphics g) {
		// Once the clock stops, the last progress value is drawn unchanged.
		if (!clockRunning) {
			drawProgressBar(g, gaugeX, gaugeY, progress);
			return;
		}
		// In stages 6 and 9, progress is not recomputed here unless elapsedTime exceeds 10000, so
		// the public progress field is drawn as it stands.
		if (elapsedTime > 10000L || state != 6 && state != 9) {
			// Progress is the fraction elapsedMs/durationMs of the bar's full length. For example,
			// elapsedMs 300 with durationMs 600 and gaugeLength 80 gives 40.
			progress = (int) (elapsedMs * gaugeLength / durationMs);
		}
		// progress passes gaugeLength only after elapsedMs has passed durationMs, and it then sets
		// finished.
		if (progress > gaugeLength) {
			finished = true;
		}
		drawProgressBar(g, gaugeX, gaugeY, progress);
	}

	/**
	 * 画进度条
	 * 
	 * @param g     图形
	 * @param width 长度
	 */
	public final void renderGaugeAt(Graphics g, int width) {
		drawProgressBar(g, gaugeX, gaugeY, width);
	}

	/**
	 * 画进度条
	 * 
	 * @param g     图形
	 * @param x     x
	 * @param y     y
	 * @param width 长度
	 */
	private void drawProgressBar(Graphics g, int x, int y, int width) {
		// 绘画剪辑区记录
		int cX = g.getClipX();
		int cY = g.getClipY();
		int cW = g.getClipWidth();
		int cH = g.getClipHeight();

		// Frames 1 and 2 are the bar's frame and background. Frame 0, drawn below, is the fill.
		gaugeSprite.drawFrameOffset(g, 1, x, y, 20);

		gaugeSprite.drawFrameOffset(g, 2, x, y, 20);
		// The clamp keeps the clip height below at 0 or more.
		if (width > gaugeLength) {
			width = gaugeLength;
		}

		// 内容
		g.setClip(cX, y + width, cW, gaugeLength - width);
		gaugeSprite.drawFrameOffset(g, 0, x, y, 20);

		g.setClip(cX, cY, cW, cH);
	}

	/**
	 * 画标记
	 * 
	 * @param g    图形
	 * @param x    x
	 * @param y    y
	 * @param type 类型
	 */
	public final void renderToggle(Graphics g, int x, int y, int type) {
		// Type 1 draws frame 0, and any other type draws frame 1, centred at x, y (anchor 3).
		toggleSprite.drawFrame(g, type == 1 ? 0 : 1, x, y, 3);
	}

	/**
	 * 重置动画时间
	 */
	public final void resetProgress() {
		// durationMs is left unchanged, so callers set it before or after this call.
		finished = false;
		clockRunning = true;
		elapsedMs = 0;
	}

	/**
	 * 设定母版
	 * 
	 * @param pattern  母版
	 * @param recentre 1 to centre pattern 2 vertically
	 */
	public final void layout(int pattern, int recentre) {
		layoutPattern = pattern;

		// screenHeight is forced to 416 for the whole program, and every box below is measured
		// against that value.
		GameCanvas.screenHeight = 416;

		switch (layoutPattern) {

		case 0:

			// Pattern 0 leaves room at the right for the gauge and a gap, and at the bottom for
			// the HUD. For example, with lineGap 8, a 20-wide gauge and a 40-high HUD, the box is
			// 308 by 360.
			boxX = lineGap;
			boxY = lineGap;

			boxWidth = 352 - (lineGap << 1)
					- gaugeSprite.frameWidth(2)
					- lineGap;

			boxHeight = GameCanvas.screenHeight
					- (lineGap << 1)
					- GameCanvas.hudHeight;

			break;
		case 2:

			// Patterns 2, 3 and 6 use a doubled margin. Any pattern not listed keeps the previous
			// box values but still has the shadow deducted below.
			boxX = lineGap << 1;
			boxY = lineGap << 1;

			boxWidth = 352 - (lineGap << 2)
					- gaugeSprite.frameWidth(2);

			// Pattern 2 uses four fifths of the usable height. When recentre is 1, that block is
			// re-centred vertically.
			boxHeight = ((GameCanvas.screenHeight
					- (lineGap << 1) - GameCanvas.hudHeight) << 2) / 5;

			// 位置
			if (recentre == 1)
				this.boxY = (GameCanvas.screenHeight
						- lineGap - (GameCanvas.hudHeight) - boxHeight + lineGap) >> 1;

			break;
		case 3:

			boxX = lineGap << 1;
			boxY = lineGap << 1;

			boxWidth = 352 - (lineGap << 2)
					- gaugeSprite.frameWidth(2)
					- lineGap;

			boxHeight = GameCanvas.screenHeight
					- (lineGap << 2)
					- GameCanvas.hudHeight;

			break;
		case 5:

			boxX = lineGap;
			boxY = lineGap;

			boxWidth = 352 - (lineGap << 1);
			boxHeight = GameCanvas.screenHeight
					- (lineGap << 1);

			break;
		case 6:

			boxX = lineGap << 1;
			boxY = lineGap << 1;

			boxWidth = 352 - (lineGap << 2)
					- gaugeSprite.frameWidth(2)
					- lineGap;

			boxHeight = GameCanvas.screenHeight
					- (lineGap << 2);

			break;
		default:
			break;
		}

		// 扣除阴影边框
		if (layoutPattern != 0) {

			// A quarter of each shadow frame's width is taken off the box. drawBackground adds the
			// same amounts back when it draws the shadow.
			boxX += gCanvas.thumbSprite.frameWidth(6) >> 2;

			boxWidth -= (gCanvas.thumbSprite.frameWidth(6) + gCanvas.thumbSprite.frameWidth(4)) >> 2;

			boxHeight -= gCanvas.thumbSprite.frameWidth(5) >> 2;
		}

		// 中心位置记录
		centerX = boxX
				+ (boxWidth >> 1);
		// The centre is taken after the shadow deduction, so it is the centre of the usable box.
		// Stage 2 clips from this point.
		centerY = boxY
				+ (boxHeight >> 1);
	}

	/**
	 * 设定进度条位置
	 */
	private void initProgressBar() {
		// The gauge sits at the right, one double margin in from the edge. Its x also equals the
		// space that patterns 0, 3 and 6 leave beside the box.
		gaugeX = 352 - (lineGap << 1)
				- gaugeSprite.frameWidth(2);

		// The gauge is centred vertically in the height above the HUD.
		gaugeY = (GameCanvas.screenHeight
				- GameCanvas.hudHeight
				- gaugeSprite.frameOffsets[3]) >> 1;

		// 最大长度
		gaugeLength = gaugeSprite.frameHeight(1);
	}

	/**
	 * 按得分换算评价等级（1～12）
	 */
	private int gradeOf() {
		// Reads the score field, so it gives a meaningful grade only after stage 10 has set score.
		// For example, a score of 100 gives grade 5, and 155 or more gives 12.
		if (score <= 49) {
			return 1;
		}
		if (score < 65) {
			return 2;
		}
		if (score < 80) {
			return 3;
		}
		if (score < 90) {
			return 4;
		}
		if (score < 105) {
			return 5;
		}
		if (score < 120) {
			return 6;
		}
		if (score < 130) {
			return 7;
		}
		if (score < 140) {
			return 8;
		}
		if (score < 145) {
			return 9;
		}
		if (score < 150) {
			return 10;
		}
		if (score < 155) {
			return 11;
		}
		return 12;
	}

	/**
	 * 取评价等级对应的文本编号
	 * 
	 * @param grade       评价等级
	 * @param description 是否为说明文本
	 * @return 文本编号，无效等级为 -1
	 */
	private static int messageId(int grade, boolean description) {
		// Any grade outside 1 to 12 returns -1 as the text number.
		int msg = -1;

		// Description ids run from 121 to 132 and name ids from 234 to 245. Each is a fixed base
		// plus the grade.
		switch (grade) {
		case 10:
			if (description) {
				msg = 130;
			} else {
				msg = 243;
			}
			break;
		case 11:
			if (description) {
				msg = 131;
			} else {
				msg = 244;
			}
			break;
		case 12:
			if (description) {
				msg = 132;
			} else {
				msg = 245;
			}
			break;
		case 9:
			if (description) {
				msg = 129;
			} else {
				msg = 242;
			}
			break;
		case 8:
			if (description) {
				msg = 128;
			} else {
				msg = 241;
			}
			break;
		case 7:
			if (description) {
				msg = 127;
			} else {
				msg = 240;
			}
			break;
		case 6:
			if (description) {
				msg = 126;
			} else {
				msg = 239;
			}
			break;
		case 5:
			if (description) {
				msg = 125;
			} else {
				msg = 238;
			}
			break;
		case 4:
			if (description) {
				msg = 124;
			} else {
				msg = 237;
			}
			break;
		case 3:
			if (description) {
				msg = 123;
			} else {
				msg = 236;
			}
			break;
		case 2:
			if (description) {
				msg = 122;
			} else {
				msg = 235;
			}
			break;
		case 1:
			if (description) {
				msg = 121;
			} else {
				msg = 234;
			}
			break;
		default:
			break;
		}

		return msg;
	}

	/**
	 * 播放结果音效
	 * 
	 * @param i 类型
	 */
	public final void playResultSound(int i) {
		// Type 1 plays music 1, and every other type plays music 2.
		gCanvas.playMusic(i == 1 ? 1 : 2);
	}

	/**
	 * 事件
	 * 
	 * @param event 事件
	 */
	public void handleKey(int event) {

		// Outside play and demo mode, keys drive the menus of each stage. During play they go to
		// the scroll handler further down.
		if (state != 3 && !gCanvas.demoMode) {

			switch (state) {

			case 1:
				if (infoPanel != null)
					infoPanel.handleKey(event);
				if (footerPanel != null)
					footerPanel.handleKey(event);

				// Both masks are checked for the same event. If an event carries bits of both,
				// stage 3 is entered and then stage 12 replaces it. Sprites are released before
				// leaving because only stage 1 draws them.
				if ((event & 0x2050) != 0) {
					releaseSprites();

					gCanvas.releaseIconSprite();

					gCanvas.releaseCursorSprite();

					setState(3);
				}
				if ((event & 0x1000a0) != 0) {
					releaseSprites();

					gCanvas.releaseIconSprite();

					gCanvas.releaseCursorSprite();
					setState(12);
					return;
				}
				break;
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				// During the star sequence and the later play stages, the 0x1000a0 mask opens the
				// quit confirmation.
				if ((event & 0x1000a0) != 0) {
					setState(20);
					return;
				}
				break;
			case 11:
				if (footerPanel != null) {
					footerPanel.handleKey(event);
				}

				if (infoPanel != null) {
					infoPanel.handleKey(event);
				}

				if ((event & 0x2050) != 0) {

					switch (mode) {
					case 0:
					case 1:
						// After the third round, modes 0 and 1 go on to the day summary. Otherwise
						// they offer the retry menu.
						if (gCanvas.getRound() >= 3) {
							setState(21);
							return;
						}
						setState(23);
						return;
					case 2:
						setState(14);
						return;
					case 3:
					case 4:
						// The result cannot be dismissed while the roulette is still spinning. The
						// grade sprite is released before leaving because no other stage draws it.
						if (resultShown) {
							gradeSprite.release();
							gradeSprite = null;

							if (mode == 3 && newRecord) {
								setState(19);
								return;
							}
							setState(12);
						}
						break;
					default:
						break;
					}
					return;
				}
				break;

			case 14:
				if (cScreen != null)
					cScreen.handleKey(event);

				// Within the calendar the 0x1000a0 mask goes back to the result, and the 0x2050
				// mask leaves to stage 12.
				if ((event & 0x1000a0) != 0) {
					setState(11);
				}
				if ((event & 0x2050) != 0) {
					setState(12);
					return;
				}
				break;
			case 15:
				if (infoPanel != null)
					infoPanel.handleKey(event);

				if ((event & 0x2050) != 0) {
					rightItemsPanel = null;
					leftItemsPanel = null;
					setState(1);
				}
				if ((event & 0x1000a0) != 0) {
					gCanvas.playMusic(0);

					rightItemsPanel = null;
					leftItemsPanel = null;
					setState(12);
					return;
				}
				break;
			case 16:
				if (cScreen != null)
					cScreen.handleKey(event);

				// The day pages run 21, 22, 16, 17, 18 and then 12 with the 0x2050 mask. The
				// 0x1000a0 mask steps back through the same chain.
				if ((event & 0x1000a0) != 0) {
					GameCanvas.mode = 0;

					setState(22);
				}
				if ((event & 0x2050) != 0) {
					setState(17);
					return;
				}
				break;
			case 17:
				if (cScreen != null)
					cScreen.handleKey(event);

				if ((event & 0x1000a0) != 0) {
					setState(16);
				}
				if ((event & 0x2050) != 0) {
					setState(18);
					return;
				}
				break;
			case 18:
				if (cScreen != null)
					cScreen.handleKey(event);

				if ((event & 0x1000a0) != 0) {
					setState(17);
				}
				if ((event & 0x2050) != 0) {
					setState(12);
					return;
				}
				break;
			case 19:
				if (infoPanel != null)
					infoPanel.handleKey(event);

				if ((event & 0x1000a0) != 0) {
					switch (mode) {
					case 0:
					case 1:
						setState(18);
						break;
					case 2:
						setState(14);
						break;
					case 3:
						setState(11);
						break;
					default:
						break;
					}
				}
				if ((event & 0x2050) != 0) {
					setState(12);
					return;
				}
				break;
			case 20:
				// Only confirming leaves the quit dialog. No back key is handled in this stage.
				if ((event & 0x2050) != 0) {
					setState(12);
				}
				break;
			case 21:
				if (infoPanel != null)
					infoPanel.handleKey(event);

				if ((event & 0x2050) != 0) {
					setState(22);
				}
				if ((event & 0x1000a0) != 0) {
					setState(11);
					return;
				}
				break;
			case 22:
				if (infoPanel != null)
					infoPanel.handleKey(event);

				if ((event & 0x1000a0) != 0) {
					setState(21);
				}
				if ((event & 0x2050) != 0) {
					setState(16);
					return;
				}
				break;
			case 23:
				// The retry menu has two choices. Mask 0x401 moves up and mask 0x10002 moves down,
				// and retryChoice stays within 0 to 1.
				if ((event & 0x401) != 0) {
					if (retryChoice > 0) {
						retryChoice--;
						return;
					}
					break;
				}
				if ((event & 0x10002) != 0) {
					if (retryChoice <= 0) {
						retryChoice++;
						return;
					}
					break;
				}
				if ((event & 0x2050) != 0) {
					// Choice 0 hands control to the canvas with its stage 13, and choice 1 ends at
					// stage 12.
					if (retryChoice == 0) {
						gCanvas.setState((byte) 13);
						return;
					}
					setState(12);
					return;
				}
				break;
			default:
				break;
			}
			return;
		}

		// 比赛进行中
		gCanvas.handleScrollKeys(event);

		// Ending a match clears the in-game flag, cancels the star sequence and advances the day
		// for modes 0 to 2 before saving slot 1. The menuView reference is then dropped.
		if ((event & 0x2050) != 0) {
			gCanvas.demoMode = false;
			starFrame = -1;
			switch (mode) {
			case 0:
			case 1:
				// Modes 0 and 1 mark the current round as done, and mode 2 always marks round 3.
				gCanvas.markDone(gCanvas.getRound());
				gCanvas.saveRecord(1, gCanvas.currentSlot);
				break;
			case 2:
				gCanvas.markDone(3);
				gCanvas.saveRecord(1, gCanvas.currentSlot);
				break;
			default:
				break;
			}

			gCanvas.menuView = null;

			setState(2);
			return;
		}
		// The 0x1000a0 mask leaves play for the stage 1 info screen without marking anything done
		// or saving.
		if ((event & 0x1000a0) != 0) {
			gCanvas.demoMode = false;

			setState(1);

			gCanvas.menuView = null;
		}
	}

	/**
	 * 计算得分
	 * 
	 * @return 总分数（上限 167）
	 */
	private int computeScore() {

		// Time is clamped at 0, so a timeUsed larger than totalTime gives no negative
		// bonus.
		int time = totalTime - timeUsed;
		if (time < 0)
			time = 0;

		// Each of the three terms is scaled by correctCount/maxValue and rounded up to a whole
		// number by the "*10 ... +9)/10" step. With correctCount 3 and maxValue 6, the first term
		// is (100*3*10/6 + 9)/10 = (500 + 9)/10 = 50. The second term reaches at most 66 times
		// correctCount/maxValue, and only when timeUsed is 0 so that time equals totalTime.
		// maxValue and totalTime/100 are divisors here, so both must be non-zero before this runs.
		int s = (100 * correctCount * 10 / maxValue + 9) / 10
				+ (66 * (time / 100) * correctCount * 10 / (totalTime / 100) / maxValue + 9) / 10
				+ (data[5] * correctCount * 10 / maxValue + 9) / 10;

		// The cap keeps the score within 167. The gradeOf thresholds and the byte storage offset by
		// 128 further down both rely on this range.
		if (s > 167)
			return 167;
		// Working through the second term with totalTime 60000, timeUsed 30000, correctCount 3 and
		// maxValue 6: (66 * 300 * 3 * 10 / 600 / 6 + 9) / 10 = (165 + 9) / 10 = 17.
		return s;
	}

	/**
	 * 按评价等级计算参数
	 * 
	 * @param index 参数索引
	 * @return 参数值
	 */
	private int statValue(int index) {
		// The multiplier is the grade plus 1, ranging from 2 to 13.
		return data[index] * (gradeOf() + 1);
	}

	/**
	 * 释放脸型图形
	 */
	private void releaseSprites() {
		// Only stage 1 creates these three sprites. Leaving stage 1 by key and dispose both call
		// this, and each sprite is released only if it is still present.
		if (faceSprite != null) {
			faceSprite.release();
			faceSprite = null;
		}
		if (colorSprite != null) {
			colorSprite.release();
			colorSprite = null;
		}
		if (cardSprite != null) {
			cardSprite.release();
			cardSprite = null;
		}
	}
}
