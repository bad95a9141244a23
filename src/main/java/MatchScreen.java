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
	public int rank = 0;

	/** 计数器 */
	public int counter = 0;

	/** Result of the last round: 1 right, 0 wrong */
	public int pendingAction;

	/** 比赛得分 */
	private int middleResult;

	/** 速度值 */
	private int speedValue;

	/** 选项索引 */
	private int cardGrid;

	/** 计分标识 */
	private boolean flagScore = false;

	/** 最大值 */
	public int maxValue;

	/** 道具表 */
	private int[] table;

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
	private int resultM = 1;

	/** 进度条当前长度 */
	public int progress = 0;

	/** 进度条最大长度 */
	private int speedW = 0;

	/** 进度条 X */
	private int speedX = 0;

	/** 进度条 Y */
	private int speedY = 0;

	/** 动画结束标识 */
	public boolean finished = false;

	/** 动画进行标识 */
	public boolean animSpeedFlag = true;

	/** 风格编号 */
	public int patternN = 0;

	/** 行间距 */
	public int lineGap = 8;

	/** 等级 */
	public int slot;

	/** 动画时长 */
	public long durationMs = 0L;

	/** 已逝去时间 */
	public int elapsedMs = 0;

	/** 基准距离 */
	public int totalDistance = 0;

	/** 距离 */
	public int distanceOffset = 0;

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
	private boolean fadeFlagShow = false;

	/** 软键状态备份 */
	public byte savedSetting = -1;

	/** 中间图像帧索引 */
	private int curFrameM;

	/** 卡片动画模式 */
	private int lapChange;

	/** 上一帧运行时间 */
	public long lastTimestamp;

	/** 标记图形 */
	private Sprite pelA;

	/** 进度条图形 */
	private Sprite goFlashSkinnnn;

	/** 星标图形 */
	private Sprite starSprite;

	/** 脸型图形 */
	private Sprite caraSprite;

	/** 脸色图形 */
	private Sprite colorSprite;

	/** 卡片图形 */
	private Sprite cardSprite;

	/** 结果图形 */
	private Sprite rowSprite;

	/** 左上角图形 */
	private int topLeftSprite;

	/** 星标 X */
	private int starX;

	/** 星标帧索引 */
	private int showResultM;

	/** 卡片帧索引 */
	private short curFrameF;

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
		slot = gCanvas.lastLevel;
		this.mode = mode;

		// Each item has 9 parameters in decoded table 278. Item numbers start at 400, so item 402
		// copies entries 18 to 26 into data.
		data = new int[9];
		((GameBase) gCanvas).loadSet(1);
		// 每个道具占 9 个参数
		System.arraycopy((int[]) GameUtils.decodeTable((byte) 0, 278), (GameCanvas.currentGame - 400) * 9, data, 0, 9);
		gCanvas.loadTrackSprites();
	}

	/**
	 * 设定剪辑区
	 */
	public void setupBox() {
		boxWidth = 352;
		boxHeight = GameCanvas.screenHeight;
	}

	/**
	 * 释放资源
	 */
	public void dispose() {
		// Each sprite is released only if it was created, and is then set to null, so calling
		// release twice does no harm.
		if (pelA != null) {
			pelA.release();
			pelA = null;
		}

		if (goFlashSkinnnn != null) {
			goFlashSkinnnn.release();
			goFlashSkinnnn = null;
		}

		gCanvas.releaseTrackSprites();

		cScreen = null;
		data = null;

		if (rowSprite != null) {
			rowSprite.release();
			rowSprite = null;
		}

		((GameBase) gCanvas).releaseImage(topLeftSprite);
		gCanvas.releaseIconSprite();

		releaseSprites();
		gCanvas.releaseCursorSprite();
		// Back to the key mode that reads every key
		GameCanvas.mode = 6;
	}

	/**
	 * 切换阶段
	 * 
	 * @param p 阶段
	 */
	public void setState(int p) {

		state = p;
		String mes = "";
		// Stage 0 is never kept as a stage. It immediately redirects to stage 15 for modes 0 and
		// 2, or to stage 1 for modes 1, 3 and 4.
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

			caraSprite = new Sprite(337);

			colorSprite = new Sprite(373);

			cardSprite = new Sprite(404);

			int x = 8 + caraSprite.frameOffsets[2];
			int w = 332 - caraSprite.frameOffsets[2];
			int h = caraSprite.frameOffsets[3];
			infoPanel = new MenuItem(gCanvas.labelFont, bodyText,
					x, 8, w, h, 3, true);

			int y;
			// Screens shorter than 128 pixels place the footer under the face frame's own height
			// plus a margin. Taller screens place it under the full sprite bounds.
			if (GameCanvas.screenHeight < 128) {
				y = 8 + caraSprite.frameHeight(3) + 12 + 4;
			} else {
				y = h + 8 + 8;
			}

			int footerH = (GameCanvas.screenHeight >> 1) - 20 - 8 - caraSprite.frameOffsets[3];

			// On small screens the footer is at least one menu line tall plus a border frame above
			// and below. This keeps the footer from collapsing to zero or a negative height.
			if (GameCanvas.screenHeight < 128) {
				int minlength = GameCanvas.menuFont.lineHeight + (GameCanvas.sharedSprite.frameHeight(0) << 1);
				if (footerH < minlength) {
					footerH = minlength;
				}
			}

			footerPanel = new MenuItem(GameCanvas.menuFont, titleText,
					12, y, 328, footerH, 3);

			durationMs = 600L;
			GameCanvas.setSoftKeys(0, 1);
			return;
		}
		case 2:
			gCanvas.releaseCursorSprite();
			titleText = null;
			if (starSprite == null) {
				starSprite = new Sprite(684);
			}
			layout(5, 0);
			GameCanvas.setSoftKeys(-1, 2);
			starX = 704;
			durationMs = 1500L;
			resetProgress();
			showResultM = 0;
			return;
		case 3:
			if (!gCanvas.demoMode) {
				gCanvas.loadHelpPages();

				if (pelA == null) {
					pelA = new Sprite(912);
				}

				if (goFlashSkinnnn == null) {
					goFlashSkinnnn = new Sprite(902);
				}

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

			GameCanvas.mode = savedSetting;

			GameCanvas.setSoftKeys(-1, 2);
			return;

		case 5:
			counter = 0;
			return;

		// Entering stage 10 computes the score and rank level once. The rest of this case depends
		// on middleResult already being set.
		case 10:
			GameCanvas.mode = 0;
			middleResult = computeScore();
			resultM = rankOf();
			gCanvas.gamesPlayed++;
			GameCanvas.setSoftKeys(0, -1);

			switch (mode) {
			case 0:
			case 1:
				gCanvas.todayScore += middleResult;
				gCanvas.todayCorrect += rank;
				gCanvas.todayTime += distanceOffset;
				if (gCanvas.getRound() == 3) {
					gCanvas.streakCount++;
					if (gCanvas.bestDayScore < gCanvas.todayScore) {
						gCanvas.bestDayScore = gCanvas.todayScore;
					}
				}
				// The stat gain is data[6], data[7] or data[8] multiplied by (rank level + 1), so
				// from 2 times up to 13 times the table value. Nothing is added on day 90.
				gCanvas.dayValuesA[gCanvas.dayIndex] += gCanvas.dayIndex == 90 ? 0 : statValue(6);
				gCanvas.dayValuesB[gCanvas.dayIndex] += gCanvas.dayIndex == 90 ? 0 : statValue(7);
				gCanvas.dayValuesC[gCanvas.dayIndex] += gCanvas.dayIndex == 90 ? 0 : statValue(8);
				GameCanvas.setSoftKeys(0, -1);
				gCanvas.setDayFlag(3);
				break;
			case 2:
				// 速度由三次多项式求得，限定在 20～80
				speedValue = data[1] * middleResult * middleResult * middleResult
						+ data[2] * middleResult * middleResult
						+ data[3] * middleResult + data[4];
				// Integer division truncates toward zero, so any fraction is dropped before the 20
				// to 80 clamp.
				speedValue /= 1000000;
				if (speedValue < 20) {
					speedValue = 20;
				} else if (speedValue > 80) {
					speedValue = 80;
				}
				// Day 90 records a speed of 0 instead of the computed value. The stat arrays above
				// follow the same day-90 rule.
				gCanvas.daySpeeds[gCanvas.dayIndex] = gCanvas.dayIndex == 90 ? (byte) 0 : (byte) speedValue;
				GameCanvas.setSoftKeys(0, -1);
				gCanvas.speedTotal += speedValue;
				gCanvas.speedChecks++;
				break;
			case 3:
			case 4:
				flagScore = gCanvas.addFlag(mode, middleResult);
				GameCanvas.setSoftKeys(0, -1);
				// Levels 10, 11 and 12 each trigger their own state change. Levels 1 to 9 leave
				// the state unchanged.
				if (resultM == 10) {
					gCanvas.setDayFlag(2);
				} else if (resultM == 11) {
					gCanvas.setDayFlag(1);
				} else if (resultM == 12) {
					gCanvas.setDayFlag(0);
				}
				if (mode == 4) {
					BoardScene.lastSelection = resultM;
				}
				gCanvas.setMark(GameCanvas.currentGame - 400, (byte) rankOf(), slot);
				GameCanvas.setSoftKeys(-1, -1);
				break;
			default:
				break;
			}

			// Slot 0 is saved here before the best-score tables are updated. Slot 2 is saved
			// afterwards, once those tables hold their final values.
			gCanvas.saveRecord(0, gCanvas.currentSlot);

			if (mode != 3) {
				// bestScores holds bytes that store the score minus 128. Since scores never exceed
				// 167, a stored value lies between -128 and 39. Adding 128 back restores the real
				// score for the comparison.
				if (middleResult > gCanvas.bestScores[GameCanvas.currentGame - 400] + 128
						&& gCanvas.dayIndex < 90) {
					// The score is stored offset by -128 so it fits in a signed byte. A score of
					// 150 is stored as 22.
					gCanvas.bestScores[GameCanvas.currentGame - 400] = (byte) (middleResult - 128);
				}
			} else {
				// Mode 3 keeps its best score per level with the same minus-128 byte encoding. It
				// also counts plays per level.
				if (middleResult > gCanvas.levelBestScores[slot][GameCanvas.currentGame - 400] + 128
						&& gCanvas.dayIndex < 90) {
					gCanvas.levelBestScores[slot][GameCanvas.currentGame - 400] = (byte) (middleResult - 128);
				}
				gCanvas.levelPlays[slot][GameCanvas.currentGame - 400]++;
			}

			gCanvas.saveRecord(2, gCanvas.currentSlot);
			return;

		case 11:
			gCanvas.loadIconSprite();

			gCanvas.loadCursorSprite();

			switch (mode) {
			case 0:
			case 1: {
				String s = ((GameBase) gCanvas).getString(118) + rank + "\n"
						+ ((GameBase) gCanvas).getString(119)
						+ (distanceOffset / 1000) + "\n"
						+ ((GameBase) gCanvas).getString(153)
						+ middleResult;
				infoPanel = gCanvas.createDialogItem(s, gCanvas.bodyFont, 0, 3);
				GameCanvas.setSoftKeys(0, -1);
				return;
			}
			case 2: {
				int num_w = gCanvas.labelFont.stringWidth("" + speedValue);
				infoPanel = new MenuItem(GameCanvas.titleFont,
						((GameBase) gCanvas).getString(133),
						16, 8, 332 - (num_w << 1),
						3 * gCanvas.bodyFont.lineHeight,
						6);
				footerPanel = gCanvas.createDialogItem(middleResult <= 89 ? ((GameBase) gCanvas).getString(213)
						: middleResult <= 139 ? ((GameBase) gCanvas).getString(214)
								: ((GameBase) gCanvas).getString(215),
						gCanvas.bodyFont, infoPanel.bottom, 3);
				GameCanvas.setSoftKeys(0, -1);
				return;
			}
			case 3:
			case 4: {
				BoardScene.enabled = true;

				rowSprite = new Sprite(466);
				int y1 = rowSprite.frameOffsets[3] + 16;

				durationMs = 50L;
				gCanvas.stopSound();

				GameCanvas.setSoftKeys(-1, -1);

				// Screens up to 352 pixels tall use the system text box for the result
				// description. Taller screens use the normal text panel.
				if (GameCanvas.screenHeight <= 352) {
					footerPanel = GameCanvas.createBox(((GameBase) gCanvas)
							.getString(messageId(resultM, true)),
							GameCanvas.menuFont, y1, 3, true);
				} else {
					footerPanel = gCanvas.createDialogItem(((GameBase) gCanvas)
							.getString(messageId(resultM, true)),
							GameCanvas.menuFont, y1, 3);
				}

				resetProgress();
				break;
			}
			default:
				break;
			}
			return;
		case 14:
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
				table = gCanvas.dealtCards;
				promptDesc = ((GameBase) gCanvas).getString(216);
				break;
			case 2:
				table = new int[1];
				table[0] = GameCanvas.currentGame;
				promptDesc = ((GameBase) gCanvas).getString(217);
				break;
			default:
				break;
			}

			// The prompt gets whatever panel height remains after one text line per listed item
			// plus one spare line.
			int th = gCanvas.panelHeight
					- (table.length + 1) * gCanvas.bodyFont.lineHeight;

			infoPanel = new MenuItem(GameCanvas.titleFont,
					promptDesc, gCanvas.panelX, 0,
					gCanvas.panelWidth, th,
					17);

			// The block made of prompt lines, item lines and one gap line is centred vertically in
			// the panel.
			int yy = gCanvas.panelY + ((gCanvas.panelHeight
					- (table.length + infoPanel.lines.length + 1)
					* gCanvas.bodyFont.lineHeight) >> 1);
			infoPanel.top = yy;

			for (int i = 0; i < table.length; i++) {
				// In mode 0, the first countOf(1) items go to the left list and the rest go to the
				// right list. In mode 2, the single item always goes to the right list.
				if (i < gCanvas.countFlagBits(1)
						&& mode == 0) {
					itemL += ((GameBase) gCanvas).getString(35 + (table[i] - 400)) + "\n";
				} else {
					itemR += ((GameBase) gCanvas).getString(35 + (table[i] - 400)) + "\n";
				}
			}

			String wordlevelL[] = GameUtils.wrapText(
					gCanvas.smallFont, gCanvas.panelWidth, itemL, true);

			String wordlevelR[] = GameUtils.wrapText(
					gCanvas.smallFont, gCanvas.panelWidth, itemR, true);

			leftItemsPanel = new MenuItem(gCanvas.smallFont, itemL,
					gCanvas.panelX, infoPanel.top
							+ (infoPanel.lines.length + 1) * gCanvas.bodyFont.lineHeight,
					gCanvas.panelWidth,
					wordlevelL.length * gCanvas.smallFont.lineHeight,
					17);

			// The right list starts where the left list's last line begins. Its placement depends
			// on leftItemsPanel being built first.
			rightItemsPanel = new MenuItem(gCanvas.bodyFont, itemR,
					gCanvas.panelX, infoPanel.top
							+ (infoPanel.lines.length + 1) * gCanvas.bodyFont.lineHeight
							+ (leftItemsPanel.lines.length - 1)
							* gCanvas.smallFont.lineHeight, gCanvas.panelWidth,
					wordlevelR.length * gCanvas.bodyFont.lineHeight,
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
					((GameBase) gCanvas).getString(154)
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
				mes = ((GameBase) gCanvas).getString(146);
				break;
			case 3:
				mes = ((GameBase) gCanvas).getString(219);
				break;
			default:
				break;
			}

			infoPanel = gCanvas.createDialogItem(mes, GameCanvas.menuFont,
					0, 3);
			GameCanvas.mode = 0;

			GameCanvas.setSoftKeys(0, -1);
			break;

		case 21:
			infoPanel = gCanvas
					.createDialogItem(((GameBase) gCanvas).getString(155)
							+ "\n\n"
							+ ((GameBase) gCanvas).getString(156)
							+ gCanvas.todayCorrect
							+ "\n"
							+ ((GameBase) gCanvas).getString(157)
							+ (gCanvas.todayTime / 1000)
							+ "\n"
							+ ((GameBase) gCanvas).getString(158)
							+ gCanvas.todayScore
							+ "\n\n"
							+ ((GameBase) gCanvas).getString(159)
							+ gCanvas.bestDayScore,
							gCanvas.bodyFont, 0, 3);
			GameCanvas.setSoftKeys(0, 1);
			return;
		case 22: {
			int idpape = 0;
			if (gCanvas.todayScore < 270) {
				idpape = 152;
			} else if (gCanvas.todayScore >= 420) {
				idpape = 150;
			} else {
				idpape = 151;
			}

			infoPanel = gCanvas.createDialogItem(((GameBase) gCanvas).getString(idpape)
					+ "\n\n"
					+ ((GameBase) gCanvas).getString(147)
					+ gCanvas.getDayValue(6, gCanvas.dayIndex)
					+ "\n"
					+ ((GameBase) gCanvas).getString(148)
					+ gCanvas.getDayValue(8, gCanvas.dayIndex)
					+ "\n"
					+ ((GameBase) gCanvas).getString(149)
					+ gCanvas.getDayValue(7, gCanvas.dayIndex),
					gCanvas.bodyFont, 0, 3);

			GameCanvas.setSoftKeys(0, 1);
			return;
		}
		case 23: {
			gCanvas.layoutScreen();

			((GameBase) gCanvas).loadSet(33);

			topLeftSprite = ((GameBase) gCanvas)
					.allocId(282, -1, 1, false);

			infoPanel = new MenuItem(gCanvas.bodyFont,
					((GameBase) gCanvas).getString(211),
					gCanvas.panelX, 0, gCanvas.panelWidth,
					gCanvas.panelHeight - 3 * gCanvas.bodyFont.lineHeight,
					17);
			// The text and three more lines are centred vertically together. Those three lines are
			// the gap and the two choices drawn by drawRetryMenu.
			int y24 = gCanvas.panelY + ((gCanvas.panelHeight - (3 + infoPanel.lines.length)
					* gCanvas.bodyFont.lineHeight) >> 1);
			infoPanel.top = y24;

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
		// cTime counts up by the frame delta until it reaches animM. Reaching that point sets
		// animFlag once, and other code polls animFlag to move on.
		if (animSpeedFlag) {
			if (elapsedMs < durationMs) {
				elapsedMs += GameCanvas.frameTime;
			} else {
				animSpeedFlag = false;
				finished = true;
			}
		}
		// Play keeps updating while a match is running, even outside stage 3.
		if ((state == 3 || gCanvas.demoMode) && gCanvas.scrolling) {
			gCanvas.advanceScroll();
		}
		switch (state) {
		case 1:
			// Animation frames advance about every 100 ms. The face frame cycles 0 to 6 and the
			// card frame cycles 0 to 4. Each card wrap moves lapChange through 0, 1 and 2.
			if (GameCanvas.scrollTimer > 100) {
				GameCanvas.scrollTimer = 0;
				if (curFrameM < 6) {
					curFrameM = curFrameM + 1;
				} else {
					curFrameM = 0;
				}
				if (curFrameF < 4) {
					curFrameF++;
				} else {
					curFrameF = 0;
					if (lapChange < 2) {
						lapChange = lapChange + 1;
					} else {
						lapChange = 0;
					}
				}
			}
			GameCanvas.scrollTimer += GameCanvas.frameTime;
			return;
		case 2: {
			// A value of -1 means the star sequence was cancelled, so this case does nothing.
			if (showResultM == -1) {
				return;
			}
			if (elapsedMs < 1500) {
				// 星标先减速移入再加速移出
				int t = (elapsedMs - 750) / 7;
				int sq = t * t / 10;
				// At t = ±107, sq is 1144. The offset is then about 0.57 times half of (352 +
				// frame width), which puts the star off screen at both ends.
				int off = (sq * (352 + starSprite.frameWidth(showResultM)) >> 1) / 1000;
				// When the offset is 0, starX equals (352 - frame width) / 2, so the star is
				// centred horizontally at the midpoint of the animation.
				starX = (elapsedMs < 750 ? off : -off) + (352 + starSprite.frameWidth(showResultM) >> 1)
						- starSprite.frameWidth(showResultM);
				return;
			}
			// Three star frames, 0 to 2, are shown in turn, each for 1500 ms. After that the flow
			// moves to stage 4.
			if (showResultM < 2) {
				showResultM++;
				durationMs = 1500L;
				resetProgress();
				return;
			}
			setState(4);
			return;
		}
		case 10:
			setState(11);
			return;
		case 11:
			if (mode != 3 && mode != 4) {
				break;
			}
			// 转盘随机显示结果，到时后停在实际结果上
			if (spinCount * 50 < 2000) {
				if (finished) {
					resultM = GameUtils.randomInRange(1, 12);
					resetProgress();
					spinCount++;
				}
				return;
			}
			resultM = rankOf();
			resultShown = true;
			GameCanvas.setSoftKeys(0, -1);
			return;
		case 13:
			// paint sets fadeFlagShow in stage 13, so this update runs only after at least one
			// progress frame has been drawn.
			if (fadeFlagShow) {
				if (gCanvas.demoMode) {
					GameCanvas.setSoftKeys(0, 2);
					GameCanvas.mode = 0;
				} else {
					GameCanvas.setSoftKeys(-1, 2);
					GameCanvas.mode = savedSetting;
				}
				if (state != 0) {
					state = 0;
				}
				fadeFlagShow = false;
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
				gCanvas.drawScrollPanel(g, true, 4, 4, 344,
						infoPanel.bottom + footerPanel.bottom);
			} else
				gCanvas.drawResultBackground(g);

			int offsetY = 12;

			if (GameCanvas.screenHeight < 128)
				offsetY = 16;

			if (GameCanvas.screenHeight < 128) {
				caraSprite.drawFrame(g, 3, 12, offsetY, 20);
			} else {
				caraSprite.drawFrameOffset(g, 3, 12, offsetY, 20);
			}

			// Each non-zero parameter among data[6], data[8] and data[7] adds its face overlay and
			// its card set at frame offsets 0, 5 and 10.
			if (data[6] > 0) {
				caraSprite.drawFrameOffset(g, 0, 12, offsetY, 20);
				drawCards(g, 12, offsetY, 0);
			}

			if (data[8] > 0) {
				caraSprite.drawFrameOffset(g, 1, 12, offsetY, 20);
				drawCards(g, 12, offsetY, 5);
			}

			if (data[7] > 0) {
				caraSprite.drawFrameOffset(g, 2, 12, offsetY, 20);
				drawCards(g, 12, offsetY, 10);
			}

			colorSprite.drawFrameOffset(g, curFrameM, 12, offsetY, 20);

			int y;

			if (GameCanvas.screenHeight < 128)
				y = offsetY + caraSprite.frameHeight(3);
			else
				y = 16 + caraSprite.frameOffsets[3];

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

			// The clip is saved before the star is clipped to the view area and restored
			// afterwards.
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();

			g.setClip(centerX, centerY, boxWidth, boxHeight);

			starSprite.drawFrame(g, showResultM,
					starX, GameCanvas.screenHeight - starSprite.frameHeight(showResultM) >> 1,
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
			// On short screens the box height includes the footer, except in mode 0.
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
				int h = 0;
				int count = 0;
				for (int i = 0; i < infoPanel.lines.length; i++) {
					count = gCanvas.bodyFont.stringWidth(infoPanel.lines[i]);
					if (count > h) {
						h = count;
					}
				}

				// The speed number is drawn just to the right of the widest line of the title
				// text.
				int count_w = h + (infoPanel.left
						+ gCanvas.labelFont.stringWidth("" + speedValue));
				int count_y = infoPanel.getLineY(0)
						+ (infoPanel.lines.length * infoPanel.font.lineHeight >> 1);
				gCanvas.labelFont.drawText(g, "" + speedValue, count_w,
						count_y, Graphics.VCENTER | Graphics.LEFT);

				footerPanel.paintAligned(g, 5);
				break;
			}
			case 3:
			case 4: {
				int rowW = rowSprite.frameOffsets[2];
				int rowH = rowSprite.frameOffsets[3];

				int offsetY = 12;
				if (GameCanvas.screenHeight < 128)
					offsetY = 4;

				rowSprite.drawFrame(g, resultM,
						16 + (rowW >> 1),
						offsetY + (rowH >> 1),
						3);

				// 比赛结果
				int offset = rowW + 352 >> 1;

				if (resultShown) {
					String title = ((GameBase) gCanvas).getString(233);

					GameCanvas.titleFont.drawText(g, title,
							offset, offsetY,
							Graphics.TOP | Graphics.HCENTER);
					g.setColor(0x80ACB2);
					g.fillRect(offset - (GameCanvas.titleFont.stringWidth(title, 0) >> 1) - 4,
							offsetY + GameCanvas.titleFont.lineHeight,
							GameCanvas.titleFont.stringWidth(title, 0) + 8, 1);// 第一条线
					g.setColor(0xE6EEF0);
					g.fillRect(offset - (GameCanvas.titleFont.stringWidth(title, 0) >> 1) - 4,
							offsetY + GameCanvas.titleFont.lineHeight + 1,
							GameCanvas.titleFont.stringWidth(title, 0) + 8, 1);// 第二条线

					int lineY = offsetY + rowH;
					GameCanvas.titleFont.drawText(g,
							((GameBase) gCanvas).getString(153)
									+ "  "
									+ String.valueOf(computeScore()),
							offset,
							lineY,
							Graphics.HCENTER | Graphics.BOTTOM);

					g.setColor(0x80ACB2);
					g.fillRect(16, lineY + 8, 320, 1);// 第一条线
					g.setColor(0xE6EEF0);
					g.fillRect(16, lineY + 8 + 1, 320, 1);// 第二条线

					gCanvas.labelFont.drawText(g,
							((GameBase) gCanvas).getString(messageId(resultM, false)),
							offset,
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
			fadeFlagShow = true;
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
	 * @param dStatic 图形
	 */
	private void drawRetryMenu(Graphics dStatic) {
		gCanvas.drawPanel(dStatic);
		infoPanel.paint(dStatic);

		int words[] = { 17, 16 };
		int offsetY = infoPanel.top
				+ (infoPanel.lines.length + 1)
				* gCanvas.bodyFont.lineHeight;
		for (int i = 0; i < 2; i++) {
			if (cardGrid == i) {
				((GameBase) gCanvas).drawImage(dStatic,
						topLeftSprite,
						-1,
						(352 - gCanvas.bodyFont.stringWidth(
								((GameBase) gCanvas).getString(words[i]), 0) >> 1) - 4,
						offsetY + (gCanvas.bodyFont.lineHeight >> 1),
						10);
				GameCanvas.titleFont.drawText(dStatic,
						((GameBase) gCanvas).getString(words[i]),
						176, offsetY,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				gCanvas.bodyFont.drawText(dStatic,
						((GameBase) gCanvas).getString(words[i]), 176,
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
		// lapChange 0 draws a single card. Mode 1 stacks cards as curFrameF grows. Mode 2 removes
		// them in reverse order.
		switch (lapChange) {
		case 0:
			cardSprite.drawFrameOffset(g, curFrameF + extraIndex, x, y, 20);
			return;

		case 1:
			for (int i = 0; i <= curFrameF; i++) {
				cardSprite.drawFrameOffset(g, i + extraIndex, x, y, 20);
			}
			return;

		case 2:
			// Frames are drawn from 4 down to curFrameF, so the stack shrinks as curFrameF grows.
			for (int i = 0; i <= 4 - curFrameF; i++) {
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
		int oft = lineGap << 1;
		gCanvas.drawSpriteFrame(g, gCanvas.trackSprite,
				lineGap, lineGap, 352 - (lineGap << 1),
				GameCanvas.screenHeight - oft);

		// Patterns 0 and 5 draw no shadow. This matches setPattern, which shrinks the clip by the
		// shadow size only for patterns other than 0.
		if (patternN == 0 || patternN == 5)
			return;

		int nShadowW = gCanvas.thumbSprite.frameWidth(6) >> 2;
		int nShadowH = (gCanvas.thumbSprite.frameWidth(6) + gCanvas.thumbSprite.frameWidth(4)) >> 2;
		int nBoderH = gCanvas.thumbSprite.frameWidth(5) >> 2;
		gCanvas.drawSpriteFrame(g, gCanvas.thumbSprite, boxX - nShadowW, boxY,
				boxWidth + nShadowH, boxHeight + nBoderH);
	}

	/**
	 * 画进度条
	 * 
	 * @param g 图形
	 */
	public final void renderGauge(Graphics g) {
		if (!animSpeedFlag) {
			drawProgressBar(g, speedX, speedY, progress);
			return;
		}
		// The progress length follows elapsed time, except in stages 6 and 9 during the first 10
		// seconds of play. In those cases progress keeps its current value.
		if (elapsedTime > 10000L || state != 6 && state != 9) {
			// Progress is the fraction cTime/animM of the bar's full length. For example, cTime
			// 300 with animM 600 and speedW 80 gives 40.
			progress = (int) (elapsedMs * speedW / durationMs);
		}
		if (progress > speedW) {
			finished = true;
		}
		drawProgressBar(g, speedX, speedY, progress);
	}

	/**
	 * 画进度条
	 * 
	 * @param g     图形
	 * @param width 长度
	 */
	public final void renderGaugeAt(Graphics g, int width) {
		drawProgressBar(g, speedX, speedY, width);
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

		goFlashSkinnnn.drawFrameOffset(g, 1, x, y, 20);

		goFlashSkinnnn.drawFrameOffset(g, 2, x, y, 20);
		if (width > speedW) {
			width = speedW;
		}

		// 内容
		g.setClip(cX, y + width, cW, speedW - width);
		goFlashSkinnnn.drawFrameOffset(g, 0, x, y, 20);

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
		pelA.drawFrame(g, type == 1 ? 0 : 1, x, y, 3);
	}

	/**
	 * 重置动画时间
	 */
	public final void resetProgress() {
		finished = false;
		animSpeedFlag = true;
		elapsedMs = 0;
	}

	/**
	 * 设定母版
	 * 
	 * @param lay 母版
	 * @param j   j
	 */
	public final void layout(int lay, int j) {
		patternN = lay;

		// Setting a pattern fixes the shared screen height at 416. Every clip computed below, and
		// any later reader of screenHeight, uses that value.
		GameCanvas.screenHeight = 416;

		switch (patternN) {

		case 0:

			boxX = lineGap;
			boxY = lineGap;

			// Patterns 0, 2, 3 and 6 keep the progress-bar column and extra gaps free on the
			// right. The progress-bar sprite must therefore be loaded before these patterns are
			// used. Pattern 5 does not need it.
			boxWidth = 352 - (lineGap << 1)
					- goFlashSkinnnn.frameWidth(2)
					- lineGap;

			boxHeight = GameCanvas.screenHeight
					- (lineGap << 1)
					- GameCanvas.hudHeight;

			break;
		case 2:

			boxX = lineGap << 1;
			boxY = lineGap << 1;

			boxWidth = 352 - (lineGap << 2)
					- goFlashSkinnnn.frameWidth(2);

			// Pattern 2 uses four fifths of the usable height. When j is 1, that block is
			// re-centred vertically.
			boxHeight = ((GameCanvas.screenHeight
					- (lineGap << 1) - GameCanvas.hudHeight) << 2) / 5;

			// 位置
			if (j == 1)
				this.boxY = (GameCanvas.screenHeight
						- lineGap - (GameCanvas.hudHeight) - boxHeight + lineGap) >> 1;

			break;
		case 3:

			boxX = lineGap << 1;
			boxY = lineGap << 1;

			boxWidth = 352 - (lineGap << 2)
					- goFlashSkinnnn.frameWidth(2)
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
					- goFlashSkinnnn.frameWidth(2)
					- lineGap;

			boxHeight = GameCanvas.screenHeight
					- (lineGap << 2);

			break;
		default:
			break;
		}

		// 扣除阴影边框
		if (patternN != 0) {

			boxX += gCanvas.thumbSprite.frameWidth(6) >> 2;

			boxWidth -= (gCanvas.thumbSprite.frameWidth(6) + gCanvas.thumbSprite.frameWidth(4)) >> 2;

			boxHeight -= gCanvas.thumbSprite.frameWidth(5) >> 2;
		}

		// 中心位置记录
		centerX = boxX
				+ (boxWidth >> 1);
		centerY = boxY
				+ (boxHeight >> 1);
	}

	/**
	 * 设定进度条位置
	 */
	private void initProgressBar() {
		// The bar sits at the right edge, inside a margin of two gaps. It is centred vertically
		// above the bottom bar.
		speedX = 352 - (lineGap << 1)
				- goFlashSkinnnn.frameWidth(2);

		speedY = (GameCanvas.screenHeight
				- GameCanvas.hudHeight
				- goFlashSkinnnn.frameOffsets[3]) >> 1;

		// 最大长度
		speedW = goFlashSkinnnn.frameHeight(1);
	}

	/**
	 * 按得分换算评价等级（1～12）
	 */
	private int rankOf() {
		// Score bands map to levels 1 to 12. Bands are narrower at the top: 140 to 144 gives 9,
		// and 155 or more gives 12.
		if (middleResult <= 49) {
			return 1;
		}
		if (middleResult < 65) {
			return 2;
		}
		if (middleResult < 80) {
			return 3;
		}
		if (middleResult < 90) {
			return 4;
		}
		if (middleResult < 105) {
			return 5;
		}
		if (middleResult < 120) {
			return 6;
		}
		if (middleResult < 130) {
			return 7;
		}
		if (middleResult < 140) {
			return 8;
		}
		if (middleResult < 145) {
			return 9;
		}
		if (middleResult < 150) {
			return 10;
		}
		if (middleResult < 155) {
			return 11;
		}
		return 12;
	}

	/**
	 * 取评价等级对应的文本编号
	 * 
	 * @param n 评价等级
	 * @param o 是否为说明文本
	 * @return 文本编号，无效等级为 -1
	 */
	private static int messageId(int n, boolean o) {
		// Any level outside 1 to 12 returns -1 as the text number.
		int msg = -1;

		switch (n) {
		case 10:
			if (o) {
				msg = 130;
			} else {
				msg = 243;
			}
			break;
		case 11:
			if (o) {
				msg = 131;
			} else {
				msg = 244;
			}
			break;
		case 12:
			if (o) {
				msg = 132;
			} else {
				msg = 245;
			}
			break;
		case 9:
			if (o) {
				msg = 129;
			} else {
				msg = 242;
			}
			break;
		case 8:
			if (o) {
				msg = 128;
			} else {
				msg = 241;
			}
			break;
		case 7:
			if (o) {
				msg = 127;
			} else {
				msg = 240;
			}
			break;
		case 6:
			if (o) {
				msg = 126;
			} else {
				msg = 239;
			}
			break;
		case 5:
			if (o) {
				msg = 125;
			} else {
				msg = 238;
			}
			break;
		case 4:
			if (o) {
				msg = 124;
			} else {
				msg = 237;
			}
			break;
		case 3:
			if (o) {
				msg = 123;
			} else {
				msg = 236;
			}
			break;
		case 2:
			if (o) {
				msg = 122;
			} else {
				msg = 235;
			}
			break;
		case 1:
			if (o) {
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
	public final void setSoundMode(int i) {
		// Type 1 plays sound 1. Every other type plays sound 2.
		gCanvas.playMusic(i == 1 ? 1 : 2);
	}

	/**
	 * 事件
	 * 
	 * @param event 事件
	 */
	public void handleKey(int event) {

		// Outside a match, keys go to the stage menus. During stage 3 or a match, they go to game
		// input below.
		if (state != 3 && !gCanvas.demoMode) {

			switch (state) {

			case 1:
				if (infoPanel != null)
					infoPanel.handleKey(event);
				if (footerPanel != null)
					footerPanel.handleKey(event);

				// Mask 0x2050 is used as confirm and mask 0x1000a0 as back throughout this method.
				// Both can be tested on one event.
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
						// Confirm is ignored until the spinning result has stopped.
						if (resultShown) {
							rowSprite.release();
							rowSprite = null;

							// Only mode 3 with a new record shows the record screen.
							if (mode == 3 && flagScore) {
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
				// and cardGrid stays within 0 to 1.
				if ((event & 0x401) != 0) {
					if (cardGrid > 0) {
						cardGrid--;
						return;
					}
					break;
				}
				if ((event & 0x10002) != 0) {
					if (cardGrid <= 0) {
						cardGrid++;
						return;
					}
					break;
				}
				if ((event & 0x2050) != 0) {
					if (cardGrid == 0) {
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
		// for modes 0 to 2 before saving slot 1. The gameScene reference is then dropped.
		if ((event & 0x2050) != 0) {
			gCanvas.demoMode = false;
			showResultM = -1;
			switch (mode) {
			case 0:
			case 1:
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
		// Backing out of a match returns to the briefing stage without advancing the day.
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

		// Time is clamped at 0, so a distanceOffset larger than baseDistance gives no negative
		// bonus.
		int time = totalDistance - distanceOffset;
		if (time < 0)
			time = 0;

		// Each of the three terms is scaled by rank/maxValue and rounded up to a whole number by
		// the "*10 ... +9)/10" step. With rank 3 and maxValue 6, the first term is (100*3*10/6 +
		// 9)/10 = (500 + 9)/10 = 50. The second term reaches at most 66 times rank/maxValue, and
		// only when distanceOffset is 0 so that time equals baseDistance. maxValue and
		// baseDistance/100 are divisors here, so both must be non-zero before this runs.
		int s = (100 * rank * 10 / maxValue + 9) / 10
				+ (66 * (time / 100) * rank * 10 / (totalDistance / 100) / maxValue + 9) / 10
				+ (data[5] * rank * 10 / maxValue + 9) / 10;

		// The cap keeps the score within 167. The rankOf thresholds and the byte storage offset by
		// 128 further down both rely on this range.
		if (s > 167)
			return 167;
		return s;
	}

	/**
	 * 按评价等级计算参数
	 * 
	 * @param paramRate1 参数索引
	 * @return 参数值
	 */
	private int statValue(int paramRate1) {
		// The multiplier is the rank level plus 1, ranging from 2 to 13.
		return data[paramRate1] * (rankOf() + 1);
	}

	/**
	 * 释放脸型图形
	 */
	private void releaseSprites() {
		if (caraSprite != null) {
			caraSprite.release();
			caraSprite = null;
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
