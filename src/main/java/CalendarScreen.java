/*
 * Runs a five-tab screen on top of GameCanvas. The tabs are a summary with the avatar, a paged
 * three-line graph of running day totals, a month calendar with per-day state icons, a bar list of
 * the nonzero daySpeeds, and a list of unlocked entries with their levels. The constructor loads
 * sprites and images, works out one fixed layout rectangle from their sizes, and then calls
 * loadState and enterMode in that order. enterMode rebuilds the title and the cached arrays for
 * the current tab. paint draws the shared frame and tab icons, then the tab body from those
 * caches. handleKey switches tabs through setMode and scrolls inside a tab. The calendar tab also
 * writes host.weekdayOffset, which its own paint reads back.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game data stays on host. The fields below are layout values computed once in the constructor,
 * plus per-tab caches that enterMode rebuilds on every tab change.
 */
public final class CalendarScreen {
    /**
     * Owning canvas. It supplies strings, fonts, sprites and game values, and it receives state 9
     * when the screen is left.
     */
    private GameCanvas host;
    /**
     * Private Calendar used only by the calendar tab. syncDate points it at the first day of the
     * displayed month, and paint and leapDay read that month from it.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Accumulates GameCanvas.frameTime on each calendar paint and drives the blinking icon of the
     * current day.
     */
    private int tick = 0;
    /**
     * Current tab id, from 60 to 64. The constructor opens on 60.
     */
    private int mode = 0;
    /**
     * mode - 60, the 0-based tab index. It picks the highlighted icon and is passed to drawTrack
     * for both bands.
     */
    private int subMode;
    private int titleWidth;
    private String title = "";
    private int originX;
    private int originY;
    private int width;
    private int height;
    private int barTop;
    private int tabWidth;
    private int tabsTop;
    private int tabsHeight;
    private int panelHeight;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    /**
     * After syncDate this is midnight of the first of the displayed month in epoch milliseconds.
     * The month keys move it by whole month lengths.
     */
    private long dateMillis;
    private int month;
    private int year;
    /**
     * Whole days from host.startMillis to the first of the displayed month. Adding a cell's
     * day-of-month minus 1 gives the day index checked for that cell.
     */
    private int dayOffset;
    /**
     * Lowest value on the graph's vertical axis. It is a multiple of 10, never negative, and the
     * axis always spans 50 above it.
     */
    private int graphFloor;
    /**
     * Index of the first bar row shown on tab 63.
     */
    private int listOffset;
    private int rowSpacing;
    private int listHeight;
    /**
     * Index of the first graph point on the current page. Every assignment keeps it a multiple of
     * 7.
     */
    private int pageOffset;
    private int levelRowHeight;
    private int visibleCount;
    private int enabledCount;
    /**
     * Running totals for the graph. Slot 0 holds the stored starting sum, and each later slot
     * holds one day's total.
     */
    private int[] pointsA;
    private int[] pointsB;
    private int[] pointsC;
    /**
     * 1-based day number for each graph point. Its length also bounds paging in paint and
     * handleKey.
     */
    private int[] positionIndex;
    /**
     * Nonzero daySpeeds values in day order. indexList holds the 1-based day number of each one.
     */
    private int[] valueList;
    private int[] indexList;
    /**
     * First visible row of the unlocked-entries tab.
     */
    private int rowOffset;
    /**
     * Compacted copy of the nonzero daySpeeds, filled in the constructor. Slots past the last
     * nonzero value stay 0.
     */
    private byte[] nonzeroData;
    /**
     * Value of host.lastSpeed() captured by loadState and shown on the summary tab.
     */
    private int eventCount;
    /**
     * One slot per unlocked entry, in id order. A slot holds a two-line MenuItem when the name is
     * too wide for its row, and null otherwise, so paint draws that name on one line.
     */
    private MenuItem[] entries;
    private Sprite iconSet;
    private Sprite digitSet;
    private Image barImage;
    private Image stateImage3;
    private Image stateImage0;
    private Image stateImage1;
    private Image stateImage2;
    /**
     * Month lengths indexed by Calendar.MONTH, where 0 is January. February is 28 here, and
     * leapDay supplies the extra day.
     */
    private int[] daysInMonth = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Loads assets, computes the layout and opens tab 60. The size arithmetic reads sprite frame
     * sizes, so the loadSet, sprite and layoutScreen calls must come first.
     */
    public CalendarScreen(GameCanvas host) {
        this.host = host;
        GameCanvas.subState = 6;
        this.host.loadSet(32);
        this.iconSet = new Sprite(752);
        this.barImage = host.loadImage(753);
        this.stateImage3 = host.loadImage(754);
        this.stateImage0 = host.loadImage(755);
        this.stateImage1 = host.loadImage(756);
        this.stateImage2 = host.loadImage(757);
        host.loadTrackSprites();
        host.avatar = new Avatar(host, 15);
        host.loadButtonSprite(467);
        this.host.loadSet(33);
        this.digitSet = new Sprite(435);
        host.loadButtonSprite(467);
        host.loadBarSprites();
        host.layoutScreen();
        // Moves the nonzero speeds to the front of an array as long as daySpeeds. For example, {0,
        // 30, 0, 45} becomes {30, 45, 0, 0}.
        this.nonzeroData = new byte[host.daySpeeds.length];
        int idx = 0;
        for (int i = 0; i < host.daySpeeds.length; ++i) {
            if (host.daySpeeds[i] == 0) continue;
            this.nonzeroData[idx] = host.daySpeeds[i];
            ++idx;
        }
        this.mode = 60;
        this.tabWidth = 64;
        this.barTop = 8;
        // The tab band is the height of icon frame 9 plus two heights of track frame 7.
        this.tabsHeight = this.iconSet.frameHeight(9) + this.host.trackSprite.frameHeight(7);
        this.tabsHeight += this.host.trackSprite.frameHeight(7);
        // Tabs start below the title bar, at barTop plus two gauge frame heights.
        this.tabsTop = this.barTop + 2 * this.host.gaugeSprite.frameHeight(0);
        // Panel height is what is left of the 416-pixel height after half the soft-key bar and the
        // two track bands.
        this.panelHeight = GameCanvas.screenHeight - (GameCanvas.hudHeight >> 1) - this.tabsTop - this.tabsHeight;
        // The box is inset 24 px on the 352-px layout width. That gives boxWidth 304 and inner
        // width 288, with the content origin at x 32 and 8 px below the box top.
        this.boxX = 24;
        this.boxY = this.tabsTop + this.tabsHeight + 8;
        this.boxWidth = 352 - 2 * this.boxX;
        this.boxHeight = this.panelHeight - 24;
        this.originX = this.boxX + 8;
        this.originY = this.boxY + 8;
        this.width = this.boxWidth - 16;
        this.height = this.boxHeight - 16;
        this.titleWidth = 211;
        // loadState must run before enterMode, because tab 64 sizes entries from enabledCount.
        this.loadState();
        this.enterMode(this.mode);
    }

    /**
     * Switches tab and rebuilds that tab's caches. Every tab change made by handleKey goes through
     * here.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        this.enterMode(this.mode);
    }

    /**
     * Reads values shared by several tabs from host: the start time for the calendar, the number
     * of unlocked ids, and the last speed.
     */
    public final void loadState() {
        int i;
        this.dateMillis = this.host.startTime;
        this.month = this.host.calendar.get(Calendar.MONTH);
        this.year = this.host.calendar.get(Calendar.YEAR);
        this.enabledCount = 0;
        // Counts the ids 400 to 414 that host reports unlocked. enterMode and paint walk the same
        // range in the same order, so positions line up with this count.
        for (i = 0; i < 15; ++i) {
            if (!this.host.isUnlocked(i + 400)) continue;
            ++this.enabledCount;
        }
        this.eventCount = this.host.lastSpeed();
    }

    /**
     * Prepares the data for tab mode. Each case sets the title and the cached arrays that paint() and
     * handleKey() read for that tab.
     */
    private void enterMode(int mode) {
        // 0-based tab index; for example, mode 63 gives 3.
        this.subMode = mode - 60;
        switch (mode) {
            case 64: {
                this.title = this.host.getString(60);
                int digitHeight = this.digitSet.frameHeight(1);
                int digitWidth = this.digitSet.frameWidth(9);
                // Row pitch is a digit height plus a sixteenth of it, so 32 px digits give 34 px
                // rows.
                this.levelRowHeight = digitHeight + (digitHeight >> 4);
                // Number of rows that fit between the two arrow frames at the top and bottom of
                // the box.
                this.visibleCount = (this.height - GameCanvas.sharedSprite.frameHeight(0) - GameCanvas.sharedSprite.frameHeight(1)) / this.levelRowHeight;
                this.entries = new MenuItem[this.enabledCount];
                int position = 0;
                for (int i = 0; i < 15; ++i) {
                    if (!this.host.isUnlocked(i + 400)) continue;
                    this.entries[position] = null;
                    // Names too wide for one line get a two-line item
                    if (GameCanvas.lineFont.stringWidth(this.host.getString(i + 35), 0) > this.width - digitWidth) {
                        this.entries[position] = new MenuItem(GameCanvas.lineFont, this.host.getString(i + 35), this.originX, GameCanvas.lineFont.lineHeight, this.width - digitWidth, GameCanvas.lineFont.lineHeight << 1, 6);
                    }
                    ++position;
                }
                break;
            }
            case 61: {
                int point;
                this.title = this.host.getString(58);
                if (this.host.dayIndex < 7) {
                    this.pageOffset = 0;
                }
                // dayCount counts levels 0..currentLevel that exist in levelTable, so it is at most
                // levelTable.length.
                int dayCount = 0;
                // Counts the days 0 to dayIndex that exist in dayValuesA, which is the smaller of
                // its length and dayIndex + 1. For example, dayIndex 3 gives 4 days and arrays of
                // 5 slots.
                for (point = 0; point < this.host.dayValuesA.length; ++point) {
                    if (point >= this.host.dayIndex + 1) continue;
                    ++dayCount;
                }
                this.pointsA = new int[dayCount + 1];
                this.pointsB = new int[dayCount + 1];
                this.pointsC = new int[dayCount + 1];
                this.positionIndex = new int[dayCount + 1];
                point = 0;
                // Slot 0 starts from the stored sums. pointsA is built from getDayValue kind 6,
                // pointsB from kind 7 and pointsC from kind 8.
                this.pointsA[0] = this.host.sumA;
                this.pointsC[0] = this.host.sumC;
                this.pointsB[0] = this.host.sumB;
                for (int i = 0; i < this.host.dayValuesA.length; ++i) {
                    if (i >= this.host.dayIndex + 1) continue;
                    // Each day adds its value to the previous total. A result below 0 is clamped
                    // before the next day builds on it, so a start of 5 followed by -8 and then +4
                    // gives 5, 0, 4.
                    this.pointsA[point + 1] = this.pointsA[point] + this.host.getDayValue(6, i);
                    if (this.pointsA[point + 1] < 0) {
                        this.pointsA[point + 1] = 0;
                    }
                    this.pointsC[point + 1] = this.pointsC[point] + this.host.getDayValue(8, i);
                    if (this.pointsC[point + 1] < 0) {
                        this.pointsC[point + 1] = 0;
                    }
                    this.pointsB[point + 1] = this.pointsB[point] + this.host.getDayValue(7, i);
                    if (this.pointsB[point + 1] < 0) {
                        this.pointsB[point + 1] = 0;
                    }
                    // Records which day produced this point, counting from 1.
                    this.positionIndex[point + 1] = i + 1;
                    ++point;
                }
                // From day 7 on, the tab opens on the last page. pointsA has dayCount + 1 slots,
                // so 11 slots give (11 - 2) / 7 * 7 = 7, and the page shows points 7 to 10.
                if (this.host.dayIndex >= 7) {
                    this.pageOffset = (this.pointsA.length - 2) / 7 * 7;
                    // The axis floor follows the largest of the three totals at the page's first
                    // point.
                    this.updateGraphFloor(this.pointsA[this.pageOffset], this.pointsC[this.pageOffset], this.pointsB[this.pageOffset]);
                    break;
                }
                this.pageOffset = 0;
                this.updateGraphFloor(this.pointsA[0], this.pointsC[0], this.pointsB[0]);
                break;
            }
            case 62: {
                this.title = this.host.getString(59);
                // Seeds the blink clock with the current frame time.
                this.tick = GameCanvas.frameTime;
                // Moves dateMillis to the first of its month and sets dayOffset and
                // host.weekdayOffset before paint uses them.
                this.syncDate();
                break;
            }
            case 63: {
                this.title = this.host.getString(23);
                GameCanvas.useFont(this.host.labelFont);
                // Row pitch is 1.5 label lines. The shift binds after the multiply, so a 16 px
                // line gives 48 >> 1 = 24.
                this.rowSpacing = 3 * GameCanvas.currentFont.lineHeight >> 1;
                int count = 0;
                int position = 0;
                // Two passes: the first counts nonzero speeds to size the arrays, and the second
                // fills them in day order.
                for (int i = 0; i < this.host.daySpeeds.length; ++i) {
                    if (this.host.daySpeeds[i] == 0) continue;
                    ++count;
                }
                this.valueList = new int[count];
                this.indexList = new int[count];
                for (int i = 0; i < this.host.daySpeeds.length; ++i) {
                    if (this.host.daySpeeds[i] == 0) continue;
                    this.valueList[position] = this.host.daySpeeds[i];
                    this.indexList[position] = i + 1;
                    ++position;
                }
                // Height left for bar rows after the two arrow frames and the header row.
                this.listHeight = this.height - (GameCanvas.sharedSprite.frameHeight(0) << 1) - this.rowSpacing;
                // Opens scrolled to the end so the latest rows show. For example, 20 rows with
                // room for 8 give offset 12, and fewer rows than room clamp to 0.
                this.listOffset = this.indexList.length - this.listHeight / this.rowSpacing;
                if (this.listOffset < 0) {
                    this.listOffset = 0;
                    break;
                }
                break;
            }
            case 60: {
                this.title = this.host.getString(57);
                GameCanvas.useFont(GameCanvas.lineFont);
                GameCanvas.currentFont.stringWidth(this.host.getString(253), 0);
            }
        }
    }

    /**
     * Draws the title bar, the two track bands, the bordered white box and the five tab icons. It
     * then draws the body of the current tab from the caches enterMode built.
     */
    public final void paint(Graphics graphics) {
        int n;
        this.host.drawBar(graphics, this.barTop, GameCanvas.screenHeight, this.title, this.titleWidth, false, false);
        GameUtils.drawTrack(graphics, this.host.trackSprite, 5, this.subMode, this.tabsTop, this.tabsHeight, 8, 0);
        GameUtils.drawTrack(graphics, this.host.trackSprite, 5, this.subMode, this.tabsTop + this.tabsHeight, this.panelHeight, 8, 1);
        graphics.setColor(12369084);
        graphics.drawRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(this.boxX + 1, this.boxY + 1, this.boxWidth - 1, this.boxHeight - 1);
        // Tab icons; the selected tab uses the even frame
        for (int i = 0; i < 5; ++i) {
            // Icon frame 2i is the selected look and 2i + 1 the unselected one. Icons are spaced
            // tabWidth apart starting at 16.
            this.iconSet.drawFrame(graphics, (i << 1) + (this.subMode == i ? 0 : 1), 16 + i * this.tabWidth + (this.tabWidth >> 1), this.tabsTop + this.tabsHeight / 2, 3);
        }
        switch (this.mode) {
            case 64: {
                n = this.digitSet.frameHeight(1);
                // Arrow frame 0 is drawn at the box top when rows are hidden above. Frame 1 is
                // drawn at the bottom when rows remain below.
                if (this.rowOffset > 0) {
                    GameCanvas.sharedSprite.drawFrame(graphics, 0, this.originX + (this.width >> 1), this.originY, 17);
                }
                if (this.rowOffset + this.visibleCount < this.enabledCount) {
                    GameCanvas.sharedSprite.drawFrame(graphics, 1, this.originX + (this.width >> 1), this.originY + this.height, 33);
                }
                GameCanvas.useFont(GameCanvas.lineFont);
                int position = 0;
                // Centres the visible rows in the box height. The whole difference is halved
                // because >> binds after the subtractions.
                int topGap = this.height - this.visibleCount * n - (this.visibleCount - 1) * (n >> 4) >> 1;
                for (int i = 0; i < 15; ++i) {
                    // position counts enabled alliances in id order, matching the indexing of entries.
                    // Rows before rowOffset are counted but not drawn.
                    if (!this.host.isUnlocked(i + 400) || position >= this.visibleCount + this.rowOffset) continue;
                    if (position >= this.rowOffset) {
                        // A level of -1 draws digit frame 0. A level above 0 also draws frame 13
                        // plus hasMark(i), anchored at the bottom of the row.
                        byte level = this.host.getLevel(i);
                        this.digitSet.drawFrame(graphics, level == -1 ? 0 : level, this.originX + this.width, this.originY + topGap + (position - this.rowOffset) * this.levelRowHeight + (n >> 1), 10);
                        if (level > 0) {
                            this.digitSet.drawFrame(graphics, 13 + this.host.hasMark(i), this.originX + this.width, this.originY + topGap + (position - this.rowOffset) * this.levelRowHeight + n, 40);
                        }
                        // A wrapped item is moved to this row before it paints. A short name is
                        // drawn on one line at the left.
                        if (this.entries[position] != null) {
                            this.entries[position].setTop(this.originY + topGap + (position - this.rowOffset) * this.levelRowHeight + (n >> 1) - GameCanvas.lineFont.lineHeight);
                            this.entries[position].paint(graphics);
                        } else {
                            GameCanvas.currentFont.drawText(graphics, this.host.getString(i + 35), this.originX, this.originY + topGap + (position - this.rowOffset) * this.levelRowHeight + (n >> 1), 6);
                        }
                    }
                    ++position;
                }
                break;
            }
            case 63: {
                GameCanvas.useFont(this.host.labelFont);
                // n is reused as the y cursor and advances one rowSpacing per row, starting with
                // the header.
                n = this.originY;
                int areaHeight = this.height - (GameCanvas.sharedSprite.frameHeight(0) << 1);
                // Bars start right of the header label, so the day numbers centred under that
                // label form a column beside them.
                int barX = this.originX + GameCanvas.currentFont.stringWidth(this.host.getString(94));
                int rowCount = areaHeight / this.rowSpacing;
                if (this.listOffset > 0) {
                    GameCanvas.sharedSprite.drawFrame(graphics, 0, this.originX + (this.width >> 1), this.originY, 17);
                }
                // The bottom arrow treats (areaHeight - lineHeight) / rowSpacing rows as the
                // window.
                if (this.listOffset < this.indexList.length - (areaHeight - GameCanvas.currentFont.lineHeight) / this.rowSpacing) {
                    GameCanvas.sharedSprite.drawFrame(graphics, 1, this.originX + (this.width >> 1), this.originY + this.height, 33);
                }
                GameCanvas.currentFont.drawText(graphics, "" + this.host.getString(94), this.originX, n, 20);
                n += this.rowSpacing;
                // One seventh of the bar image width. Each step stands for 10 units, starting at
                // 20.
                int stepWidth = this.barImage.getWidth() / 7;
                for (int i = 0; i < rowCount - 1; ++i) {
                    // Rows past the end of the list stay blank. The clip below shows stepWidth *
                    // (value - 20) / 10 + stepWidth of the bar, so value 20 shows one step and 50
                    // shows four. The clip is reset right after so later drawing is not cut.
                    if (i + this.listOffset < this.indexList.length) {
                        GameCanvas.currentFont.drawText(graphics, "" + this.indexList[i + this.listOffset], this.originX + (GameCanvas.currentFont.stringWidth(this.host.getString(94)) >> 1), n, 17);
                        // The bar image is clipped to the value's length
                        graphics.setClip(barX, n, stepWidth * (this.valueList[i + this.listOffset] - 20) / 10 + stepWidth, this.barImage.getHeight());
                        graphics.drawImage(this.barImage, barX, n, 0);
                        graphics.setClip(0, 0, 352, GameCanvas.screenHeight);
                    }
                    n += this.rowSpacing;
                }
                n += 2;
                // When a step is no wider than "00", labels go every two steps (20, 40, 60, 80).
                // Otherwise each step gets one, from 20 to 80 by 10.
                if (stepWidth <= GameCanvas.currentFont.stringWidth("00")) {
                    int pairWidth = stepWidth << 1;
                    for (int i = 0; i < 4; ++i) {
                        GameCanvas.lineFont.drawText(graphics, "" + (i * 20 + 20), barX + 5 + (pairWidth >> 1) + i * pairWidth - (GameCanvas.currentFont.stringWidth("" + (i * 20 + 20)) >> 1) + 5, n, 17);
                    }
                    break;
                }
                for (int i = 0; i < 7; ++i) {
                    GameCanvas.lineFont.drawText(graphics, "" + (i * 10 + 20), barX + 5 + stepWidth + i * stepWidth - (GameCanvas.currentFont.stringWidth("" + (i * 10 + 20)) >> 1) + 5, n, 17);
                }
                break;
            }
            case 62: {
                int n9;
                int freeHeight;
                GameCanvas.sharedSprite.drawFrame(graphics, 0, this.originX, this.originY, 20);
                GameCanvas.sharedSprite.drawFrame(graphics, 1, this.originX + this.width, this.originY, 24);
                GameCanvas.useFont(this.host.labelFont);
                freeHeight = this.height - GameCanvas.currentFont.lineHeight;
                // Centres a block of nine label lines in the height below the title line. It is
                // clamped at 0 when the block does not fit.
                int topGap = freeHeight - GameCanvas.currentFont.lineHeight * 9 >> 1;
                if (topGap < 0) {
                    topGap = 0;
                }
                // The title is the month name, string 104 plus the month index, followed by the
                // year.
                GameCanvas.currentFont.drawText(graphics, "" + this.host.getString(104 + this.month) + " " + this.year, this.originX + (this.width >> 1), this.originY + (topGap < 0 ? topGap : 0), 17);
                int headerY = this.originY + GameCanvas.currentFont.lineHeight + topGap;
                GameCanvas.useFont(GameCanvas.lineFont);
                // Cell width is width * 10 / 75, so seven cells take 70/75 of the width. inset, a
                // quarter cell, is the left inset.
                int cellWidth = 10 * this.width / 75;
                int inset = cellWidth >> 2;
                // Weekday names are strings 97 to 103, each centred a quarter cell left of its
                // cell's right edge. For example, width 288 gives cellWidth 38 and inset 9.
                for (n9 = 0; n9 < 7; ++n9) {
                    GameCanvas.currentFont.drawText(graphics, this.host.getString(n9 + 97), this.originX + cellWidth * (n9 + 1) - inset, headerY, 17);
                }
                GameCanvas.useFont(this.host.labelFont);
                // Cell height splits the space below the header into six week rows.
                n9 = (this.height + this.originY - (headerY + GameCanvas.currentFont.lineHeight)) / 6;
                int rowY = headerY;
                rowY += 4;
                // tick only grows while this tab is painted, so the blink phase pauses on other
                // tabs.
                this.tick += GameCanvas.frameTime;
                // Draws one cell per blank before day 1 plus one per day, including February 29
                // when leapDay returns 1. A new week row starts every 7 cells. For example, a
                // month starting on a Wednesday has weekdayOffset 3, so cells 0 to 2 are empty
                // frames and cell 3 shows 1.
                for (int i = 0; i < this.daysInMonth[this.calendar.get(Calendar.MONTH)] + this.leapDay() + this.host.weekdayOffset; ++i) {
                    if (i % 7 == 0) {
                        rowY += n9;
                    }
                    int cellHeight = n9;
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(this.originX + cellWidth * (i % 7) + inset, rowY - (cellHeight >> 1) + (GameCanvas.currentFont.lineHeight >> 1), cellWidth, cellHeight);
                    graphics.setColor(12369084);
                    graphics.drawRect(this.originX + cellWidth * (i % 7) + inset, rowY - (cellHeight >> 1) + (GameCanvas.currentFont.lineHeight >> 1), cellWidth, cellHeight);
                    // Leading blank cells get only the frame and background.
                    if (i < this.host.weekdayOffset) continue;
                    // The current level's day blinks
                    if (this.dayOffset + i - this.host.weekdayOffset >= 0 && this.dayOffset + i - this.host.weekdayOffset < 90 && (this.host.dayIndex != this.dayOffset + i - this.host.weekdayOffset || this.tick % 400 >= 200)) {
                        GameCanvas.currentFont.drawText(graphics, "" + (i - this.host.weekdayOffset + 1), this.originX + cellWidth * (i % 7 + 1) - inset, rowY, 17);
                        // findDayFlag picks one of four state images, each centred on the cell's
                        // number. Other results draw no icon.
                        switch (this.host.findDayFlag(this.dayOffset + i - this.host.weekdayOffset)) {
                            case 3: {
                                graphics.drawImage(this.stateImage3, this.originX + cellWidth * (i % 7 + 1) - (this.stateImage3.getWidth() >> 1) - inset, rowY + (GameCanvas.currentFont.lineHeight >> 1) - (this.stateImage3.getHeight() >> 1), 0);
                                break;
                            }
                            case 0: {
                                graphics.drawImage(this.stateImage0, this.originX + cellWidth * (i % 7 + 1) - (this.stateImage0.getWidth() >> 1) - inset, rowY + (GameCanvas.currentFont.lineHeight >> 1) - (this.stateImage0.getHeight() >> 1), 0);
                                break;
                            }
                            case 1: {
                                graphics.drawImage(this.stateImage1, this.originX + cellWidth * (i % 7 + 1) - (this.stateImage1.getWidth() >> 1) - inset, rowY + (GameCanvas.currentFont.lineHeight >> 1) - (this.stateImage1.getHeight() >> 1), 0);
                                break;
                            }
                            case 2: {
                                graphics.drawImage(this.stateImage2, this.originX + cellWidth * (i % 7 + 1) - (this.stateImage2.getWidth() >> 1) - inset, rowY + (GameCanvas.currentFont.lineHeight >> 1) - (this.stateImage2.getHeight() >> 1), 0);
                            }
                        }
                        continue;
                    }
                    GameCanvas.currentFont.drawText(graphics, "" + (i - this.host.weekdayOffset + 1), this.originX + cellWidth * (i % 7 + 1) - inset, rowY, 17);
                }
                break;
            }
            case 61: {
                GameCanvas.useFont(this.host.labelFont);
                // Eight columns share the width left after 20 px and a quarter of the day label's
                // width. Seven of them hold the plot.
                int columnWidth = (this.width - 20 - (GameCanvas.currentFont.stringWidth(this.host.getString(94)) >> 2)) / 8;
                // Centres the seven-column plot. The check below pushes it right if the first
                // column would overlap the day label.
                int plotLeft = this.originX + (this.width - columnWidth * 7 + 2 >> 1);
                int plotTop = this.originY + GameCanvas.currentFont.lineHeight;
                n = this.height - 3 * GameCanvas.currentFont.lineHeight;
                int labelGap = GameCanvas.currentFont.stringWidth("W") >> 2;
                if (plotLeft + columnWidth - GameCanvas.currentFont.stringWidth("1") < this.originX + GameCanvas.currentFont.stringWidth(this.host.getString(94))) {
                    plotLeft = this.originX + GameCanvas.currentFont.stringWidth(this.host.getString(94)) - columnWidth + GameCanvas.currentFont.stringWidth("1");
                }
                graphics.setColor(12369084);
                // The axes are a 2 px vertical line of height n and a horizontal line at plotTop +
                // n, which equals plotBottom.
                graphics.fillRect(plotLeft - 1, plotTop, 2, n);
                graphics.fillRect(plotLeft - 1, plotTop + n, columnWidth * 7 + 2, 2);
                GameCanvas.currentFont.drawText(graphics, this.host.getString(117), this.originX, plotTop - GameCanvas.currentFont.lineHeight, 20);
                // Axis labels run from graphFloor + 50 at the top down to graphFloor + 10, in
                // fifths of n. For example, floor 30 gives 80, 70, 60, 50, 40.
                for (int i = 0; i < 5; ++i) {
                    GameCanvas.currentFont.drawText(graphics, "" + (50 - i * 10 + this.graphFloor), plotLeft - labelGap, plotTop + i * n / 5, 24);
                }
                int plotBottom = this.originY + this.height - 2 * GameCanvas.currentFont.lineHeight;
                GameCanvas.currentFont.drawText(graphics, this.host.getString(94), this.originX + 4, plotBottom + 4, 20);
                // Grid lines at each column boundary, from plotTop to plotBottom.
                for (int i = 1; i < 8; ++i) {
                    graphics.drawLine(plotLeft + i * columnWidth, plotTop, plotLeft + i * columnWidth, plotBottom);
                }
                // Segment i joins points i - 1 and i of the page, so seven columns can show eight
                // points. Segments whose end lies past the data are skipped. Series A is red, B
                // green and C blue.
                for (int i = 1; i < 8; ++i) {
                    if (i + this.pageOffset >= this.pointsA.length) continue;
                    graphics.setColor(0xFF0000);
                    graphics.drawLine(plotLeft + (i - 1) * columnWidth, plotBottom - this.scaleValue(n, this.pointsA[i - 1 + this.pageOffset]), plotLeft + i * columnWidth, plotBottom - this.scaleValue(n, this.pointsA[i + this.pageOffset]));
                    graphics.setColor(65280);
                    graphics.drawLine(plotLeft + (i - 1) * columnWidth, plotBottom - this.scaleValue(n, this.pointsB[i - 1 + this.pageOffset]), plotLeft + i * columnWidth, plotBottom - this.scaleValue(n, this.pointsB[i + this.pageOffset]));
                    graphics.setColor(255);
                    graphics.drawLine(plotLeft + (i - 1) * columnWidth, plotBottom - this.scaleValue(n, this.pointsC[i - 1 + this.pageOffset]), plotLeft + i * columnWidth, plotBottom - this.scaleValue(n, this.pointsC[i + this.pageOffset]));
                }
                // Legend
                int swatchHeight = GameCanvas.currentFont.lineHeight >> 2;
                // Swatches are a quarter line on each side. The legend width measures string 247
                // for all three labels and is centred near three quarters of the width.
                int swatchWidth = GameCanvas.currentFont.lineHeight >> 2;
                int spacing = GameCanvas.currentFont.stringWidth("W") >> 1;
                int legendWidth = 3 * swatchWidth + spacing * 5 + 3 * GameCanvas.currentFont.stringWidth(this.host.getString(247));
                int legendX = this.originX + ((3 * this.width >> 2) + (GameCanvas.sharedSprite.frameWidth(0) >> 1)) - (legendWidth >> 1);
                // Resets the clip to the full screen before the legend is drawn.
                graphics.setClip(0, 0, 352, GameCanvas.screenHeight);
                graphics.setColor(0xFF0000);
                // Swatch and label pairs run left to right: red with string 248, green with 247,
                // blue with 246. Each x is built from the widths before it.
                graphics.fillRect(legendX, this.originY + (GameCanvas.currentFont.lineHeight >> 1) - (swatchHeight >> 1), swatchWidth, swatchHeight);
                GameCanvas.currentFont.drawText(graphics, this.host.getString(248), legendX + (swatchWidth + spacing), this.originY, 17);
                graphics.setColor(65280);
                graphics.fillRect(legendX + (swatchWidth + spacing + GameCanvas.currentFont.stringWidth(this.host.getString(248)) + spacing), this.originY + (GameCanvas.currentFont.lineHeight >> 1) - (swatchHeight >> 1), swatchWidth, swatchHeight);
                GameCanvas.currentFont.drawText(graphics, this.host.getString(247), legendX + (swatchWidth + spacing + GameCanvas.currentFont.stringWidth(this.host.getString(248)) + spacing + (swatchWidth + spacing)), this.originY, 17);
                graphics.setColor(255);
                graphics.fillRect(legendX + (swatchWidth + spacing + GameCanvas.currentFont.stringWidth(this.host.getString(248)) + spacing + (swatchWidth + spacing) + GameCanvas.currentFont.stringWidth(this.host.getString(247)) + spacing), this.originY + (GameCanvas.currentFont.lineHeight >> 1) - (swatchHeight >> 1), swatchWidth, swatchHeight);
                GameCanvas.currentFont.drawText(graphics, this.host.getString(246), legendX + (swatchWidth + spacing + GameCanvas.currentFont.stringWidth(this.host.getString(248)) + spacing + (swatchWidth + spacing) + GameCanvas.currentFont.stringWidth(this.host.getString(247)) + spacing + (swatchWidth + spacing)), this.originY, 17);
                GameCanvas.currentFont.stringWidth(this.host.getString(246));
                // The page number is pageOffset / 7 + 1, so offset 7 shows page 2.
                GameCanvas.currentFont.drawText(graphics, "" + this.host.getString(134) + " " + (this.pageOffset / 7 + 1), this.originX + this.width - 4, this.originY + this.height, 40);
                if (this.pageOffset > 0) {
                    GameCanvas.sharedSprite.drawFrame(graphics, 0, this.originX + (this.width >> 1), this.originY, 17);
                }
                // The last page starts at (positionIndex.length - 2) / 7 * 7, the same bound
                // handleKey uses.
                if (this.pageOffset < (this.positionIndex.length - 2) / 7 * 7) {
                    GameCanvas.sharedSprite.drawFrame(graphics, 1, this.originX + (this.width >> 1), this.originY + this.height, 33);
                    break;
                }
                break;
            }
            case 60: {
                GameCanvas.useFont(GameCanvas.lineFont);
                n = 0;
                // n becomes 1 when host.countFlagBits(1) is positive. It is added to the last
                // figure on this tab.
                if (this.host.countFlagBits(1) > 0) {
                    n = 1;
                }
                GameCanvas.currentFont.stringWidth(this.host.getString(253), 0);
                // The avatar box sits at the content origin. The name and average level are
                // centred in the width to its right.
                int avatarWidth = this.host.avatar.boxWidth;
                int avatarHeight = this.host.avatar.boxHeight;
                int nameLeft = this.originX + avatarWidth + 8 + 4;
                int n31 = this.width - avatarWidth - 4;
                GameCanvas.useFont(GameCanvas.titleFont);
                GameCanvas.currentFont.drawText(graphics, this.host.playerNames[this.host.currentSlot], nameLeft + (n31 >> 1), this.originY + (GameCanvas.currentFont.lineHeight >> 2), 17);
                GameCanvas.useFont(this.host.labelFont);
                GameCanvas.currentFont.drawText(graphics, this.host.getString(95), this.originX + avatarWidth + (this.width - avatarWidth >> 1), this.originY + (GameCanvas.currentFont.lineHeight >> 2) + GameCanvas.currentFont.lineHeight, 17);
                // The average level is drawn as a digit frame only when it is non-negative.
                byte averageLevel = this.host.getAverageLevel();
                if (averageLevel >= 0) {
                    this.digitSet.drawFrame(graphics, averageLevel, this.originX + avatarWidth + (this.width - avatarWidth >> 1), this.originY + (GameCanvas.currentFont.lineHeight >> 1) + 2 * GameCanvas.currentFont.lineHeight, 17);
                }
                this.host.avatar.paintBox(graphics, this.originX, this.originY);
                GameCanvas.useFont(this.host.labelFont);
                // n31 is reused as the height under the avatar. Three rows sit at its quarter,
                // half and three-quarter marks, each with the label at the left and the number
                // right-aligned.
                n31 = this.height - avatarHeight;
                GameCanvas.currentFont.drawText(graphics, this.host.getString(23), this.originX + 4, this.originY + avatarHeight + (n31 >> 2), 6);
                GameCanvas.useFont(this.host.bodyFont);
                // The count captured in loadState is shown only while host.lastSpeed() is still
                // positive.
                if (this.host.lastSpeed() > 0) {
                    GameCanvas.currentFont.drawText(graphics, "" + this.eventCount, this.originX + this.width - 8, this.originY + avatarHeight + (n31 >> 2), 10);
                }
                GameCanvas.useFont(this.host.labelFont);
                GameCanvas.currentFont.drawText(graphics, this.host.getString(253), this.originX + 4, this.originY + avatarHeight + (n31 >> 1), 6);
                GameCanvas.useFont(this.host.bodyFont);
                GameCanvas.currentFont.drawText(graphics, "" + this.host.gamesPlayed, this.originX + this.width - 8, this.originY + avatarHeight + (n31 >> 1), 10);
                GameCanvas.useFont(this.host.labelFont);
                GameCanvas.currentFont.drawText(graphics, this.host.getString(120), this.originX + 4, this.originY + avatarHeight + (n31 * 3 >> 2), 6);
                GameCanvas.useFont(this.host.bodyFont);
                // The last figure is the sum of dayIndex, this slot's stored score and n.
                GameCanvas.currentFont.drawText(graphics, "" + (this.host.dayIndex + this.host.dayScores[this.host.currentSlot] + n), this.originX + this.width - 8, this.originY + avatarHeight + (n31 * 3 >> 2), 10);
            }
        }
    }

    /**
     * Snaps dateMillis to the first day of its month and derives the fields the calendar paint
     * needs. For example, a date on the 17th moves back 16 days. dayOffset then counts whole
     * 86400000 ms days from startMillis to that day, and weekdayOffset is DAY_OF_WEEK - 1, so
     * Sunday gives 0.
     */
    private void syncDate() {
        this.calendar.setTime(new Date(this.dateMillis));
        this.month = this.calendar.get(Calendar.MONTH);
        this.year = this.calendar.get(Calendar.YEAR);
        // Move back to the first day of the month
        this.dateMillis -= (this.calendar.get(Calendar.DAY_OF_MONTH) - 1) * 86400000L;
        // Re-reads the calendar at the first of the month, so DAY_OF_WEEK below refers to day 1.
        this.calendar.setTime(new Date(this.dateMillis));
        this.dayOffset = (int) (this.dateMillis / 86400000L - this.host.startMillis / 86400000L);
        this.host.weekdayOffset = this.calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Applies a key bitmask to the current tab. On every tab, mask 0x1004 steps to the next lower
     * tab id (60 wraps to 64) and 0x4008 to the next higher (64 wraps to 60). Masks 0x401 and
     * 0x10002 move back and forward inside a tab.
     */
    public final void handleKey(int keys) {
        int rowCount;
        // On screen state 15 these keys leave the screen: the avatar and track sprites are
        // released and host moves to state 9. The tab switch below still runs for the same keys.
        if ((keys & 0x1000A0) != 0 && GameCanvas.screenState == 15) {
            this.host.avatar.release(15);
            this.host.avatar = null;
            this.host.releaseTrackSprites();
            this.host.setState((byte) 9);
        }
        switch (this.mode) {
            case 64: {
                if ((keys & 0x1004) != 0) {
                    this.setMode(63);
                    break;
                }
                if ((keys & 0x4008) != 0) {
                    this.setMode(60);
                    break;
                }
                if ((keys & 0x10002) != 0) {
                    // Stops once the last entry is in the window, so rowOffset stays at or below
                    // enabledCount - visibleCount.
                    if (this.rowOffset + this.visibleCount >= this.enabledCount) break;
                    ++this.rowOffset;
                    break;
                }
                if ((keys & 0x401) == 0 || this.rowOffset <= 0) break;
                --this.rowOffset;
                break;
            }
            case 63: {
                GameCanvas.useFont(this.host.labelFont);
                // This is the same row count as enterMode's listHeight / rowSpacing, so forward
                // scrolling stops at the offset the tab opened on.
                rowCount = (this.height - (GameCanvas.sharedSprite.frameHeight(0) << 1) - this.rowSpacing) / this.rowSpacing;
                if ((keys & 0x1004) != 0) {
                    this.setMode(62);
                    break;
                }
                if ((keys & 0x4008) != 0) {
                    this.setMode(64);
                    break;
                }
                if ((keys & 0x401) != 0) {
                    if (this.listOffset <= 0) break;
                    --this.listOffset;
                    break;
                }
                if ((keys & 0x10002) == 0 || this.listOffset >= this.indexList.length - rowCount) break;
                ++this.listOffset;
                break;
            }
            case 62: {
                // A tab switch here does not end the case. The month keys and syncDate below still
                // run afterwards.
                if ((keys & 0x1004) != 0) {
                    this.setMode(61);
                } else if ((keys & 0x4008) != 0) {
                    this.setMode(63);
                }
                // Back moves by the previous month's length, and January uses December's 31. It
                // only moves while the calendar year is above the bound in the test. Forward moves
                // by this month's length plus leapDay. syncDate then snaps the result to the first
                // of its month.
                if ((keys & 0x401) != 0 && this.calendar.get(Calendar.YEAR) > 2002) {
                    this.dateMillis -= this.daysInMonth[this.month > 0 ? this.month - 1 : 11] * 86400000L;
                }
                if ((keys & 0x10002) != 0) {
                    this.dateMillis += (this.daysInMonth[this.month] + this.leapDay()) * 86400000L;
                }
                this.syncDate();
                break;
            }
            case 61: {
                if ((keys & 0x1004) != 0) {
                    this.setMode(60);
                } else if ((keys & 0x4008) != 0) {
                    this.setMode(62);
                } else if ((keys & 0x401) != 0) {
                    // pageOffset moves by whole pages of 7 and stays between 0 and the last page
                    // start.
                    if (this.pageOffset > 0) {
                        this.pageOffset -= 7;
                    }
                } else if ((keys & 0x10002) != 0 && this.pageOffset < (this.positionIndex.length - 2) / 7 * 7) {
                    this.pageOffset += 7;
                }
                // The floor is recomputed from the first point of the page a page key moved to.
                if ((keys & 0x10403) == 0) break;
                this.updateGraphFloor(this.pointsA[this.pageOffset], this.pointsC[this.pageOffset], this.pointsB[this.pageOffset]);
                break;
            }
            case 60: {
                if ((keys & 0x1004) != 0) {
                    this.setMode(64);
                    break;
                }
                if ((keys & 0x4008) == 0) break;
                this.setMode(61);
            }
        }
    }

    /**
     * Returns 1 when the calendar month is February (Calendar.MONTH 1) and the year is divisible
     * by 4 but not by 100. Otherwise it returns 0.
     */
    private int leapDay() {
        if (this.calendar.get(Calendar.MONTH) == 1 && this.calendar.get(Calendar.YEAR) % 100 != 0 && (this.calendar.get(Calendar.YEAR) % 400 == 0 || this.calendar.get(Calendar.YEAR) % 4 == 0)) {
            return 1;
        }
        return 0;
    }

    /**
     * Maps a value to pixels so that graphFloor sits at the baseline and graphFloor + 50 at
     * fullHeight. For example, fullHeight = 200, floor 40 and value 65 give 25 * 200 / 50 = 100 pixels.
     */
    private int scaleValue(int fullHeight, int value) {
        return (value - this.graphFloor) * fullHeight / 50;
    }

    /**
     * Takes the largest of the three values, subtracts 25 and truncates toward zero to a multiple
     * of 10, clamped at 0. For example, max 63 gives 38 / 10 * 10 = 30, so the axis shows 30 to 80
     * with 63 inside it. Max 14 gives -11 / 10 * 10 = -10, which is clamped to 0.
     */
    private void updateGraphFloor(int valueA, int valueC, int valueB) {
        int max = valueA;
        if (valueA < valueC) {
            max = valueC;
        }
        if (max < valueB) {
            max = valueB;
        }
        this.graphFloor = (max - 25) / 10 * 10;
        if (this.graphFloor < 0) {
            this.graphFloor = 0;
        }
    }
}
