import javax.microedition.lcdui.Graphics;

/**
 * Number game on a triangular grid: picking two selectable numbers that sum to 11 clears them.
 * A cell becomes selectable once both cells below it are cleared. Three rounds per game.
 */
public final class SumElevenScreen extends MatchScreen {

    /**
     * Four rows per round. Row r holds r + 3 numbers, so the bottom row (index 3) holds six.
     */
    private int[][] numberGrid;     // number rows of all rounds

    // Layout constants
    private int cellGap = 0;       // gap between number cells within a row
    private int rowGap = 0;        // vertical row spacing
    private int cellHeight = 0;     // height of a number cell

    // Gameplay state
    private int maxPairs = 27;   // starting maxValue
    private int roundCount = 3;    // number of rounds

    // Round state
    private int roundIndex;        // turn counter
    private int roundStep = 0;    // index into roundOrder
    // Grid layout
    private int boardTop;          // top Y of grid
    private int[][] selectableGrid = null;       // 1 = selectable cell
    private int[][] valueGrid = null;        // number values; -1 = empty
    private int[] roundOrder = null;       // shuffled round order
    private int firstValue;         // values of the pair being checked
    private int secondValue;
    private boolean[] hiddenFlags = null;      // which selectable numbers show in hide mode
    // Cell position map
    private int cellTotal = 6;     // total valid cells
    private int[][] cellPositions = null;     // row and column of each selectable cell
    private long elapsedTime = 0L;    // feedback delay timer
    private int pendingValue = 0;
    private int firstRow = -1;
    private int firstCol = -1;
    /**
     * 0-based positions in cellPositions that are highlighted as picked; -1 means none.
     */
    private int firstIndex = -1;
    private int secondIndex = -1;
    private boolean roundDone = false;
    private long nextTime = 0L;
    // Sprites
    private long lastToggle = 0L;
    private Sprite markSprite = null;
    private Sprite cellSprite = null;
    private BitmapFont labelFont = null;     // numbers
    /**
     * Demo picks, given as pairs of 1-based cell numbers and played in order.
     */
    private byte[][] revealSchedule = {{1, 2}, {2, 5}, {3, 4}, {4, 5}, {2, 3}, {1, 3}, {1, 3}, {1, 2}, {1, 2}};
    private byte scheduleStep = 0;

    private static long roundTime = 1700L;
    private long flipInterval = 1700L;

    public SumElevenScreen(GameCanvas gameCanvas, byte mode) {
        super(gameCanvas, mode);
        GameCanvas.pageTextBase = 267;
        titleText = gCanvas.getString(278);
        bodyText = gCanvas.getString(35);
        playKeyMode = 1;
        gCanvas.loadSet(23);
        numberGrid = (int[][]) GameUtils.decodeTable(GameUtils.rowsMode, 269);
        setupBox();
    }

    /**
     * Resets score, limits and the first round, then loads the sprites.
     */
    public final void setupBox() {
        super.setupBox();
        roundIndex = 0;
        correctCount = 0;
        maxValue = maxPairs;
        answerTime = 75000L;
        totalTime = (int) answerTime;
        // Build round order
        shuffleRounds();
        // Round 0 is loaded before the sprites exist; only renderChoices reads them.
        loadRound(0);

        markSprite = new Sprite(358);
        labelFont = new BitmapFont(937, 938);
        cellSprite = new Sprite(172);

        cellGap = cellSprite.frameBounds[2];
        rowGap = cellSprite.frameBounds[3];
        cellHeight = cellSprite.frameHeight(1);
        // Centers four row gaps and two tile heights vertically. Example: boxHeight 200, rowGap 30
        // and tile height 12 give (200 - 120 - 24) / 2 = 28.
        boardTop = (boxHeight - (rowGap << 2) - (markSprite.frameHeight(6) << 1)) >> 1;

        setState(0);
    }

    // Build the shuffled round order list.
    private void shuffleRounds() {
        // each round uses four rows of numberGrid
        int[] rounds = new int[numberGrid.length / 4];
        // One round per four rows. Example: 40 rows give 10 rounds, of which roundCount (3) are
        // played.
        roundOrder = new int[roundCount];
        for (int i = 0; i < rounds.length; i++) rounds[i] = i;
        roundOrder = (int[]) GameUtils.shuffleSubset(rounds.length, 5, roundCount);
    }

    //Renders the frame for the current screen state.
    public final void render(Graphics g) {
        super.render(g);
        switch (state) {
            case 3: {
                renderChoices(g);
                // After the last scripted pair, the result toggle shows until the demo restarts.
                if (scheduleStep >= revealSchedule.length) {
                    renderToggle(g, centerX, centerY, 1);
                }
                renderGauge(g);
                gCanvas.drawHelpPage(g);
            }
            break;

            case 6: {
                renderGauge(g);
                renderChoices(g);
                renderToggle(g, centerX, centerY, roundResult);
            }
            break;

            case 7: {
                renderGauge(g);
                renderChoices(g);
                renderToggle(g, centerX, centerY, roundResult);
            }
            break;

            case 8:
                renderGauge(g);
                renderChoices(g);
                break;
        }
    }

    //Enters state newState and prepares it.
    public final void setState(int newState) {
        super.setState(newState);
        switch (state) {
            case 3:
                layout(0, 0);
                GameCanvas.pageCount = 1;
                durationMs = answerTime;
                resetProgress();
                break;

            case 2:
                shuffleRounds();
                // The help's demo clears cells of round 0 in the shared rows: take a fresh table
                numberGrid = (int[][]) GameUtils.decodeTable(GameUtils.rowsMode, 269);
                loadRound(roundOrder[roundStep]);
                firstIndex = -1;
                secondIndex = -1;
                break;

            case 4:
                roundIndex = 0;
                correctCount = 0;
                layout(0, 0);
                durationMs = answerTime;
                resetProgress();
                break;

            case 6:
                timeUsed = elapsedMs;
                playResultSound(roundResult);
                durationMs = roundTime;
                resetProgress();
                clockRunning = false;
                break;

            case 7:
                elapsedTime = 0L;
                playResultSound(roundResult);
                break;
        }
    }

    // Game logic per frame.
    public final void update() {
        super.update();

        handleKey(GameCanvas.keyFlags);
        switch (state) {
            case 4:
                setState(5);
                break;

            case 3: {
                if (scheduleStep < revealSchedule.length) {
                    // Each scripted pair takes 1500 ms: the first cell is highlighted after 500
                    // ms, the second after 1000 ms, and both are selected at 1500 ms.
                    if (GameCanvas.scrollTimer > 1500L) {
                        selectCell(revealSchedule[scheduleStep][0]);
                        selectCell(revealSchedule[scheduleStep][1]);
                        scheduleStep++;
                        GameCanvas.scrollTimer = 0;
                    } else if (GameCanvas.scrollTimer > 1000L) {
                        secondIndex = revealSchedule[scheduleStep][1] - 1;
                    } else if (GameCanvas.scrollTimer > 500L) {
                        firstIndex = revealSchedule[scheduleStep][0] - 1;
                    }
                } else if (GameCanvas.scrollTimer > 500L) {
                    // Restart the demo from a fresh board
                    numberGrid = (int[][]) GameUtils.decodeTable(GameUtils.rowsMode, 269);
                    // valueGrid rows are the same arrays as numberGrid rows, so cleared cells are
                    // also -1 in numberGrid. The table is decoded again before round 0 is
                    // reloaded.
                    roundDone = false;
                    roundIndex = 0;
                    correctCount = 0;
                    updateSelectable();
                    loadRound(0);
                    scheduleStep = 0;
                    GameCanvas.scrollTimer = 0;
                    durationMs = answerTime;
                    resetProgress();
                }
                GameCanvas.scrollTimer += GameCanvas.frameTime;
            }
            break;

            case 5:
                roundIndex++;
                setState(8);
                // The hide-mode flip timer starts counting from the current elapsed time.
                lastToggle = elapsedMs;
                break;

            case 6: {
                // Time is up: finish after the delay
                elapsedMs += GameCanvas.frameTime;
                // Ends once roundTime, set as durationMs on entering state 6, has passed.
                if (elapsedMs >= durationMs) {
                    setState(10);
                }
            }
            break;

            case 8: {
                if (finished) {
                    roundResult = 0;
                    setState(6);
                }
                // In hide mode, periodically flip which numbers are shown
                if (elapsedMs - lastToggle > flipInterval
                        && gCanvas.lastLevel == 1) {
                    // Flipping every flag alternates which half of the selectable numbers is
                    // shown, every flipInterval (1700 ms).
                    for (int i = 0; i < 6; i++) {
                        hiddenFlags[i] = !hiddenFlags[i];
                    }
                    lastToggle = elapsedMs;
                }
            }
            break;

            case 7: {
                elapsedTime += GameCanvas.frameTime;
                // nextTime is roundTime (1700 ms) after a round ends and half of that (850 ms)
                // after a wrong pair.
                if (elapsedTime >= nextTime) {
                    if (finished) {
                        timeUsed = elapsedMs;
                        elapsedMs = 0;
                        setState(10);
                        break;
                    }
                    updateSelectable();
                    // Only a finished round advances; after a wrong pair the same board continues.
                    if (roundDone) {
                        roundDone = false;
                        roundStep++;
                        // The game ends after roundCount (3) rounds.
                        if (roundStep == roundCount) {
                            timeUsed = elapsedMs;

                            setState(10);
                            break;
                        }
                        loadRound(roundOrder[roundStep]);
                    }
                    setState(8);
                }
            }
            break;

            case 12:
                gCanvas.closeScreen();
                break;
        }
    }

    //Processes keypad input and forwards it into the active interaction state.
    public final void handleKey(int keys) {
        super.handleKey(keys);

        if (keys == 0) return;

        int key;
        if ((key = GameUtils.flagToKeyCode(keys)) == -1) {
            return;
        }
        switch (state) {
            case 8: {
                int num = key - 48;
                selectCell(num);
            }
            break;
        }
    }

    // Selects the 1-based selectable cell; a second pick is checked against the first.
    private void selectCell(int cellOneBased) {
        // Cell numbers are 1-based and limited to the current selectable count; other values are
        // ignored.
        if (!(cellOneBased > 0) || !(cellOneBased <= cellTotal)) return;
        // A pendingValue of 0 means no first pick is held.
        if (pendingValue == 0) {
            // First selection
            pendingValue = valueGrid[cellPositions[cellOneBased - 1][0]][cellPositions[cellOneBased - 1][1]];
            firstRow = cellPositions[cellOneBased - 1][0];
            firstCol = cellPositions[cellOneBased - 1][1];
            firstIndex = cellOneBased - 1;
        } else {
            // Second selection → check
            secondIndex = cellOneBased - 1;
            // Picking the same cell twice never matches, because 2v is even and 11 is odd.
            if (pendingValue + valueGrid[cellPositions[cellOneBased - 1][0]][cellPositions[cellOneBased - 1][1]] == 11) {
                // pair sums to eleven → remove both
                valueGrid[cellPositions[cellOneBased - 1][0]][cellPositions[cellOneBased - 1][1]] = -1;
                valueGrid[firstRow][firstCol] = -1;
                selectableGrid[cellPositions[cellOneBased - 1][0]][cellPositions[cellOneBased - 1][1]] = 0;
                selectableGrid[firstRow][firstCol] = 0;
                correctCount++;
                // Recomputes which cells are selectable and clears both highlights.
                updateSelectable();

                // whether any pair still exists
                boolean valid = false;
                // Looks for any pair of selectable numbers that still sums to 11.
                outer:
                for (int i = 0; i < cellTotal - 1; i++) {
                    for (int j = i + 1; j < cellTotal; j++) {
                        firstValue = valueGrid[cellPositions[i][0]][cellPositions[i][1]];
                        secondValue = valueGrid[cellPositions[j][0]][cellPositions[j][1]];
                        if (firstValue + secondValue == 11) {
                            valid = true;
                            break outer;
                        }
                    }
                }
                // The round ends when no pair remains or when cells 1 and 2 of the three-cell top
                // row are both cleared. Only the latter counts as a success.
                if (!valid || (valueGrid[0][1] == -1 && valueGrid[0][2] == -1)) {
                    nextTime = roundTime;
                    if (valueGrid[0][1] == -1 && valueGrid[0][2] == -1) {
                        roundResult = 1;
                    } else {
                        roundResult = 0;
                    }
                    // In the demo the state stays 3, so the script keeps running.
                    if (state != 3) setState(7);
                    roundDone = true;
                }
            } else {
                // wrong pair → feedback
                roundResult = 0;
                setState(7);
                // Set after entering state 7, which resets only elapsedTime, so the shorter delay
                // still applies.
                nextTime = roundTime >> 1;
            }
            pendingValue = 0;
        }
    }

    //Draws the number grid and the number-key markers.
    private void renderChoices(Graphics g) {
        // Draw triangular number grid
        int flipCount = 0;
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < r + 3; c++) {
                if (valueGrid[r][c] == -1) continue;
                // Centers a row of r + 3 cells. Example: boxWidth 240, cellGap 30, row 0 gives
                // (240 - 90) / 2 = 75.
                int rowOffset = (boxWidth - (r + 3) * cellGap) >> 1;
                // Frame 0 marks cells that are not selectable, frame 1 the selectable ones.
                if (selectableGrid[r][c] == 0) {
                    cellSprite.drawFrame(g, 0, super.boxX + rowOffset + c * cellGap, (super.boxY >> 2) + boardTop + r * rowGap, 0);
                } else {
                    cellSprite.drawFrame(g, 1, super.boxX + rowOffset + c * cellGap, (super.boxY >> 2) + boardTop + r * rowGap, 0);
                }

                if (gCanvas.lastLevel == 1 && selectableGrid[r][c] == 1) {
                    // hide mode: only flagged selectable numbers are shown

                    if (hiddenFlags[flipCount]) {
                        // flipCount follows the drawing order, top row first, which differs from
                        // the numbering order in cellPositions.
                        labelFont.drawText(g,
                                String.valueOf(valueGrid[r][c]),
                                super.boxX + rowOffset + c * cellGap + (cellGap >> 1),
                                (super.boxY >> 2) + boardTop + r * rowGap + (cellHeight >> 1), 3);
                    }
                    flipCount++;
                } else {
                    labelFont.drawText(g,
                            String.valueOf(valueGrid[r][c]),
                            super.boxX + rowOffset + c * cellGap + (cellGap >> 1),
                            (super.boxY >> 2) + boardTop + r * rowGap + (cellHeight >> 1), 3);
                }
            }
        }

        // Draw number-key markers on selectable cells
        for (int i = 0; i < cellTotal; i++) {
            // Same centering as the grid, based on the length of the cell's row.
            int cellBaseX = (boxWidth - (3 + cellPositions[i][0]) * cellGap) >> 1;
            int markX = super.boxX + cellBaseX + cellPositions[i][1] * cellGap;
            int markY = (super.boxY >> 2) + boardTop + cellHeight + cellPositions[i][0] * rowGap;
            if (firstIndex == i || secondIndex == i) {
                // Selected cell
                markSprite.drawFrameOffset(g, 6, markX, markY, 0);
            } else {
                markSprite.drawFrameOffset(g, 7, markX, markY, 0);
            }
            // Frames 0 to 5 of markSprite are the number marks for keys 1 to 6.
            markSprite.drawFrameOffset(g, i + 0, markX, markY, 0);
        }
    }

    // Loads the four number rows of the given round into valueGrid.
    private void loadRound(int round) {
        valueGrid = new int[4][6];
        for (int i = 0; i < 4; i++) {
            // Rows are shared with numberGrid, not copied; the freshly allocated inner arrays are
            // replaced here.
            valueGrid[i] = numberGrid[(round << 2) + i];
        }

        // Setup 6 valid cells (bottom row of triangle)
        cellTotal = 6;
        hiddenFlags = new boolean[cellTotal];
        for (int i = 0; i < 6; i++) {
            // At first only the odd positions are shown in hide mode.
            hiddenFlags[i] = i % 2 != 0;
        }
        // build cell position map
        selectableGrid = null;
        cellPositions = null;
        cellPositions = new int[6][2];
        selectableGrid = new int[4][6];
        for (int ci = 0; ci < 6; ci++) {
            // Only the bottom row starts selectable, numbered 1 to 6 from left to right.
            selectableGrid[3][ci] = 1;
            cellPositions[ci][0] = 3;
            cellPositions[ci][1] = ci;
        }
    }

    // Scans upward: a cell becomes selectable once both cells below it are cleared;
    // then rebuilds the list of selectable cells.
    private void updateSelectable() {
        // Row r + 1 has one more cell than row r, so c + 1 stays inside it. A sum of -2 is taken
        // to mean both cells below are cleared.
        for (int r = 2; r >= 0; r--) {
            for (int c = 0; c < r + 3; c++) {
                if (valueGrid[r + 1][c] + valueGrid[r + 1][c + 1] == -2 && valueGrid[r][c] != -1) {
                    selectableGrid[r + 1][c] = 0;
                    selectableGrid[r + 1][c + 1] = 0;
                    selectableGrid[r][c] = 1;
                }
            }
        }
        cellTotal = 0;
        // Numbering runs column by column, bottom row first within each column, so key numbers go
        // from left to right.
        for (int c = 0; c < 6; c++) {
            for (int r = 3; r >= 0; r--) {
                if (selectableGrid[r][c] == 1) {
                    cellPositions[cellTotal][0] = r;
                    cellPositions[cellTotal][1] = c;
                    cellTotal++;
                }
            }
        }
        firstIndex = -1;
        secondIndex = -1;
    }
}
