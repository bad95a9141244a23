import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

/**
 * A timed quiz screen: each of 12 pages shows a date and the player picks, from three weekday
 * choices, the one that matches it.
 */
public final class CalendarScreen2 extends MatchScreen {

    private int pageIndex;

    private static long flipDelay;

    private static long pageDelay;

    private int[] daysPerMonth;

    private int[] months;

    private int[] dayOffsets;

    private int[] monthStarts;

    private int[] firstDays;

    private int[] yearWrap;

    private int[][] eventFlags;

    private int[][] weekdayColumns;

    private MenuItem headerView;

    private Sprite dayCell;

    private Sprite weekdayCell;

    private Sprite rowCell;

    private Calendar calendar;

    private int currentYear;

    private int currentMonth;

    private int currentDay;

    private int currentWeekday;

    private int selectedRow;

    private int headerDay;

    private int headerMonth;

    private int gridLeft;

    private int gridTop;

    private int headerTop;

    static {
        // Time the plain date stays up before the question appears, in milliseconds.
        flipDelay = 3000L;
        // Time the answer feedback stays on screen before the next page, in milliseconds.
        pageDelay = 1000L;
    }

    public CalendarScreen2(GameCanvas gameCanvas, byte mode) {
        super(gameCanvas, mode);
        this.pageIndex = 0;
        // Month lengths for a common year; index 1 is rewritten to 28 or 29 in setupBox for the
        // current year.
        this.daysPerMonth = (new int[] {
                31, 28, 31, 30, 31, 30, 31, 31, 30,
                31, 30, 31
        });
        this.months = null;
        this.dayOffsets = null;
        this.monthStarts = null;
        this.firstDays = null;
        this.yearWrap = null;
        this.eventFlags = null;
        this.weekdayColumns = null;
        this.calendar = null;
        this.selectedRow = 0;
        this.headerDay = -1;
        this.headerMonth = -1;
        this.gridLeft = -1;
        this.gridTop = -1;
        this.headerTop = -1;
        titleText = ((GameBase) gCanvas).getString(282);
        bodyText = ((GameBase) gCanvas).getString(39);
        playKeyMode = 3;
        setupBox();
    }

    public final void dispose() {
        super.dispose();
        months = null;
        dayOffsets = null;
        monthStarts = null;
        firstDays = null;
        yearWrap = null;
        eventFlags = null;
        weekdayColumns = null;
        dayCell = null;
        weekdayCell = null;
        rowCell = null;
    }

    public final void setupBox() {
        super.setupBox();
        GameCanvas.pageTextBase = 265;
        correctCount = 0;
        ((GameBase) gCanvas).loadSet(2);
        dayCell = new Sprite(175);
        GameBase.releaseSet(2);
        weekdayCell = new Sprite(555);
        rowCell = new Sprite(358);
        pageIndex = 0;
        maxValue = 12;
        answerTime = 6000L;
        // Twelve pages at 6000 ms each gives 72000.
        totalTime = maxValue * (int) answerTime;
        CalendarScreen2 self = this;
        self.months = new int[12];
        self.dayOffsets = new int[12];
        self.monthStarts = new int[12];
        self.firstDays = new int[12];
        self.yearWrap = new int[12];
        self.eventFlags = new int[12][3];
        self.weekdayColumns = new int[12][3];
        self.calendar = Calendar.getInstance();
        // Calendar field 1 is YEAR, 2 is MONTH (0-based), 5 is DAY_OF_MONTH and 7 is DAY_OF_WEEK
        // (1 = Sunday), so the weekday becomes 0..6.
        self.currentYear = self.calendar.get(1);
        self.currentMonth = self.calendar.get(2);
        self.currentDay = self.calendar.get(5);
        self.currentWeekday = self.calendar.get(7) - 1;
        // Gregorian leap rule: 2024 gives 29, 1900 gives 28, 2000 gives 29.
        if (self.currentYear % 4 == 0 && self.currentYear % 100 != 0 || self.currentYear % 400 == 0) {
            self.daysPerMonth[1] = 29;
        } else {
            self.daysPerMonth[1] = 28;
        }
        // Every page starts in the current month; months and dayOffsets hold the shown date, and
        // monthStarts and firstDays hold the date the question asks about.
        for (int index = 0; index < 12; index++) {
            self.yearWrap[index] = 0;
            self.months[index] = self.currentMonth;
            self.monthStarts[index] = self.months[index];
            int roll;
            // roll is 0..3 and maps to a signed shift: roll 0 gives -2, 1 gives -1, 2 gives +1, 3
            // gives +2, plus 2 more in size for each group of four pages, so pages 8..11 shift by
            // 5 or 6 days.
            int parity = (roll = GameUtils.randomInRange(0, 3)) % 2;
            int offset = ((roll < 2) ? -1 : 1) * (((roll < 2) ? (parity ^ 1) : parity) + 1 + ((index / 4) << 1));

            if (self.gCanvas.lastLevel == 1) {
                // In game mode 1 the target lands two weeks later, so it may run into the next
                // month; that overflow is handled further down.
                offset += 14;
            }
            self.dayOffsets[index] = GameUtils.randomInRange(1, self.daysPerMonth[self.months[index]]);
            if (self.gCanvas.lastLevel != 1) {
                // Outside mode 1 the base day is redrawn until the shifted day stays in
                // 1..length-1 of the same month, so no month change is needed.
                while (self.dayOffsets[index] + offset <= 0 ||

                        self.dayOffsets[index] + offset >= self.daysPerMonth[self.months[index]]) {
                    self.dayOffsets[index] = GameUtils.randomInRange(1, self.daysPerMonth[self.months[index]]);
                }
            }
            self.firstDays[index] = self.dayOffsets[index] + offset;
        }
        for (int index = 0; index < 12; index++) {
            // Each row holds three picks used as indices 0..2 into weekdayColumns; the slot that
            // holds 0 is the correct answer.
            self.eventFlags[index] = (int[]) GameUtils.shuffleSubset(3, 5, 3);
        }
        if (self.gCanvas.lastLevel == 1) {
            for (int index = 0; index < 12; index++) {
                // Carry an overflowing target into the next month; December rolls to January and
                // yearWrap adds one to the shown year.
                if (self.firstDays[index] > self.daysPerMonth[self.months[index]]) {
                    self.firstDays[index] -= self.daysPerMonth[self.months[index]];
                    self.monthStarts[index]++;
                    if (self.monthStarts[index] > 11) {
                        self.monthStarts[index] = 0;
                        self.yearWrap[index] = 1;
                    }
                }
            }
        }
        for (int index = 0; index < 12; index++) {
            for (int col = 0; col < 3; col++) {
                // Column 0 is the true weekday of the target date; columns 1 and 2 are wrong
                // choices built from it.
                if (col == 0) {
                    if (self.monthStarts[index] == self.months[index]) {
                        self.weekdayColumns[index][col] = self.statValue(self.firstDays[index]);
                    } else {
                        int daysBefore;
                        int sum;
                        // For a target in the next month: daysBefore is the weekday just after the
                        // current month ends, less one, and adding the target day gives its
                        // weekday. With 31 days, today the 20th on weekday 2, the next month's 5th
                        // is (11 + 2 + 5) % 7 = 4.
                        int weekday = (sum = (daysBefore = ((self.daysPerMonth[self.months[index]] - self.currentDay) + self.currentWeekday) % 7) + self.firstDays[index]) % 7;
                        self.weekdayColumns[index][col] = weekday;
                    }
                } else {
                    // Each wrong choice is two weekdays after the one before; past 6 it drops by 6
                    // rather than 7, so 5 gives 1, never matching the earlier column.
                    self.weekdayColumns[index][col] = self.weekdayColumns[index][col - 1] + 2;
                    if (self.weekdayColumns[index][col] > 6) {
                        self.weekdayColumns[index][col] -= 6;
                    }
                }
            }
        }
        setState(0);
    }

    public final void render(Graphics graphics) {
        super.render(graphics);
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 7:
            case 10:
            case 11:
            default:
                break;
            case 3:
                switch (gCanvas.pageIndex) {
                    case 0:
                        drawDayGrid(graphics, false, -1, false);
                        renderGaugeAt(graphics, 0);
                        gCanvas.drawArrows(graphics);
                        return;
                    case 1:
                        {
                            int selected = 0;
                            for (int choice = 0; choice < 3; choice++) {
                                // Find the correct choice so the help page can mark it; selected
                                // is 1-based, 0 means none.
                                if (eventFlags[pageIndex][choice] == 0) {
                                    selected = choice + 1;
                                }
                            }
                            drawDayGrid(graphics, true, selected, false);
                            renderToggle(graphics, super.boxX + (boxWidth >> 1), super.boxY + (boxHeight >> 1), 1);
                            renderGaugeAt(graphics, 100);
                            gCanvas.drawArrows(graphics);
                            break;
                        }
                    case 2:
                    default:
                        break;
                }
                return;
            case 5:
                renderGauge(graphics);
                drawDayGrid(graphics, false, -1, false);
                return;
            case 6:
                renderGauge(graphics);
                drawDayGrid(graphics, true, selectedRow, true);
                renderToggle(graphics, this.centerX, this.centerY, this.roundResult);
                break;
            case 8:
                // The header is rebuilt every frame in this state so it shows the target date.
                prepareHeader(true);
                renderGauge(graphics);
                drawDayGrid(graphics, true, -1, false);
                return;
        }
    }

    /**
     * useAlt picks the question date (target month, day and year wrap); otherwise the shown date
     * is used.
     */
    private void prepareHeader(boolean useAlt) {
        this.headerDay = useAlt ? this.firstDays[this.pageIndex] : this.dayOffsets[this.pageIndex];
        this.headerMonth = useAlt ? this.monthStarts[this.pageIndex] : this.months[this.pageIndex];
        Sprite weekdayCellSprite;
        Sprite rowCellSprite;
        Sprite dayCellSprite;
        // Vertically centres the three stacked cells in the box, then moves down 15 pixels.
        this.headerTop = (super.boxY + (boxHeight >> 1)) - ((weekdayCellSprite = this.weekdayCell).frameOffsets[3] + (rowCellSprite = this.rowCell).frameOffsets[3] + (dayCellSprite = this.dayCell).frameOffsets[3] >> 1) + 15;
        this.gridLeft = super.boxX + (boxWidth >> 1);
        this.gridTop = this.headerTop;
        GameCanvas.useFont(gCanvas.bodyFont);
        BitmapFont font = GameCanvas.currentFont;
        StringBuffer buffer = new StringBuffer().append(((GameBase) gCanvas).getString(252)).append(" ").append(String.valueOf(this.currentYear + (useAlt ? this.yearWrap[this.pageIndex] : 0))).append("\n");
        int month = this.headerMonth;
        CalendarScreen2 self = this;
        Sprite dayCellA;
        Sprite dayCellB;
        Sprite dayCellC;
        Sprite dayCellD;
        // Month names are string ids 104 onwards, indexed by the 0-based month.
        headerView = new MenuItem(font, buffer.append(((GameBase) gCanvas).getString(month + 104)).toString(), this.gridLeft - ((dayCellA = this.dayCell).frameBounds[2] >> 1), this.gridTop + (dayCellB = this.dayCell).frameBounds[1], (dayCellC = this.dayCell).frameBounds[2], (dayCellD = this.dayCell).frameBounds[3], 3);
    }

    private void drawDayGrid(Graphics graphics, boolean showEvents, int selectedSlot, boolean highlightEmpty) {
        Sprite weekdayCellSprite;
        // Columns start one cell width left of centre, so the three choices sit around gridLeft.
        int colX = this.gridLeft - (weekdayCellSprite = this.weekdayCell).frameOffsets[2];
        int rowY = this.gridTop;
        this.dayCell.drawFrame(graphics, 0, this.gridLeft, rowY, 17);
        this.headerView.paint(graphics);
        Sprite dayCellSprite;
        Sprite dayCellSprite1;
        GameCanvas.currentFont.drawText(graphics, String.valueOf(this.headerDay), this.gridLeft, this.headerTop + (dayCellSprite = this.dayCell).frameBounds[3] + ((dayCellSprite1 = this.dayCell).frameBounds[1] << 2), 17);
        if (!showEvents) {
            Sprite dayCellSprite2;
            Sprite dayCellSprite3;
            // Only the plain date shows its weekday; when choices are shown the weekday is what
            // the player must pick.
            GameCanvas.currentFont.drawText(graphics, weekdayName(statValue(this.headerDay)), this.gridLeft, this.headerTop + (dayCellSprite2 = this.dayCell).frameOffsets[3] - ((dayCellSprite3 = this.dayCell).frameBounds[1] << 1), 33);
        }
        Sprite dayCellSprite4;
        int cellY = rowY + (dayCellSprite4 = this.dayCell).frameOffsets[3];
        if (showEvents) {
            for (int col = 0; col < 3; col++) {
                // With a wrong answer in feedback, the correct column is drawn in frame 0 to
                // reveal it.
                if (this.roundResult == 0 && this.eventFlags[this.pageIndex][col] == 0 && highlightEmpty) {
                    this.weekdayCell.drawFrame(graphics, 0, colX, cellY, 17);
                } else {
                    this.weekdayCell.drawFrame(graphics, 1, colX, cellY, 17);
                }
                Sprite weekdayCellSprite2;
                GameCanvas.currentFont.drawText(graphics, weekdayName(this.weekdayColumns[this.pageIndex][this.eventFlags[this.pageIndex][col]]), colX, cellY + ((weekdayCellSprite2 = this.weekdayCell).frameOffsets[3] >> 1), 3);
                Sprite weekdayCellSprite3;
                int rowCellY = cellY + (weekdayCellSprite3 = this.weekdayCell).frameOffsets[3];
                // selectedSlot is 1-based, so the row under the chosen column gets frame 8.
                this.rowCell.drawFrame(graphics, (col == selectedSlot - 1) ? 8 : 9, colX, rowCellY, 17);
                Sprite rowCellSprite;
                GameCanvas.currentFont.drawText(graphics, String.valueOf(col + 1), colX, rowCellY + ((rowCellSprite = this.rowCell).frameOffsets[3] >> 1), 3);
                Sprite weekdayCellSprite4;
                // Undo the row step so every column starts at the same height.
                cellY = rowCellY - (weekdayCellSprite4 = this.weekdayCell).frameOffsets[3];
                Sprite weekdayCellSprite5;
                colX += (weekdayCellSprite5 = this.weekdayCell).frameOffsets[2];
            }
        }
    }

    public final void setState(int newState) {
        super.setState(newState);
        switch (state) {
            case 0:
            case 1:
            default:
                break;
            case 2:
            case 9:
                break;
            case 3:
                prepareHeader(gCanvas.pageIndex == 1);
                layout(0, 0);
                GameCanvas.pageCount = 2;
                break;
            case 4:
                layout(0, 0);
                // Set to -1 because state 5 increments before use, making the first page 0.
                pageIndex = -1;
                break;
            case 5:
                {
                    pageIndex++;
                    prepareHeader(false);
                    long flip = flipDelay;
                    CalendarScreen2 self = this;
                    durationMs = flip;
                    resetProgress();
                    break;
                }
            case 6:
                {
                    int offset = this.timeUsed;
                    CalendarScreen2 self = this;
                    // Adds the time taken on this page to the running total before feedback
                    // starts.
                    this.timeUsed = offset + elapsedMs;
                    playResultSound(this.roundResult);
                    long delay = pageDelay;
                    CalendarScreen2 self1 = this;
                    durationMs = delay;
                    resetProgress();
                    break;
                }
            case 8:
                {
                    prepareHeader(true);
                    long ts = this.answerTime;
                    CalendarScreen2 self = this;
                    durationMs = ts;
                    resetProgress();
                    break;
                }
        }
    }

    public final void update() {
        super.update();
        handleKey(GameCanvas.keyFlags);
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 7:
            case 9:
            case 10:
            case 11:
            default:
                break;
            case 4:
                setState(5);
                return;
            case 5:
                {
                    CalendarScreen2 self = this;
                    if (finished) {
                        setState(8);
                        return;
                    }
                    break;
                }
            case 6:
                {
                    CalendarScreen2 self = this;
                    if (elapsedMs >= durationMs) {
                        // Page 11 is the last of the twelve.
                        if (pageIndex == 11) {
                            setState(10);
                            return;
                        }
                        setState(5);
                        return;
                    }
                    break;
                }
            case 8:
                {
                    CalendarScreen2 self = this;
                    if (finished) {
                        this.selectedRow = 0;
                        this.roundResult = 0;
                        setState(6);
                        return;
                    }
                    break;
                }
            case 12:
                gCanvas.closeScreen();
                break;
        }
    }

    public final void handleKey(int keyCode) {
        super.handleKey(keyCode);
        if (keyCode == 0) {
            return;
        }
        int key;
        if ((key = GameUtils.flagToKeyCode(keyCode)) == -1) {
            return;
        }
        switch (state) {
            case 3:
                if ((GameCanvas.keyFlags & 20492) != 0) {
                    prepareHeader(gCanvas.pageIndex == 1);
                    return;
                }
                break;
            case 8:
                // number keys '1'..'3' pick one of the three answer slots
                this.selectedRow = key - 48;
                if (this.selectedRow < 1 || this.selectedRow > 3) {
                    return;
                }
                // A slot holding pick 0 is the correct weekday.
                if (this.eventFlags[this.pageIndex][this.selectedRow - 1] == 0) {
                    this.correctCount++;
                    this.roundResult = 1;
                } else {
                    this.roundResult = 0;
                }
                setState(6);
                break;
            default:
                break;
        }
    }

    private String weekdayName(int index) {
        // Weekday names are string ids 254 to 260, starting at index 0.
        return ((GameBase) gCanvas).getString(index + 254);
    }

    // weekday (0..6) of the given day of the current month
    private int statValue(int i) {

        int i1;
        int i2;
        // Java's % keeps the sign, so a negative sum such as -3 needs +7 to land in 0..6 as 4.
        if ((i2 = (i1 = (i - this.currentDay) % 7) + this.currentWeekday) > 6) {
            i2 %= 7;
        } else if (i2 < 0) {
            i2 = (i2 % 7) + 7;
        }
        return i2;
    }
}
