import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Statistics screen with five tabs, modes 60 to 64. subMode is always mode - 60 and picks the
 * highlighted tab icon and track frame. Layout figures assume a 352 x 416 canvas, the same size
 * the clip is reset to after clipped drawing.
 */
public final class CalendarScreen {
    private GameCanvas host;
    private Calendar calendar = Calendar.getInstance();
    private int tick = 0;
    private int mode = 0;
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
    private long dateMillis;
    private int month;
    private int year;
    private int dayOffset;
    private int graphFloor;
    private int listOffset;
    private int rowSpacing;
    private int listHeight;
    private int pageOffset;
    private int levelRowHeight;
    private int visibleCount;
    private int enabledCount;
    private int[] pointsA;
    private int[] pointsB;
    private int[] pointsC;
    private int[] positionIndex;
    private int[] valueList;
    private int[] indexList;
    private int rowOffset;
    private byte[] nonzeroData;
    private int eventCount;
    private MenuItem[] entries;
    private Sprite iconSet;
    private Sprite digitSet;
    private Image barImage;
    private Image stateImage3;
    private Image stateImage0;
    private Image stateImage1;
    private Image stateImage2;
    /**
     * Month lengths indexed by Calendar.MONTH (0 = January). February is 28 here; leapDay()
     * supplies the extra day where it is added.
     */
    private int[] daysInMonth = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Loads images and sprites, lays out the panel, then reads state and enters the summary tab
     * (mode 60). loadState() must run before enterMode() because the alliance tab sizes its item
     * array from enabledCount.
     */
    public CalendarScreen(GameCanvas host) {
        this.host = host;
        GameCanvas.subState = 6;
        ((GameBase) this.host).loadSet(32);
        this.iconSet = new Sprite(752);
        this.barImage = ((GameBase) host).loadImage(753);
        this.stateImage3 = ((GameBase) host).loadImage(754);
        this.stateImage0 = ((GameBase) host).loadImage(755);
        this.stateImage1 = ((GameBase) host).loadImage(756);
        this.stateImage2 = ((GameBase) host).loadImage(757);
        host.loadFontTwo();
        host.avatar = new Avatar(host, 15);
        host.loadPanelFont(467);
        ((GameBase) this.host).loadSet(33);
        this.digitSet = new Sprite(435);
        host.loadPanelFont(467);
        host.loadFonts();
        host.layoutScreen();
        // Copies the nonzero bytes of rawData to the front of nonzeroData in their original order.
        // The tail stays zero, so the array is as long as rawData even when few entries are set.
        this.nonzeroData = new byte[host.dayValuesD.length];
        int idx = 0;
        for (int i = 0; i < host.dayValuesD.length; ++i) {
            if (host.dayValuesD[i] == 0) continue;
            this.nonzeroData[idx] = host.dayValuesD[i];
            ++idx;
        }
        this.mode = 60;
        this.tabWidth = 64;
        this.barTop = 8;
        this.tabsHeight = this.iconSet.frameHeight(9) + this.host.trackSprite.frameHeight(7);
        this.tabsHeight += this.host.trackSprite.frameHeight(7);
        this.tabsTop = this.barTop + 2 * this.host.gaugeSprite.frameHeight(0);
        // Panel height is what is left of the 416-pixel height after half the soft-key bar and the
        // two track bands.
        this.panelHeight = 416 - (GameCanvas.hudHeight >> 1) - this.tabsTop - this.tabsHeight;
        this.boxX = 24;
        // The inner box starts 8 pixels below the two track bands. originX/originY and
        // width/height are the box inset by 8 on every side.
        this.boxY = this.tabsTop + this.tabsHeight + 8;
        this.boxWidth = 352 - 2 * this.boxX;
        this.boxHeight = this.panelHeight - 24;
        this.originX = this.boxX + 8;
        this.originY = this.boxY + 8;
        this.width = this.boxWidth - 16;
        this.height = this.boxHeight - 16;
        this.titleWidth = 211;
        this.loadState();
        this.enterMode(this.mode);
    }

    /**
     * Switching tabs always rebuilds that tab's data through enterMode.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        this.enterMode(this.mode);
    }

    /**
     * Snapshots the start time, month, year, the number of enabled alliances among ids 400..414,
     * and the event count. Later tab code relies on enabledCount matching isAllianceEnabled at
     * this moment.
     */
    public final void loadState() {
        int i;
        this.dateMillis = this.host.startTime;
        this.month = this.host.calendar.get(2);
        this.year = this.host.calendar.get(1);
        this.enabledCount = 0;
        for (i = 0; i < 15; ++i) {
            if (!this.host.isUnlocked(i + 400)) continue;
            ++this.enabledCount;
        }
        this.eventCount = this.host.lastStep();
    }

    /**
     * Prepares the data for tab n. Each case sets the title and the cached arrays that paint() and
     * handleKey() read for that tab.
     */
    private void enterMode(int n) {
        this.subMode = n - 60;
        switch (n) {
            case 64: {
                this.title = ((GameBase) this.host).getString(60);
                int n3 = this.digitSet.frameHeight(1);
                int n4 = this.digitSet.frameWidth(9);
                // Each row is one digit frame high plus 1/16 of it as spacing. For example, a
                // 32-pixel frame gives 34-pixel rows.
                this.levelRowHeight = n3 + (n3 >> 4);
                this.visibleCount = (this.height - GameCanvas.sharedSprite.frameHeight(0) - GameCanvas.sharedSprite.frameHeight(1)) / this.levelRowHeight;
                // entries is indexed by position among enabled alliances, not by alliance id. A
                // null entry means the name fits on one line and is drawn as plain text.
                this.entries = new MenuItem[this.enabledCount];
                int n5 = 0;
                for (int i = 0; i < 15; ++i) {
                    if (!this.host.isUnlocked(i + 400)) continue;
                    this.entries[n5] = null;
                    // Names too wide for one line get a two-line item
                    if (GameCanvas.lineFont.stringWidth(((GameBase) this.host).getString(i + 35), 0) > this.width - n4) {
                        this.entries[n5] = new MenuItem(GameCanvas.lineFont, ((GameBase) this.host).getString(i + 35), this.originX, GameCanvas.lineFont.lineHeight, this.width - n4, GameCanvas.lineFont.lineHeight << 1, 6);
                    }
                    ++n5;
                }
                break;
            }
            case 61: {
                int n6;
                this.title = ((GameBase) this.host).getString(58);
                if (this.host.dayIndex < 7) {
                    this.pageOffset = 0;
                }
                // n7 counts levels 0..currentLevel that exist in levelTable, so it is at most
                // levelTable.length.
                int n7 = 0;
                for (n6 = 0; n6 < this.host.dayValuesA.length; ++n6) {
                    if (n6 >= this.host.dayIndex + 1) continue;
                    ++n7;
                }
                // Index 0 holds the starting values, and index k + 1 holds the totals after level
                // k. That makes each array one longer than the level count.
                this.pointsA = new int[n7 + 1];
                this.pointsB = new int[n7 + 1];
                this.pointsC = new int[n7 + 1];
                this.positionIndex = new int[n7 + 1];
                n6 = 0;
                this.pointsA[0] = this.host.sumA;
                this.pointsC[0] = this.host.sumC;
                this.pointsB[0] = this.host.sumB;
                for (int i = 0; i < this.host.dayValuesA.length; ++i) {
                    if (i >= this.host.dayIndex + 1) continue;
                    // Running totals per level, each clamped at 0 so a negative delta never takes
                    // a curve below zero.
                    this.pointsA[n6 + 1] = this.pointsA[n6] + this.host.getDayValue(6, i);
                    if (this.pointsA[n6 + 1] < 0) {
                        this.pointsA[n6 + 1] = 0;
                    }
                    this.pointsC[n6 + 1] = this.pointsC[n6] + this.host.getDayValue(8, i);
                    if (this.pointsC[n6 + 1] < 0) {
                        this.pointsC[n6 + 1] = 0;
                    }
                    this.pointsB[n6 + 1] = this.pointsB[n6] + this.host.getDayValue(7, i);
                    if (this.pointsB[n6 + 1] < 0) {
                        this.pointsB[n6 + 1] = 0;
                    }
                    // positionIndex records the 1-based level number for each point. Its length,
                    // not its values, drives paging.
                    this.positionIndex[n6 + 1] = i + 1;
                    ++n6;
                }
                if (this.host.dayIndex >= 7) {
                    // Jumps to the page holding the last segment, with seven segments per page.
                    // For example, 11 points gives (11 - 2) / 7 * 7 = 7, so points 7..10 are
                    // shown.
                    this.pageOffset = (this.pointsA.length - 2) / 7 * 7;
                    this.updateGraphFloor(this.pointsA[this.pageOffset], this.pointsC[this.pageOffset], this.pointsB[this.pageOffset]);
                    break;
                }
                this.pageOffset = 0;
                this.updateGraphFloor(this.pointsA[0], this.pointsC[0], this.pointsB[0]);
                break;
            }
            case 62: {
                this.title = ((GameBase) this.host).getString(59);
                // Restarts the blink timer from the current frame time.
                this.tick = GameCanvas.frameTime;
                this.syncDate();
                break;
            }
            case 63: {
                this.title = ((GameBase) this.host).getString(23);
                GameCanvas.useFont(this.host.labelFont);
                // Rows are 1.5 font heights apart, rounded down.
                this.rowSpacing = 3 * GameCanvas.currentFont.lineHeight >> 1;
                int n8 = 0;
                int n9 = 0;
                // Two passes: count the nonzero entries, then fill value and 1-based index lists
                // of exactly that size.
                for (int i = 0; i < this.host.dayValuesD.length; ++i) {
                    if (this.host.dayValuesD[i] == 0) continue;
                    ++n8;
                }
                this.valueList = new int[n8];
                this.indexList = new int[n8];
                for (int i = 0; i < this.host.dayValuesD.length; ++i) {
                    if (this.host.dayValuesD[i] == 0) continue;
                    this.valueList[n9] = this.host.dayValuesD[i];
                    this.indexList[n9] = i + 1;
                    ++n9;
                }
                this.listHeight = this.height - (GameCanvas.sharedSprite.frameHeight(0) << 1) - this.rowSpacing;
                // Starts the list scrolled to the end so the last entries are visible. The offset
                // is clamped at 0 when everything fits.
                this.listOffset = this.indexList.length - this.listHeight / this.rowSpacing;
                if (this.listOffset < 0) {
                    this.listOffset = 0;
                    break;
                }
                break;
            }
            case 60: {
                this.title = ((GameBase) this.host).getString(57);
                GameCanvas.useFont(GameCanvas.lineFont);
                GameCanvas.currentFont.stringWidth(((GameBase) this.host).getString(253), 0);
            }
        }
    }

    public final void paint(Graphics graphics) {
        int n;
        this.host.drawBar(graphics, this.barTop, 416, this.title, this.titleWidth, false, false);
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
                if (this.rowOffset > 0) {
                    GameCanvas.sharedSprite.drawFrame(graphics, 0, this.originX + (this.width >> 1), this.originY, 17);
                }
                // The down arrow shows only while enabled rows remain below the visible window.
                if (this.rowOffset + this.visibleCount < this.enabledCount) {
                    GameCanvas.sharedSprite.drawFrame(graphics, 1, this.originX + (this.width >> 1), this.originY + this.height, 33);
                }
                GameCanvas.useFont(GameCanvas.lineFont);
                int n2 = 0;
                // Leftover vertical space is split evenly above and below the visible rows to
                // centre them.
                int n3 = this.height - this.visibleCount * n - (this.visibleCount - 1) * (n >> 4) >> 1;
                for (int i = 0; i < 15; ++i) {
                    // n2 counts enabled alliances in id order, matching the indexing of entries.
                    // Rows before rowOffset are counted but not drawn.
                    if (!this.host.isUnlocked(i + 400) || n2 >= this.visibleCount + this.rowOffset) continue;
                    if (n2 >= this.rowOffset) {
                        byte by = this.host.getLevel(i);
                        // A level of -1 is drawn with frame 0. The star frames, starting at 13,
                        // are drawn only for a level above 0.
                        this.digitSet.drawFrame(graphics, by == -1 ? 0 : (int) by, this.originX + this.width, this.originY + n3 + (n2 - this.rowOffset) * this.levelRowHeight + (n >> 1), 10);
                        if (by > 0) {
                            this.digitSet.drawFrame(graphics, 13 + this.host.hasMark(i), this.originX + this.width, this.originY + n3 + (n2 - this.rowOffset) * this.levelRowHeight + n, 40);
                        }
                        if (this.entries[n2] != null) {
                            this.entries[n2].setTop(this.originY + n3 + (n2 - this.rowOffset) * this.levelRowHeight + (n >> 1) - GameCanvas.lineFont.lineHeight);
                            this.entries[n2].paint(graphics);
                        } else {
                            GameCanvas.currentFont.drawText(graphics, ((GameBase) this.host).getString(i + 35), this.originX, this.originY + n3 + (n2 - this.rowOffset) * this.levelRowHeight + (n >> 1), 6);
                        }
                    }
                    ++n2;
                }
                break;
            }
            case 63: {
                GameCanvas.useFont(this.host.labelFont);
                n = this.originY;
                int n4 = this.height - (GameCanvas.sharedSprite.frameHeight(0) << 1);
                int n5 = this.originX + GameCanvas.currentFont.stringWidth(((GameBase) this.host).getString(94));
                int n6 = n4 / this.rowSpacing;
                if (this.listOffset > 0) {
                    GameCanvas.sharedSprite.drawFrame(graphics, 0, this.originX + (this.width >> 1), this.originY, 17);
                }
                // The down arrow appears while entries remain past the last row that fits.
                if (this.listOffset < this.indexList.length - (n4 - GameCanvas.currentFont.lineHeight) / this.rowSpacing) {
                    GameCanvas.sharedSprite.drawFrame(graphics, 1, this.originX + (this.width >> 1), this.originY + this.height, 33);
                }
                GameCanvas.currentFont.drawText(graphics, "" + ((GameBase) this.host).getString(94), this.originX, n, 20);
                n += this.rowSpacing;
                // The bar image holds seven equal columns, one per step of 10 on a 20..80 scale.
                int n7 = this.barImage.getWidth() / 7;
                for (int i = 0; i < n6 - 1; ++i) {
                    if (i + this.listOffset < this.indexList.length) {
                        GameCanvas.currentFont.drawText(graphics, "" + this.indexList[i + this.listOffset], this.originX + (GameCanvas.currentFont.stringWidth(((GameBase) this.host).getString(94)) >> 1), n, 17);
                        // The bar image is clipped to the value's length
                        graphics.setClip(n5, n, n7 * (this.valueList[i + this.listOffset] - 20) / 10 + n7, this.barImage.getHeight());
                        graphics.drawImage(this.barImage, n5, n, 0);
                        graphics.setClip(0, 0, 352, 416);
                    }
                    n += this.rowSpacing;
                }
                n += 2;
                // When a column is too narrow for two digits, the labels step by 20 over two
                // columns each instead of by 10.
                if (n7 <= GameCanvas.currentFont.stringWidth("00")) {
                    int n8 = n7 << 1;
                    for (int i = 0; i < 4; ++i) {
                        GameCanvas.lineFont.drawText(graphics, "" + (i * 20 + 20), n5 + 5 + (n8 >> 1) + i * n8 - (GameCanvas.currentFont.stringWidth("" + (i * 20 + 20)) >> 1) + 5, n, 17);
                    }
                    break;
                }
                for (int i = 0; i < 7; ++i) {
                    GameCanvas.lineFont.drawText(graphics, "" + (i * 10 + 20), n5 + 5 + n7 + i * n7 - (GameCanvas.currentFont.stringWidth("" + (i * 10 + 20)) >> 1) + 5, n, 17);
                }
                break;
            }
            case 62: {
                int n9;
                int n11;
                GameCanvas.sharedSprite.drawFrame(graphics, 0, this.originX, this.originY, 20);
                GameCanvas.sharedSprite.drawFrame(graphics, 1, this.originX + this.width, this.originY, 24);
                GameCanvas.useFont(this.host.labelFont);
                n11 = this.height - GameCanvas.currentFont.lineHeight;
                // Vertical slack is split in half to centre the title plus weekday row plus grid.
                // It is clamped at 0 so content never starts above the box.
                int n12 = n11 - GameCanvas.currentFont.lineHeight * 9 >> 1;
                if (n12 < 0) {
                    n12 = 0;
                }
                GameCanvas.currentFont.drawText(graphics, "" + ((GameBase) this.host).getString(104 + this.month) + " " + this.year, this.originX + (this.width >> 1), this.originY + (n12 < 0 ? n12 : 0), 17);
                int n13 = this.originY + GameCanvas.currentFont.lineHeight + n12;
                GameCanvas.useFont(GameCanvas.lineFont);
                // Cell width is width * 10 / 75, so seven cells take 70/75 of the width. n15, a
                // quarter cell, is the left inset.
                int n14 = 10 * this.width / 75;
                int n15 = n14 >> 2;
                for (n9 = 0; n9 < 7; ++n9) {
                    GameCanvas.currentFont.drawText(graphics, ((GameBase) this.host).getString(n9 + 97), this.originX + n14 * (n9 + 1) - n15, n13, 17);
                }
                GameCanvas.useFont(this.host.labelFont);
                // Six row slots share the height below the weekday header.
                n9 = (this.height + this.originY - (n13 + GameCanvas.currentFont.lineHeight)) / 6;
                int n16 = n13;
                n16 += 4;
                this.tick += GameCanvas.frameTime;
                // The first weekdayOffset cells are blank padding so day 1 falls under its
                // weekday. A new row starts every 7 cells.
                for (int i = 0; i < this.daysInMonth[this.calendar.get(2)] + this.leapDay() + this.host.weekdayOffset; ++i) {
                    if (i % 7 == 0) {
                        n16 += n9;
                    }
                    int n17 = n9;
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(this.originX + n14 * (i % 7) + n15, n16 - (n17 >> 1) + (GameCanvas.currentFont.lineHeight >> 1), n14, n17);
                    graphics.setColor(12369084);
                    graphics.drawRect(this.originX + n14 * (i % 7) + n15, n16 - (n17 >> 1) + (GameCanvas.currentFont.lineHeight >> 1), n14, n17);
                    if (i < this.host.weekdayOffset) continue;
                    // The current level's day blinks
                    if (this.dayOffset + i - this.host.weekdayOffset >= 0 && this.dayOffset + i - this.host.weekdayOffset < 90 && (this.host.dayIndex != this.dayOffset + i - this.host.weekdayOffset || this.tick % 400 >= 200)) {
                        GameCanvas.currentFont.drawText(graphics, "" + (i - this.host.weekdayOffset + 1), this.originX + n14 * (i % 7 + 1) - n15, n16, 17);
                        // State codes 0..3 each map to one image centred in the cell. Any other
                        // code draws only the number.
                        switch (this.host.findDayFlag(this.dayOffset + i - this.host.weekdayOffset)) {
                            case 3: {
                                graphics.drawImage(this.stateImage3, this.originX + n14 * (i % 7 + 1) - (this.stateImage3.getWidth() >> 1) - n15, n16 + (GameCanvas.currentFont.lineHeight >> 1) - (this.stateImage3.getHeight() >> 1), 0);
                                break;
                            }
                            case 0: {
                                graphics.drawImage(this.stateImage0, this.originX + n14 * (i % 7 + 1) - (this.stateImage0.getWidth() >> 1) - n15, n16 + (GameCanvas.currentFont.lineHeight >> 1) - (this.stateImage0.getHeight() >> 1), 0);
                                break;
                            }
                            case 1: {
                                graphics.drawImage(this.stateImage1, this.originX + n14 * (i % 7 + 1) - (this.stateImage1.getWidth() >> 1) - n15, n16 + (GameCanvas.currentFont.lineHeight >> 1) - (this.stateImage1.getHeight() >> 1), 0);
                                break;
                            }
                            case 2: {
                                graphics.drawImage(this.stateImage2, this.originX + n14 * (i % 7 + 1) - (this.stateImage2.getWidth() >> 1) - n15, n16 + (GameCanvas.currentFont.lineHeight >> 1) - (this.stateImage2.getHeight() >> 1), 0);
                            }
                        }
                        continue;
                    }
                    // Days outside the 0..89 range, and the blinking day during its off phase,
                    // come here. They are drawn as plain numbers without a state image.
                    GameCanvas.currentFont.drawText(graphics, "" + (i - this.host.weekdayOffset + 1), this.originX + n14 * (i % 7 + 1) - n15, n16, 17);
                }
                break;
            }
            case 61: {
                GameCanvas.useFont(this.host.labelFont);
                // Seven columns share the width left after a 20-pixel margin and a quarter of the
                // axis label width.
                int n18 = (this.width - 20 - (GameCanvas.currentFont.stringWidth(((GameBase) this.host).getString(94)) >> 2)) / 8;
                int n19 = this.originX + (this.width - n18 * 7 + 2 >> 1);
                int n20 = this.originY + GameCanvas.currentFont.lineHeight;
                n = this.height - 3 * GameCanvas.currentFont.lineHeight;
                int n21 = GameCanvas.currentFont.stringWidth("W") >> 2;
                // Shifts the plot right if the first column would overlap the axis label.
                if (n19 + n18 - GameCanvas.currentFont.stringWidth("1") < this.originX + GameCanvas.currentFont.stringWidth(((GameBase) this.host).getString(94))) {
                    n19 = this.originX + GameCanvas.currentFont.stringWidth(((GameBase) this.host).getString(94)) - n18 + GameCanvas.currentFont.stringWidth("1");
                }
                graphics.setColor(12369084);
                graphics.fillRect(n19 - 1, n20, 2, n);
                graphics.fillRect(n19 - 1, n20 + n, n18 * 7 + 2, 2);
                GameCanvas.currentFont.drawText(graphics, ((GameBase) this.host).getString(117), this.originX, n20 - GameCanvas.currentFont.lineHeight, 20);
                for (int i = 0; i < 5; ++i) {
                    // Y axis labels run from graphFloor + 50 at the top down in steps of 10,
                    // matching scaleValue's 50-unit span.
                    GameCanvas.currentFont.drawText(graphics, "" + (50 - i * 10 + this.graphFloor), n19 - n21, n20 + i * n / 5, 24);
                }
                int n22 = this.originY + this.height - 2 * GameCanvas.currentFont.lineHeight;
                GameCanvas.currentFont.drawText(graphics, ((GameBase) this.host).getString(94), this.originX + 4, n22 + 4, 20);
                for (int i = 1; i < 8; ++i) {
                    graphics.drawLine(n19 + i * n18, n20, n19 + i * n18, n22);
                }
                for (int i = 1; i < 8; ++i) {
                    // Segments whose end point lies past the data are skipped, so the last page
                    // may show fewer than seven.
                    if (i + this.pageOffset >= this.pointsA.length) continue;
                    graphics.setColor(0xFF0000);
                    graphics.drawLine(n19 + (i - 1) * n18, n22 - this.scaleValue(n, this.pointsA[i - 1 + this.pageOffset]), n19 + i * n18, n22 - this.scaleValue(n, this.pointsA[i + this.pageOffset]));
                    graphics.setColor(65280);
                    graphics.drawLine(n19 + (i - 1) * n18, n22 - this.scaleValue(n, this.pointsB[i - 1 + this.pageOffset]), n19 + i * n18, n22 - this.scaleValue(n, this.pointsB[i + this.pageOffset]));
                    graphics.setColor(255);
                    graphics.drawLine(n19 + (i - 1) * n18, n22 - this.scaleValue(n, this.pointsC[i - 1 + this.pageOffset]), n19 + i * n18, n22 - this.scaleValue(n, this.pointsC[i + this.pageOffset]));
                }
                // Legend
                int n23 = GameCanvas.currentFont.lineHeight >> 2;
                int n24 = GameCanvas.currentFont.lineHeight >> 2;
                int n25 = GameCanvas.currentFont.stringWidth("W") >> 1;
                int n26 = 3 * n24 + n25 * 5 + 3 * GameCanvas.currentFont.stringWidth(((GameBase) this.host).getString(247));
                // The legend is centred on the point three quarters across the box. Its total
                // width is three swatches, five gaps and three times the width of one label.
                int n27 = this.originX + ((3 * this.width >> 2) + (GameCanvas.sharedSprite.frameWidth(0) >> 1)) - (n26 >> 1);
                graphics.setClip(0, 0, 352, 416);
                graphics.setColor(0xFF0000);
                graphics.fillRect(n27, this.originY + (GameCanvas.currentFont.lineHeight >> 1) - (n23 >> 1), n24, n23);
                GameCanvas.currentFont.drawText(graphics, ((GameBase) this.host).getString(248), n27 + (n24 + n25), this.originY, 17);
                graphics.setColor(65280);
                graphics.fillRect(n27 + (n24 + n25 + GameCanvas.currentFont.stringWidth(((GameBase) this.host).getString(248)) + n25), this.originY + (GameCanvas.currentFont.lineHeight >> 1) - (n23 >> 1), n24, n23);
                GameCanvas.currentFont.drawText(graphics, ((GameBase) this.host).getString(247), n27 + (n24 + n25 + GameCanvas.currentFont.stringWidth(((GameBase) this.host).getString(248)) + n25 + (n24 + n25)), this.originY, 17);
                graphics.setColor(255);
                graphics.fillRect(n27 + (n24 + n25 + GameCanvas.currentFont.stringWidth(((GameBase) this.host).getString(248)) + n25 + (n24 + n25) + GameCanvas.currentFont.stringWidth(((GameBase) this.host).getString(247)) + n25), this.originY + (GameCanvas.currentFont.lineHeight >> 1) - (n23 >> 1), n24, n23);
                GameCanvas.currentFont.drawText(graphics, ((GameBase) this.host).getString(246), n27 + (n24 + n25 + GameCanvas.currentFont.stringWidth(((GameBase) this.host).getString(248)) + n25 + (n24 + n25) + GameCanvas.currentFont.stringWidth(((GameBase) this.host).getString(247)) + n25 + (n24 + n25)), this.originY, 17);
                GameCanvas.currentFont.stringWidth(((GameBase) this.host).getString(246));
                GameCanvas.currentFont.drawText(graphics, "" + ((GameBase) this.host).getString(134) + " " + (this.pageOffset / 7 + 1), this.originX + this.width - 4, this.originY + this.height, 40);
                if (this.pageOffset > 0) {
                    GameCanvas.sharedSprite.drawFrame(graphics, 0, this.originX + (this.width >> 1), this.originY, 17);
                }
                // Same last-page formula as enterMode and handleKey. All three must agree or
                // paging can run past the data.
                if (this.pageOffset < (this.positionIndex.length - 2) / 7 * 7) {
                    GameCanvas.sharedSprite.drawFrame(graphics, 1, this.originX + (this.width >> 1), this.originY + this.height, 33);
                    break;
                }
                break;
            }
            case 60: {
                GameCanvas.useFont(GameCanvas.lineFont);
                n = 0;
                // Adds one to the shown level total when flag 1 is set.
                if (this.host.countFlagBits(1) > 0) {
                    n = 1;
                }
                GameCanvas.currentFont.stringWidth(((GameBase) this.host).getString(253), 0);
                int n28 = this.host.avatar.boxWidth;
                int n29 = this.host.avatar.boxHeight;
                int n30 = this.originX + n28 + 8 + 4;
                int n31 = this.width - n28 - 4;
                GameCanvas.useFont(GameCanvas.titleFont);
                GameCanvas.currentFont.drawText(graphics, this.host.playerNames[this.host.currentSlot], n30 + (n31 >> 1), this.originY + (GameCanvas.currentFont.lineHeight >> 2), 17);
                GameCanvas.useFont(this.host.labelFont);
                GameCanvas.currentFont.drawText(graphics, ((GameBase) this.host).getString(95), this.originX + n28 + (this.width - n28 >> 1), this.originY + (GameCanvas.currentFont.lineHeight >> 2) + GameCanvas.currentFont.lineHeight, 17);
                byte by = this.host.getAverageLevel();
                if (by >= 0) {
                    this.digitSet.drawFrame(graphics, by, this.originX + n28 + (this.width - n28 >> 1), this.originY + (GameCanvas.currentFont.lineHeight >> 1) + 2 * GameCanvas.currentFont.lineHeight, 17);
                }
                this.host.avatar.paintBox(graphics, this.originX, this.originY);
                GameCanvas.useFont(this.host.labelFont);
                n31 = this.height - n29;
                GameCanvas.currentFont.drawText(graphics, ((GameBase) this.host).getString(23), this.originX + 4, this.originY + n29 + (n31 >> 2), 6);
                GameCanvas.useFont(this.host.bodyFont);
                if (this.host.lastStep() > 0) {
                    GameCanvas.currentFont.drawText(graphics, "" + this.eventCount, this.originX + this.width - 8, this.originY + n29 + (n31 >> 2), 10);
                }
                GameCanvas.useFont(this.host.labelFont);
                GameCanvas.currentFont.drawText(graphics, ((GameBase) this.host).getString(253), this.originX + 4, this.originY + n29 + (n31 >> 1), 6);
                GameCanvas.useFont(this.host.bodyFont);
                GameCanvas.currentFont.drawText(graphics, "" + this.host.hintCount, this.originX + this.width - 8, this.originY + n29 + (n31 >> 1), 10);
                GameCanvas.useFont(this.host.labelFont);
                GameCanvas.currentFont.drawText(graphics, ((GameBase) this.host).getString(120), this.originX + 4, this.originY + n29 + (n31 * 3 >> 2), 6);
                GameCanvas.useFont(this.host.bodyFont);
                GameCanvas.currentFont.drawText(graphics, "" + (this.host.dayIndex + this.host.dayScores[this.host.currentSlot] + n), this.originX + this.width - 8, this.originY + n29 + (n31 * 3 >> 2), 10);
            }
        }
    }

    /**
     * Normalises dateMillis to the first day of its month. It then derives month, year, the day
     * offset from baseMillis and the weekday of day 1, with 0 for Sunday. Because it always rolls
     * back to day 1, a step that lands a day or so into a month still shows that month.
     */
    private void syncDate() {
        this.calendar.setTime(new Date(this.dateMillis));
        this.month = this.calendar.get(2);
        this.year = this.calendar.get(1);
        // Move back to the first day of the month
        this.dateMillis -= (long) (this.calendar.get(5) - 1) * 86400000L;
        this.calendar.setTime(new Date(this.dateMillis));
        // Whole days between the month start and baseMillis; this can be negative. Paint uses it
        // to map grid cells to day indices.
        this.dayOffset = (int) (this.dateMillis / 86400000L - this.host.startMillis / 86400000L);
        this.host.weekdayOffset = this.calendar.get(7) - 1;
    }

    /**
     * Key bits are tested as masks. 0x1004 moves one tab left in the cycle 60, 64, 63, 62, 61.
     * 0x4008 moves the other way. 0x401 and 0x10002 scroll within a tab.
     */
    public final void handleKey(int n) {
        int n2;
        // Leaving the screen disposes the avatar and changes scene, but the tab switch below still
        // runs for the same key.
        if ((n & 0x1000A0) != 0 && GameCanvas.screenState == 15) {
            this.host.avatar.release(15);
            this.host.avatar = null;
            this.host.releaseFontTwo();
            this.host.setState((byte) 9);
        }
        switch (this.mode) {
            case 64: {
                if ((n & 0x1004) != 0) {
                    this.setMode(63);
                    break;
                }
                if ((n & 0x4008) != 0) {
                    this.setMode(60);
                    break;
                }
                if ((n & 0x10002) != 0) {
                    // Scrolling stops once the last enabled row is visible.
                    if (this.rowOffset + this.visibleCount >= this.enabledCount) break;
                    ++this.rowOffset;
                    break;
                }
                if ((n & 0x401) == 0 || this.rowOffset <= 0) break;
                --this.rowOffset;
                break;
            }
            case 63: {
                GameCanvas.useFont(this.host.labelFont);
                // Visible row count, using the same formula enterMode used for the initial offset.
                n2 = (n2 = this.height - (GameCanvas.sharedSprite.frameHeight(0) << 1) - this.rowSpacing) / this.rowSpacing;
                if ((n & 0x1004) != 0) {
                    this.setMode(62);
                    break;
                }
                if ((n & 0x4008) != 0) {
                    this.setMode(64);
                    break;
                }
                if ((n & 0x401) != 0) {
                    if (this.listOffset <= 0) break;
                    --this.listOffset;
                    break;
                }
                if ((n & 0x10002) == 0 || this.listOffset >= this.indexList.length - n2) break;
                ++this.listOffset;
                break;
            }
            case 62: {
                if ((n & 0x1004) != 0) {
                    this.setMode(61);
                } else if ((n & 0x4008) != 0) {
                    this.setMode(63);
                }
                // Stepping back is blocked once the calendar year is 2002 or earlier. Subtracting
                // the previous month's length from day 1 lands inside that month, and syncDate
                // rolls it back to its first day.
                if ((n & 0x401) != 0 && this.calendar.get(1) > 2002) {
                    this.dateMillis -= (long) this.daysInMonth[this.month > 0 ? this.month - 1 : 11] * 86400000L;
                }
                if ((n & 0x10002) != 0) {
                    // Adds the current month's length, plus a day in a leap February, which moves
                    // exactly to day 1 of the next month.
                    this.dateMillis += (long) (this.daysInMonth[this.month] + this.leapDay()) * 86400000L;
                }
                this.syncDate();
                break;
            }
            case 61: {
                if ((n & 0x1004) != 0) {
                    this.setMode(60);
                } else if ((n & 0x4008) != 0) {
                    this.setMode(62);
                } else if ((n & 0x401) != 0) {
                    if (this.pageOffset > 0) {
                        this.pageOffset -= 7;
                    }
                } else if ((n & 0x10002) != 0 && this.pageOffset < (this.positionIndex.length - 2) / 7 * 7) {
                    this.pageOffset += 7;
                }
                // The floor is recomputed from the first point of the page a page key moved to.
                if ((n & 0x10403) == 0) break;
                this.updateGraphFloor(this.pointsA[this.pageOffset], this.pointsC[this.pageOffset], this.pointsB[this.pageOffset]);
                break;
            }
            case 60: {
                if ((n & 0x1004) != 0) {
                    this.setMode(64);
                    break;
                }
                if ((n & 0x4008) == 0) break;
                this.setMode(61);
            }
        }
    }

    /**
     * Returns 1 only when the shown month is February and the year is divisible by 4 but not by
     * 100, otherwise 0.
     */
    private int leapDay() {
        if (this.calendar.get(2) == 1 && this.calendar.get(1) % 100 != 0 && (this.calendar.get(1) % 400 == 0 || this.calendar.get(1) % 4 == 0)) {
            return 1;
        }
        return 0;
    }

    /**
     * Maps a value to pixels so that graphFloor sits at the baseline and graphFloor + 50 at full
     * height n. For example, n = 200, floor 40 and value 65 give 25 * 200 / 50 = 100 pixels.
     */
    private int scaleValue(int n, int n2) {
        return (n2 - this.graphFloor) * n / 50;
    }

    /**
     * Sets the floor from the largest of the three starting values so that the first point sits
     * about 25 units above it. The floor is rounded down to a multiple of 10 and never below 0.
     * For example, a max of 73 gives (73 - 25) / 10 * 10 = 40. A max of 20 gives -5 / 10 = 0 by
     * truncation.
     */
    private void updateGraphFloor(int n, int n2, int n3) {
        int n4 = n;
        if (n < n2) {
            n4 = n2;
        }
        if (n4 < n3) {
            n4 = n3;
        }
        this.graphFloor = (n4 - 25) / 10 * 10;
        if (this.graphFloor < 0) {
            this.graphFloor = 0;
        }
    }
}
