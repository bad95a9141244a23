/*
 * Runs a twelve-page weekday quiz built on today's date as read from java.util.Calendar. setupBox
 * precomputes everything for each page: a shown date in the current month, a target date a few
 * days away, and three weekday answers in shuffled slot order. setState, update and handleKey then
 * take each page through a preview state (5), a question state (8) and a result state (6).
 * pageIndex selects the page in every per-page array. prepareHeader must run before drawDayGrid,
 * because it fills the header text and grid position that drawing reads.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

public final class CalendarScreen2 extends MatchScreen {

    /**
     * Page being played, 0..11 during play; state 4 sets it to -1 so that the first increment in
     * state 5 lands on page 0.
     */
    private int pageIndex;

    /**
     * Milliseconds each page's preview stays up before the question appears.
     */
    private static long flipDelay;

    /**
     * Milliseconds the result of a page stays up before the next page.
     */
    private static long pageDelay;

    /**
     * Month lengths indexed by Calendar month 0..11; setupBox rewrites February for the current
     * year only.
     */
    private int[] daysPerMonth;

    private int[] shownMonths;

    private int[] shownDays;

    private int[] targetMonths;

    private int[] targetDays;

    /**
     * 1 when a page's target date rolled from December into January, added to the year shown in
     * the header; 0 otherwise.
     */
    private int[] yearWrap;

    /**
     * Per page, which weekday column each of the three answer slots shows; the slot whose entry is
     * 0 holds the correct weekday.
     */
    private int[][] choiceOrder;

    /**
     * Per page, column 0 is the true weekday (0..6) of the target date and columns 1 and 2 are the
     * wrong answers.
     */
    private int[][] weekdayColumns;

    /**
     * Year and month label built by prepareHeader and painted by drawDayGrid.
     */
    private MenuItem headerView;

    private Sprite dayCell;

    private Sprite weekdayCell;

    private Sprite rowCell;

    private Calendar calendar;

    private int currentYear;

    private int currentMonth;

    private int currentDay;

    /**
     * Weekday of today counted from 0, because Calendar.DAY_OF_WEEK starts at 1 for Sunday.
     */
    private int currentWeekday;

    /**
     * Slot picked by the player, 1..3, or 0 when the answer time ran out.
     */
    private int selectedChoice;

    /**
     * Day and month in the header; -1 until prepareHeader first runs.
     */
    private int headerDay;

    private int headerMonth;

    /**
     * Horizontal centre of the grid, set by prepareHeader.
     */
    private int gridLeft;

    private int gridTop;

    private int headerTop;

    static {
        flipDelay = 3000L;
        pageDelay = 1000L;
    }

    /**
     * Sets the title and body strings and key mode 3, then calls setupBox, which allocates all the
     * arrays nulled here.
     */
    public CalendarScreen2(GameCanvas gameCanvas, byte mode) {
        super(gameCanvas, mode);
        this.pageIndex = 0;
        this.daysPerMonth = (new int[] {
                31, 28, 31, 30, 31, 30, 31, 31, 30,
                31, 30, 31
        });
        this.shownMonths = null;
        this.shownDays = null;
        this.targetMonths = null;
        this.targetDays = null;
        this.yearWrap = null;
        this.choiceOrder = null;
        this.weekdayColumns = null;
        this.calendar = null;
        this.selectedChoice = 0;
        this.headerDay = -1;
        this.headerMonth = -1;
        this.gridLeft = -1;
        this.gridTop = -1;
        this.headerTop = -1;
        titleText = gCanvas.getString(282);
        bodyText = gCanvas.getString(39);
        playKeyMode = 3;
        setupBox();
    }

    /**
     * Drops the per-page arrays and sprites after the base class has released its own resources.
     */
    public final void dispose() {
        super.dispose();
        shownMonths = null;
        shownDays = null;
        targetMonths = null;
        targetDays = null;
        yearWrap = null;
        choiceOrder = null;
        weekdayColumns = null;
        dayCell = null;
        weekdayCell = null;
        rowCell = null;
    }

    public final void setupBox() {
        super.setupBox();
        GameCanvas.pageTextBase = 265;
        correctCount = 0;
        // Sprite 175 is built while set 2 is loaded, and the set is released right after, so the
        // day cell must be created between these two calls.
        gCanvas.loadSet(2);
        dayCell = new Sprite(175);
        GameBase.releaseSet(2);
        weekdayCell = new Sprite(555);
        rowCell = new Sprite(358);
        pageIndex = 0;
        maxValue = 12;
        answerTime = 6000L;
        // Twelve questions of 6000 ms each give 72000 ms in total.
        totalTime = maxValue * (int) answerTime;
        this.shownMonths = new int[12];
        this.shownDays = new int[12];
        this.targetMonths = new int[12];
        this.targetDays = new int[12];
        this.yearWrap = new int[12];
        this.choiceOrder = new int[12][3];
        this.weekdayColumns = new int[12][3];
        this.calendar = Calendar.getInstance();
        // Calendar fields 1, 2, 5 and 7 are YEAR, MONTH (0-based), DAY_OF_MONTH and DAY_OF_WEEK.
        this.currentYear = this.calendar.get(1);
        this.currentMonth = this.calendar.get(2);
        this.currentDay = this.calendar.get(5);
        this.currentWeekday = this.calendar.get(7) - 1;
        // Gregorian leap rule: a year divisible by 4 but not by 100, or divisible by 400, gives
        // February 29 days. A year divisible by 100 but not by 400 keeps 28.
        if (this.currentYear % 4 == 0 && this.currentYear % 100 != 0 || this.currentYear % 400 == 0) {
            this.daysPerMonth[1] = 29;
        } else {
            this.daysPerMonth[1] = 28;
        }
        // Every page starts in the current month; shownMonths and shownDays hold the shown date,
        // and targetMonths and targetDays hold the date the question asks about.
        for (int index = 0; index < 12; index++) {
            this.yearWrap[index] = 0;
            this.shownMonths[index] = this.currentMonth;
            this.targetMonths[index] = this.shownMonths[index];
            int roll;
            // roll 0 or 1 gives a negative offset and 2 or 3 a positive one, with size 1 or 2 plus
            // 2 for each block of four pages. For example, on page 5 a roll of 0 gives -(1 + 1 +
            // 2) = -4 and a roll of 2 gives +(0 + 1 + 2) = +3. Pages 0..3 thus ask 1..2 days away,
            // 4..7 ask 3..4 and 8..11 ask 5..6.
            int parity = (roll = GameUtils.randomInRange(0, 3)) % 2;
            int offset = ((roll < 2) ? -1 : 1) * (((roll < 2) ? (parity ^ 1) : parity) + 1 + ((index / 4) << 1));

            // On lastLevel 1 every offset grows by 14, giving 8..20 days ahead, so targets may
            // pass the month end and are rolled over further down.
            if (this.gCanvas.lastLevel == 1) {
                offset += 14;
            }
            this.shownDays[index] = GameUtils.randomInRange(1, this.daysPerMonth[this.shownMonths[index]]);
            // On other levels the shown day is redrawn until the target lies from day 1 to one day
            // before the month's last day, so it stays in the current month.
            if (this.gCanvas.lastLevel != 1) {
                while (this.shownDays[index] + offset <= 0 ||

                        this.shownDays[index] + offset >= this.daysPerMonth[this.shownMonths[index]]) {
                    this.shownDays[index] = GameUtils.randomInRange(1, this.daysPerMonth[this.shownMonths[index]]);
                }
            }
            this.targetDays[index] = this.shownDays[index] + offset;
        }
        for (int index = 0; index < 12; index++) {
            // The shuffled entries are used below as indices into weekdayColumns, and the slot
            // holding 0 is scored as correct.
            this.choiceOrder[index] = (int[]) GameUtils.shuffleSubset(3, 5, 3);
        }
        if (this.gCanvas.lastLevel == 1) {
            for (int index = 0; index < 12; index++) {
                // Only lastLevel 1 can pass the month end, and one subtraction suffices since at
                // most 20 days are added. For example, shown day 25 of a 30-day month with offset
                // 12 gives 37, which becomes day 7 of the next month.
                if (this.targetDays[index] > this.daysPerMonth[this.shownMonths[index]]) {
                    this.targetDays[index] -= this.daysPerMonth[this.shownMonths[index]];
                    this.targetMonths[index]++;
                    if (this.targetMonths[index] > 11) {
                        this.targetMonths[index] = 0;
                        this.yearWrap[index] = 1;
                    }
                }
            }
        }
        for (int index = 0; index < 12; index++) {
            for (int col = 0; col < 3; col++) {
                if (col == 0) {
                    if (this.targetMonths[index] == this.shownMonths[index]) {
                        // Same month: weekdayOf counts from today.
                        this.weekdayColumns[index][col] = this.weekdayOf(this.targetDays[index]);
                    } else {
                        int daysBefore;
                        // Next month: the inner sum is the weekday of the shown month's last day,
                        // and adding the target day carries it into the next month. For example,
                        // in a 30-day month with today the 10th on weekday 3, (30 - 10 + 3) % 7 =
                        // 2 for the 30th. Day 5 of the next month then gives (2 + 5) % 7 = 0.
                        int weekday = ((daysBefore = ((this.daysPerMonth[this.shownMonths[index]] - this.currentDay) + this.currentWeekday) % 7) + this.targetDays[index]) % 7;
                        this.weekdayColumns[index][col] = weekday;
                    }
                } else {
                    // Each wrong answer is the column before it plus 2, reduced by 6 when it goes
                    // above 6.
                    this.weekdayColumns[index][col] = this.weekdayColumns[index][col - 1] + 2;
                    if (this.weekdayColumns[index][col] > 6) {
                        this.weekdayColumns[index][col] -= 6;
                    }
                }
            }
        }
        setState(0);
    }

    /**
     * Draws per state: the help pages in state 3, the preview with the weekday name in state 5,
     * the question with three choices in state 8 and the marked result in state 6.
     */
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
                        // Help page 0 shows the preview layout with the gauge at 0.
                        drawDayGrid(graphics, false, -1, false);
                        renderGaugeAt(graphics, 0);
                        gCanvas.drawHelpPage(graphics);
                        return;
                    case 1:
                        {
                            int selected = 0;
                            for (int choice = 0; choice < 3; choice++) {
                                // Find the correct choice so the help page can mark it; selected
                                // is 1-based, 0 means none.
                                if (choiceOrder[pageIndex][choice] == 0) {
                                    selected = choice + 1;
                                }
                            }
                            // Help page 1 shows the answer slots with the correct one highlighted
                            // and the gauge at 100.
                            drawDayGrid(graphics, true, selected, false);
                            renderToggle(graphics, super.boxX + (boxWidth >> 1), super.boxY + (boxHeight >> 1), 1);
                            renderGaugeAt(graphics, 100);
                            gCanvas.drawHelpPage(graphics);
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
                // The player's slot is highlighted; after a wrong answer the correct column also
                // gets frame 0.
                drawDayGrid(graphics, true, selectedChoice, true);
                renderToggle(graphics, this.centerX, this.centerY, this.roundResult);
                break;
            case 8:
                // The header is rebuilt every frame from the target date, with no slot highlighted
                // while the player chooses.
                prepareHeader(true);
                renderGauge(graphics);
                drawDayGrid(graphics, true, -1, false);
                return;
        }
    }

    /**
     * showTarget picks the question date (target month, day and year wrap); otherwise the shown
     * date is used.
     */
    private void prepareHeader(boolean showTarget) {
        this.headerDay = showTarget ? this.targetDays[this.pageIndex] : this.shownDays[this.pageIndex];
        this.headerMonth = showTarget ? this.targetMonths[this.pageIndex] : this.shownMonths[this.pageIndex];
        // Centres the stacked day, weekday and row cell frames vertically in the box, then moves
        // them down 15 pixels. The three heights are summed before the halving, since + binds
        // tighter than >>.
        this.headerTop = (super.boxY + (boxHeight >> 1)) - (this.weekdayCell.frameOffsets[3] + this.rowCell.frameOffsets[3] + this.dayCell.frameOffsets[3] >> 1) + 15;
        this.gridLeft = super.boxX + (boxWidth >> 1);
        this.gridTop = this.headerTop;
        GameCanvas.useFont(gCanvas.bodyFont);
        BitmapFont font = GameCanvas.currentFont;
        // The year gets yearWrap added only when the target date is shown, so a
        // December-to-January target shows the next year.
        StringBuffer buffer = new StringBuffer().append(gCanvas.getString(252)).append(" ").append(String.valueOf(this.currentYear + (showTarget ? this.yearWrap[this.pageIndex] : 0))).append("\n");
        // Month names are strings 104..115 for months 0..11, placed over the day cell's frame
        // bounds.
        headerView = new MenuItem(font, buffer.append(gCanvas.getString(this.headerMonth + 104)).toString(), this.gridLeft - (this.dayCell.frameBounds[2] >> 1), this.gridTop + this.dayCell.frameBounds[1], this.dayCell.frameBounds[2], this.dayCell.frameBounds[3], 3);
    }

    /**
     * Draws the day cell with the header label and day number at gridLeft. Without choices it also
     * names the weekday of headerDay; with choices it lays out three columns, each a weekday cell
     * above a numbered row cell. selectedSlot is 1-based, so 0 or -1 highlights no row.
     */
    private void drawDayGrid(Graphics graphics, boolean showChoices, int selectedSlot, boolean revealAnswer) {
        // Columns start one weekday-cell width left of centre and step right by that width, so the
        // middle one sits on gridLeft.
        int colX = this.gridLeft - this.weekdayCell.frameOffsets[2];
        int rowY = this.gridTop;
        this.dayCell.drawFrame(graphics, 0, this.gridLeft, rowY, 17);
        this.headerView.paint(graphics);
        GameCanvas.currentFont.drawText(graphics, String.valueOf(this.headerDay), this.gridLeft, this.headerTop + this.dayCell.frameBounds[3] + (this.dayCell.frameBounds[1] << 2), 17);
        if (!showChoices) {
            // weekdayOf counts within the current month, which the shown date used in the preview
            // never leaves.
            GameCanvas.currentFont.drawText(graphics, weekdayName(weekdayOf(this.headerDay)), this.gridLeft, this.headerTop + this.dayCell.frameOffsets[3] - (this.dayCell.frameBounds[1] << 1), 33);
        }
        int cellY = rowY + this.dayCell.frameOffsets[3];
        if (showChoices) {
            for (int col = 0; col < 3; col++) {
                if (this.roundResult == 0 && this.choiceOrder[this.pageIndex][col] == 0 && revealAnswer) {
                    this.weekdayCell.drawFrame(graphics, 0, colX, cellY, 17);
                } else {
                    this.weekdayCell.drawFrame(graphics, 1, colX, cellY, 17);
                }
                // choiceOrder maps the slot to a weekday column, so the right answer can be in any
                // slot.
                GameCanvas.currentFont.drawText(graphics, weekdayName(this.weekdayColumns[this.pageIndex][this.choiceOrder[this.pageIndex][col]]), colX, cellY + (this.weekdayCell.frameOffsets[3] >> 1), 3);
                int rowCellY = cellY + this.weekdayCell.frameOffsets[3];
                // Frame 8 marks the highlighted row and frame 9 the rest; the printed number col +
                // 1 matches the key that picks the slot.
                this.rowCell.drawFrame(graphics, (col == selectedSlot - 1) ? 8 : 9, colX, rowCellY, 17);
                GameCanvas.currentFont.drawText(graphics, String.valueOf(col + 1), colX, rowCellY + (this.rowCell.frameOffsets[3] >> 1), 3);
                // Undoes the step down, so every column starts at the same height.
                cellY = rowCellY - this.weekdayCell.frameOffsets[3];
                colX += this.weekdayCell.frameOffsets[2];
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
                // Help page 1 shows the target date, page 0 the shown date.
                prepareHeader(gCanvas.pageIndex == 1);
                layout(0, 0);
                GameCanvas.pageCount = 2;
                break;
            case 4:
                layout(0, 0);
                pageIndex = -1;
                break;
            case 5:
                {
                    // Moves to the next page and shows its shown date for flipDelay.
                    pageIndex++;
                    prepareHeader(false);
                    durationMs = flipDelay;
                    resetProgress();
                    break;
                }
            case 6:
                {
                    // Answering time adds up across all pages.
                    this.timeUsed += elapsedMs;
                    playResultSound(this.roundResult);
                    durationMs = pageDelay;
                    resetProgress();
                    break;
                }
            case 8:
                {
                    // The question shows the target date for answerTime.
                    prepareHeader(true);
                    durationMs = this.answerTime;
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
                    // When the preview time is up, the question starts.
                    if (finished) {
                        setState(8);
                        return;
                    }
                    break;
                }
            case 6:
                {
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
                    if (finished) {
                        // Running out of time scores the page as wrong, with no slot picked.
                        this.selectedChoice = 0;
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

    public final void handleKey(int keys) {
        super.handleKey(keys);
        if (keys == 0) {
            return;
        }
        int key;
        // Flags that map to no key are ignored.
        if ((key = GameUtils.flagToKeyCode(keys)) == -1) {
            return;
        }
        switch (state) {
            case 3:
                // Any key in mask 20492 during help rebuilds the header, so it follows whichever
                // help page is now shown.
                if ((GameCanvas.keyFlags & 20492) != 0) {
                    prepareHeader(gCanvas.pageIndex == 1);
                    return;
                }
                break;
            case 8:
                // number keys '1'..'3' pick one of the three answer slots
                this.selectedChoice = key - 48;
                // Any other key leaves the question open.
                if (this.selectedChoice < 1 || this.selectedChoice > 3) {
                    return;
                }
                // The slot whose choiceOrder entry is 0 shows column 0, the true weekday.
                if (this.choiceOrder[this.pageIndex][this.selectedChoice - 1] == 0) {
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

    /**
     * Weekday names are strings 254..260 for weekdays 0..6.
     */
    private String weekdayName(int index) {
        return gCanvas.getString(index + 254);
    }

    // weekday (0..6) of the given day of the current month
    private int weekdayOf(int day) {

        int shift;
        int weekday;
        // Java's % keeps the sign of day - currentDay, so the sum lies in -6..12 and is folded
        // into 0..6. For example, with today the 10th on weekday 3: day 24 gives 0 + 3 = 3, day 2
        // gives -1 + 3 = 2, and day 30 gives 6 + 3 = 9, folded to 2.
        if ((weekday = (shift = (day - this.currentDay) % 7) + this.currentWeekday) > 6) {
            weekday %= 7;
        } else if (weekday < 0) {
            weekday = (weekday % 7) + 7;
        }
        return weekday;
    }
}
