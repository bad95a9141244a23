/*
 * Runs a ten-row quiz screen: the constructor builds eleven rows, each a layout value plus three
 * candidate values, and makes sure the codeTable entry for that value is among the candidates.
 * setupBox then loads the layout table and sprites. Play steps through states 4, 5, 9 and 8: state
 * 5 moves currentRow on and finds the 1-based correctChoice, state 8 waits for a digit key, and
 * state 6 shows the result for about 600 ms before the next row or state 10. State 3 instead shows
 * a three-page help view built from the spare row 10. measureLayout must run after currentRow
 * changes, because renderLayout centres the drawing using the extents it stores.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A round of up to ten rows. Each row shows a layout and three numbered choices, one of which
 * matches codeTable for the row's value. correctCount counts correct answers.
 */
public final class PuzzleScreen3 extends MatchScreen {

    /**
     * Indexed by a row's value (0-19); the entry is the value that counts as the right answer. Its
     * entries run from 0 to 18, which fits digitMap's 19 frames.
     */
    private byte[] codeTable = {
      0, 10, 12, 12, 13, 14, 1, 2, 3, 18,
      5, 15, 4, 0, 6, 7, 0, 8, 17, 16
    };
    /**
     * Stays at -1 before play, then state 5 moves it through 0..9 in turn, and the help view uses
     * row 10. Every render and measure method reads rowData[currentRow], so none of them may run
     * while it is -1.
     */
    private int currentRow = -1;
    /**
     * blinkTimer and blinking together time the result display in state 6; blinkTimer 0 with
     * blinking false means the display has not started yet.
     */
    private int blinkTimer = 0;
    private boolean blinking = false;
    private int[][] layouts;
    private int selectedChoice = -1;
    /**
     * Maps the frame field of a type-1 layout entry to a sprite frame, so that field must be 0-16.
     */
    private int[] rowOrder = {
      0, 1, 4, 5, 2, 3, 9, 10, 11, 12, 6, 7, 8, 13, 14, 15, 16
    };
    /**
     * A value v is drawn with digit frame 18 - v (value 0 uses frame 18, value 18 uses frame 0),
     * so choice values must stay in 0..18.
     */
    private int[] digitMap = {
      18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0
    };
    /**
     * Mark frames 0-2 label the three buttons.
     */
    private int[] choiceIndexes = {
      0, 1, 2
    };
    private int maxWidth = 0;
    private int minY = 0;
    private int maxY = 0;
    private int entryX = 0;
    private int entryY = 0;
    private int drawX = 0;
    private int drawY = 0;
    /**
     * For each level, how many values come from the first, second and third shuffled group. The
     * level picks the row, so it must be 0-2.
     */
    private byte[][] rowCounts = {
      {
        3, 4, 3
      }, {
        0, 4, 6
      }, {
        2, 4, 4
      }
    };
    /**
     * Row r holds {value, choice 1, choice 2, choice 3}; rows 0-9 are played and row 10 feeds the
     * help view.
     */
    private int[][] rowData = new int[11][4];
    /**
     * 0-based index of the button drawn with frame 0. It is set to the correct button after a
     * miss, and -1 highlights none.
     */
    private int answerIndex = -1;
    /**
     * 1-based column of rowData[currentRow] that holds the right value. If several columns match,
     * the last one wins, because the search loops keep overwriting it.
     */
    private int correctChoice;
    private Sprite sprite;
    private Sprite digitFont;
    private Sprite buttonSprite;
    private Sprite markSprite;

    public PuzzleScreen3(GameCanvas gameCanvas, byte mode) {
        super(gameCanvas, mode);
        titleText = gCanvas.getString(298);
        bodyText = gCanvas.getString(41);
        playKeyMode = 3;

        int[] values = new int[11];
        // Each rowCounts row sums to 10 (3+4+3, 0+4+6, 2+4+4), so the three groups fill
        // values[0..9] in order. For level 0 that is indexes 0-2, 3-6 and 7-9. Values are used as
        // codeTable indexes, so they must stay below its 20 entries.
        int[] firstPart = (int[]) GameUtils.shuffleSubset(6, 5, this.rowCounts[this.level][0]);
        for (int i = 0; i < this.rowCounts[this.level][0]; i++) {
            values[i] = firstPart[i];
        }

        // One more element than the middle group needs is requested, and the extra one becomes
        // values[10], the help row. At level 1, for example, four values go to values[0..3] and
        // the fifth to values[10].
        int[] secondPart = (int[]) GameUtils.shuffleSubset(6, 5, this.rowCounts[this.level][1] + 1);
        for (int i = 0; i < this.rowCounts[this.level][1]; i++) {
            values[i + this.rowCounts[this.level][0]] = secondPart[i] + 6;
        }
        values[10] = secondPart[this.rowCounts[this.level][1]] + 6;

        int[] thirdPart = (int[]) GameUtils.shuffleSubset(8, 5, this.rowCounts[this.level][2]);
        for (int i = 0; i < this.rowCounts[this.level][2]; i++) {
            values[i + this.rowCounts[this.level][0] + this.rowCounts[this.level][1]] = thirdPart[i] + 12;
        }

        boolean found = false;
        // All eleven rows, the help row included, get three picks and the guarantee below.
        for (int row = 0; row < 11; row++) {
            this.rowData[row][0] = values[row];

            int[] picks = (int[]) GameUtils.shuffleSubset(19, 5, 3);
            for (int col = 0; col < 3; col++) {
                this.rowData[row][col + 1] = picks[col];
                // found records whether any pick already equals the right value for this row.
                if (this.rowData[row][col + 1] == this.codeTable[this.rowData[row][0]]) {
                    found = true;
                }
            }

            // make sure the correct answer is among the three choices
            if (!found) {
                // Overwrites one random column (1-3) with the right value, so every row has at
                // least one correct choice.
                this.rowData[row][GameUtils.randomInRange(1, 3)] = this.codeTable[this.rowData[row][0]];
            }
            found = false;
        }

        setupBox();
    }

    public final void setupBox() {
        super.setupBox();
        GameCanvas.pageTextBase = 289;
        gCanvas.loadSet(3);
        // layouts is indexed by the same row value as codeTable, and each row of it is a flat list
        // of five-value entries.
        layouts = (int[][]) GameUtils.decodeTable(GameUtils.rowsMode, 267);
        sprite = new Sprite(59);
        digitFont = new Sprite(98);
        GameBase.releaseSet(3);
        buttonSprite = new Sprite(555);
        markSprite = new Sprite(358);
        // maxValue 10 is the number of played rows; state 6 stops after row maxValue - 1.
        correctCount = 0;
        maxValue = 10;
        answerTime = 80000;
        totalTime = (int) answerTime;
        setState(0);
    }

    public final void setState(int newState) {
        super.setState(newState);
        switch (state) {
            case 3: {
                layout(3, 0);
                GameCanvas.pageCount = 3;
                // The help view always shows row 10. correctChoice is found the same way as in
                // state 5, and measureLayout must follow because rendering uses its extents.
                currentRow = 10;
                for (int col = 0; col < 3; col++) {
                    if (rowData[currentRow][col + 1] == codeTable[rowData[currentRow][0]]) {
                        correctChoice = col + 1;
                    }
                }
                measureLayout();
                break;
            }
            case 4: {
                layout(3, 0);
                // Set to -1 so that the first state 5 raises it to row 0.
                currentRow = -1;
                durationMs = answerTime;
                resetProgress();
                break;
            }
            case 5: {
                // Clears the previous row's key mark and correct-button mark before the next row
                // is drawn.
                selectedChoice = -1;
                answerIndex = -1;
                currentRow++;
                for (int col = 0; col < 3; col++) {
                    if (rowData[currentRow][col + 1] == codeTable[rowData[currentRow][0]]) {
                        correctChoice = col + 1;
                    }
                }
                measureLayout();
                break;
            }
            case 6:
                playResultSound(roundResult);
                break;
        }
    }

    public final void update() {
        super.update();
        handleKey(GameCanvas.keyFlags);

        // Play runs 4 -> 5 -> 9 -> 8, one step per update. State 8 holds until a key in handleKey,
        // or the timer, ends the row with state 6.
        switch (state) {
            case 12:
                gCanvas.closeScreen();
                return;
            case 8:
                // When the timer runs out, the row ends without a key and timeUsed records the
                // elapsed time.
                if (finished) {
                    timeUsed = elapsedMs;
                    setState(6);
                }
                return;
            case 3:
                // Page 0 shows nothing picked and page 1 shows the right key pressed. Page 2 shows
                // a wrong key (choice 2, or choice 1 when the answer is 1) with the correct button
                // marked. render shows toggle 1 on page 1 and 0 on page 2, the same values
                // roundResult takes for a hit and a miss.
                switch (gCanvas.pageIndex) {
                    case 0: {
                        answerIndex = -1;
                        selectedChoice = -1;
                        break;
                    }
                    case 1: {
                        answerIndex = -1;
                        selectedChoice = correctChoice;
                        break;
                    }
                    case 2: {
                        answerIndex = correctChoice - 1;
                        selectedChoice = correctChoice == 1 ? 2 : 1;
                        break;
                    }
                }
                return;
            case 4:
                setState(5);
                return;
            case 5:
                setState(9);
                return;
            case 6:
                // Trace with 50 ms frames: the first update sees blinkTimer 0, sets blinking and
                // raises the timer to 50. Later updates add 50 until it passes 600 (at 650),
                // blinking clears, and the check below resets the timer and moves on in that same
                // update, about 13 updates in all.
                if (blinking) {
                    blinkTimer += GameCanvas.frameTime;
                    if (blinkTimer > 600) {
                        blinking = false;
                    }
                } else if (!blinking && blinkTimer == 0) {
                    blinking = true;
                    blinkTimer += GameCanvas.frameTime;
                }

                if (!blinking && blinkTimer != 0) {
                    blinkTimer = 0;
                    // Moves to the next row only while rows remain (currentRow + 1 < 10) and the
                    // timer has not finished; after row 9, or on timeout, the round ends in state
                    // 10.
                    if (!((currentRow + 1 < maxValue) && !finished)) {
                        timeUsed = elapsedMs;
                        setState(10);
                    } else {
                        setState(5);
                    }
                }
                return;
            case 9:
                setState(8);
                return;
        }
    }

    public final void render(Graphics graphics) {
        super.render(graphics);

        switch (state) {
            case 5:
                return;
            case 6:
                renderGauge(graphics);
                renderLayout(graphics);
                renderChoices(graphics);
                renderToggle(graphics, centerX, centerY, roundResult);
                return;
            case 8:
                renderGauge(graphics);
                renderLayout(graphics);
                renderChoices(graphics);
                return;
            case 3:
                switch (gCanvas.pageIndex) {
                    case 0: {
                        renderLayout(graphics);
                        renderChoices(graphics);
                        renderGaugeAt(graphics, 0);
                        gCanvas.drawHelpPage(graphics);
                        return;
                    }
                    case 1:
                    case 2: {
                        renderLayout(graphics);
                        renderChoices(graphics);
                        renderToggle(graphics, centerX, centerY, gCanvas.pageIndex == 1 ? 1 : 0);
                        renderGaugeAt(graphics, 100);
                        gCanvas.drawHelpPage(graphics);
                        return;
                    }
                }
                return;
        }
    }

    /**
     * Layout entries come in groups of five: type, frame, then three multipliers, and values past
     * a multiple of five are ignored. Only type-0 entries count here. minY and maxY hold the
     * smallest and largest cellY, and all three extents start at 0, so the range always includes
     * 0.
     */
    private void measureLayout() {
        maxWidth = 0;
        minY = 0;
        maxY = 0;
        for (int i = 0; i < layouts[rowData[currentRow][0]].length / 5; i++) {
            switch (layouts[rowData[currentRow][0]][i * 5]) {
                case 0: {
                    // Only the right-hand extent is kept for x, so cells with negative cellX leave
                    // maxWidth at 0.
                    entryX = cellX(i);
                    maxWidth = maxWidth < entryX ? entryX : maxWidth;
                    entryY = cellY(i);
                    minY = minY < entryY ? minY : entryY;
                    maxY = maxY > entryY ? maxY : entryY;
                    break;
                }
            }
        }
    }

    private void renderChoices(Graphics graphics) {
        for (int i = 0; i < 3; i++) {
            // Buttons sit one frame width apart, and the first starts three quarters of a width
            // left of the box centre. With boxWidth 240 and a 40 px frame this gives 120 - 30 =
            // 90, then 130 and 170.
            drawX = boxWidth / 2 - 3 * (buttonSprite.frameWidth(1) >> 2) + i * buttonSprite.frameWidth(1);
            drawY = boxY + boxHeight - buttonSprite.frameHeight(1);

            // Every element of a choice is lifted by the height of markSprite frame 8 when
            // layoutPattern is non-zero. The button at answerIndex uses frame 0 and the others use
            // frame 1.
            buttonSprite.drawFrameOffset(graphics, answerIndex == i ? 0 : 1,
              drawX, drawY - (layoutPattern != 0 ? markSprite.frameHeight(8) : 0), 0x11);

            // Mark frame 8 marks the pressed key's button and frame 9 the rest; selectedChoice is
            // 1-based, hence the - 1.
            markSprite.drawFrameOffset(graphics, selectedChoice - 1 == i ? 8 : 9,
              drawX - (markSprite.frameOffsets[2] / 2),
              boxY + boxHeight - (layoutPattern != 0 ? markSprite.frameHeight(8) : 0), 0);

            markSprite.drawFrame(graphics, choiceIndexes[i],
              drawX,
              markSprite.frameOffsetY(choiceIndexes[i]) + boxY + boxHeight - (layoutPattern != 0 ? markSprite.frameHeight(8) : 0),
              0x11);

            // The choice value is drawn through digitMap, so value v shows digit frame 18 - v.
            digitFont.drawFrameOffset(graphics, digitMap[rowData[currentRow][i + 1]],
              drawX - buttonSprite.frameWidth(1) / 2, drawY - (layoutPattern != 0 ? markSprite.frameHeight(8) : 0), 0);
        }
    }

    private void renderLayout(Graphics graphics) {
        for (int i = 0; i < layouts[rowData[currentRow][0]].length / 5; i++) {
            switch (layouts[rowData[currentRow][0]][i * 5]) {
                case 0: {
                    // 176 - ((352 - boxWidth) >> 1) is half of an even boxWidth (boxWidth 240: 176
                    // - 56 = 120), and subtracting maxWidth / 2 centres the widest type-0 cell
                    // there. Vertically, the span minY..maxY is centred in the part of the box
                    // above the buttons, and subtracting minY puts the topmost cell at the top of
                    // that span.
                    sprite.drawFrameOffset(graphics, 17,
                      cellX(i) + (176 - (352 - boxWidth >> 1) - (maxWidth >> 1)
                        - sprite.frameOffsetX(18)) + (sprite.frameWidth(17) >> 2),
                      (boxHeight - buttonSprite.frameHeight(1) >> 1) - (maxY - minY >> 1) - sprite.frameOffsetX(18) + cellY(i) - minY + boxY,
                      0);
                    break;
                }
                // Type-1 entries land on the same cell position that cellX and cellY give, but
                // take their frame from rowOrder and play no part in the extents that
                // measureLayout stores.
                case 1: {
                    sprite.drawFrameOffset(graphics, rowOrder[layouts[rowData[currentRow][0]][i * 5 + 1]],
                      176 - (352 - boxWidth >> 1)
                        - (maxWidth >> 1) - sprite.frameOffsetX(18)
                        + (layouts[rowData[currentRow][0]][i * 5 + 2] * sprite.frameOffsetX(18)
                        + layouts[rowData[currentRow][0]][i * 5 + 4] * sprite.frameOffsetX(19))
                        + (sprite.frameWidth(17) >> 2),
                      (boxHeight - buttonSprite.frameHeight(1) >> 1)
                        - (maxY - minY >> 1) - sprite.frameOffsetX(18) - minY
                        + (layouts[rowData[currentRow][0]][i * 5 + 3] * sprite.frameOffsetY(20)
                        + layouts[rowData[currentRow][0]][i * 5 + 2] * sprite.frameOffsetY(18)
                        - layouts[rowData[currentRow][0]][i * 5 + 4] * sprite.frameOffsetY(19))
                        + boxY, 0);
                    break;
                }
            }
        }
    }

    /**
     * The first multiplier scales the X offset of sprite frame 18 and the third scales that of
     * frame 19; the second has no effect on x. With offsets 10 and 4 and multipliers 2 and 3, this
     * gives 20 + 12 = 32.
     */
    private int cellX(int i) {
        return layouts[rowData[currentRow][0]][i * 5 + 2] * sprite.frameOffsetX(18)
          + layouts[rowData[currentRow][0]][i * 5 + 4] * sprite.frameOffsetX(19);
    }

    /**
     * The second multiplier scales frame 20's Y offset and the first scales frame 18's. The third
     * multiplier's term is subtracted here, although it is added in cellX.
     */
    private int cellY(int i) {
        return layouts[rowData[currentRow][0]][i * 5 + 3] * sprite.frameOffsetY(20)
          + layouts[rowData[currentRow][0]][i * 5 + 2] * sprite.frameOffsetY(18)
          - layouts[rowData[currentRow][0]][i * 5 + 4] * sprite.frameOffsetY(19);
    }

    public final void handleKey(int keys) {
        super.handleKey(keys);
        if (keys == 0) {
            return;
        } else {
            int key;
            if ((key = GameUtils.flagToKeyCode(keys)) == -1) {
                return;
            }

            switch (state) {
                case 8:
                    // key - 48 maps codes 49-51 to choices 1-3. Any other code is a miss, because
                    // correctChoice is always 1-3.
                    selectedChoice = key - 48;
                    if (key - 48 == correctChoice) {
                        roundResult = 1;
                        setState(6);
                        correctCount++;
                    } else {
                        roundResult = 0;
                        setState(6);
                        // Set after setState(6), which for this state only plays the sound, so the
                        // right button shows frame 0 during the result display.
                        answerIndex = correctChoice - 1;
                    }
                    break;
            }
        }
    }
}
