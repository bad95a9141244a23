/*
 * Runs a ten-round digit game. Each round shows a three-column grid of 9 or 12 digits that never
 * contains the round's answer digit, and the player types that missing digit before a 6000 ms
 * timer runs out. setupBox draws all ten answers up front. setState(5) builds each round:
 * prepareRound fills and shuffles cells, and layoutCells places them. update then moves through
 * states 5, 8 and 6, and handleKey scores the typed digit. From round 5 the cells may swap every
 * 600 ms, and from round 7 the grid grows to 12 cells. State 3 is a two-page help whose second
 * page shows the answer.
 */
import javax.microedition.lcdui.Graphics;

public final class DigitChoiceScreen extends MatchScreen {

    private Sprite  cellSprite;
    private BitmapFont font;
    private int     cellCount;
    /**
     * Answer digit for each of the ten rounds, indexed by roundIndex and filled once in setupBox.
     */
    private int[]   digits;
    private long    swapTimer;
    private boolean swapEnabled;
    /**
     * Digit drawn in the answer cell, or -1 to leave it empty.
     */
    private int     shown;
    /**
     * Grid digits, cellCount long, read column by column by drawGrid.
     */
    private int[]   cells;
    private int     answer;
    private int     gridLeft;
    private int     gridTop;
    private int     cellSize;
    private int     roundIndex;

    public DigitChoiceScreen(GameCanvas gameCanvas, byte mode) {
        super(gameCanvas, mode);
        digits 		= new int[10];
        titleText 	= gCanvas.getString(285);
        bodyText  	= gCanvas.getString(45);
        playKeyMode 	= 1;

        cellSprite = new Sprite(555);
        setupBox();
    }

    public final void dispose() {
        super.dispose();
        font = null;
    }

    public final void setupBox() {
        super.setupBox();
        GameCanvas.pageTextBase = 272;

        font = new BitmapFont(934,935);

        // set the digits in each index and shuffle them.
        for(int i=0;i<digits.length;i++){
            // Each draw is kept in 0 to 9. When a draw equals the previous round's digit, adding 7
            // mod 10 changes it, so 3 after 3 becomes 0 and two rounds in a row never share an
            // answer. Repeats further apart can still happen.
            digits[i] = GameUtils.randomInRange(0, 9) % 10;
            if(i>0){
                if(digits[i] == digits[i-1]){
                    digits[i] = (digits[i] + 7) % 10;
                }
            }
        }

        shown 	= -1;
        answer 	= -1;
        correctCount 	= 0;
        // 6000 ms per round over 10 rounds gives totalTime 60000.
        answerTime 	= 6000L;
        maxValue 	= 10;
        totalTime 	= ((int)answerTime) * maxValue;

        setState(0);
    }

    private void layoutCells() {
        cellSize = cellSprite.frameOffsets[2];

        // The grid has three columns and cellCount / 3 rows, centred in the box. The subtraction
        // binds before the shift, so with boxHeight 200, cellSize 40 and 12 cells, gridTop is boxY
        // + 20.
        gridLeft = boxX + (boxWidth >> 1) - ((cellSize*3)>>1);
        gridTop  = boxY + (boxHeight - (cellSize * (cellCount/3) )>>1);

    }

    public final void render(Graphics graphics) {
        super.render(graphics);
        switch(state) {

            case 5:
                renderGauge(graphics);
                drawGrid(graphics);
                break;

            case 8:
                renderGauge(graphics);
                drawGrid(graphics);
                break;

            case 3:
                drawGrid(graphics);

                // Page 1 shows the answer filled in with a correct mark and a full gauge. Page 0
                // shows the empty puzzle.
                if(gCanvas.pageIndex == 1) {
                    renderToggle(graphics, centerX, centerY, 1);
                    renderGaugeAt(graphics, 100);
                }else renderGaugeAt(graphics, 0);
                gCanvas.drawHelpPage(graphics);
                break;

            case 6:
                renderGauge(graphics);
                drawGrid(graphics);
                renderToggle(graphics, centerX, centerY, roundResult);
                break;

        }
    }

    public final void update() {
        super.update();
        // Keys are handled before the state switch, so an answer in state 8 reaches state 6 in the
        // same frame.
        handleKey(GameCanvas.keyFlags);
        switch(state) {

            case 4:
                setState(5);
                break;

            // State 5 lasts one frame: setState(5) has already built the round, and state 8 starts
            // its timer.
            case 5:
                setState(8);
                break;

            case 6:
                // Results stay on screen for the 1000 ms set in setState(6). roundIndex then
                // counts the finished round, and after the tenth the game moves to state 10.
                if(elapsedMs >= durationMs) {
                    roundIndex++;
                    setState(
                        roundIndex == 10 ? 10 : 5
                    );
                }
                break;

            case 8:
                if(this.swapEnabled){
                    this.swapTimer += GameCanvas.frameTime;
                    // swapTimer is reset to zero rather than reduced, so any time past 600 ms is
                    // dropped.
                    if(this.swapTimer >= 600L){
                        int first = GameUtils.randomInRange(0, 9) % cellCount;
                        // For a non-negative random value the offset lies in 1 to cellCount - 1.
                        // So second never equals first, and each swap moves two different cells.
                        int offset = GameUtils.randomInRange(0, 9) % (cellCount-1)+1;
                        int second = (first + offset)%cellCount;

                        int temp = cells[second];
                        cells[second] = cells[first];
                        cells[first] = temp;

                        this.swapTimer = 0L;
                    }
                }
                // A timeout scores as a wrong answer.
                if(finished) {
                    roundResult = 0;
                    setState(6);
                }
                break;

            case 3:
                switch(gCanvas.pageIndex) {

                    case 1:
                        shown = answer;
                        break;

                    case 0:
                        shown = -1;
                        break;

                }
                break;

            case 12:
                gCanvas.closeScreen();
                break;
        }
    }

    public final void setState(int newState) {
        // super.setState runs first, so both this switch and the state check in prepareRound see
        // the new state.
        super.setState(newState);
        switch(state) {
            case 5:
                // prepare shuffled round digits.
                shown = -1;
                answer = -1;
                // prepareRound must run before layoutCells, which reads the cellCount it sets.
                prepareRound();

                // layout selectable cells for this round.
                layoutCells();
                break;

            case 8:
                // initialize progress for data entry.
                durationMs  = answerTime;
                resetProgress();
                break;

            case 3:
                // The help uses a random round from 4 to 9 as its answer index. prepareRound sees
                // state 3 and keeps 9 cells.
                roundIndex = GameUtils.randomInRange(4, 9);
                prepareRound();
                layout(2, 0);
                layoutCells();
                GameCanvas.pageCount = 2;
                break;

            case 4:
                layout(2, 0);
                roundIndex = 0;
                break;

            case 6:
                // timeUsed adds up the time each round took before it ended.
                timeUsed += elapsedMs;
                playResultSound(roundResult);
                durationMs = 1000L;
                resetProgress();
                break;

        }
    }

    private void drawGrid(Graphics g) {
        int index 		= 0;
        // Rows per column: 3 for 9 cells, 4 for 12.
        int iterations 	= (cellCount == 9) ? 3 : 4;
        // The outer loop walks columns, so cells fill each column top to bottom. With 12 cells,
        // column 1, row 2 shows cells[6].
        for(int x=0;x<3;x++){
            for(int y=0;y<iterations;y++){
                int drawX = gridLeft + (x*cellSize);
                int drawY = gridTop + (y*cellSize);
                cellSprite.drawFrameOffset(
                    g,
                    1,
                    drawX,
                    drawY,
                    Graphics.TOP|Graphics.LEFT
                );
    			font.drawText(g,new StringBuffer().append("").append(cells[index]).toString(), drawX + (cellSize>>1), drawY + (cellSize>>1), 3);
                index++;
            }
        }
        int ansDrawX = boxX + ((boxWidth - cellSize)>>1);
        // The answer cell is centred horizontally in the box. Vertically its middle sits halfway
        // between the box bottom and screenHeight - lineGap, which is why half a cell is
        // subtracted.
        int ansDrawY = boxY + boxHeight + ((lineGap + GameCanvas.screenHeight - lineGap*2 - boxY - boxHeight)>>1) - (cellSize>>1);
        cellSprite.drawFrameOffset(
            g,
            0,
            ansDrawX,
            ansDrawY,
            Graphics.TOP|Graphics.LEFT
        );
        if(shown > -1){
			font.drawText(g,new StringBuffer().append("").append(shown).toString(), ansDrawX + (cellSize>>1), ansDrawY + (cellSize>>1), 3);
        }
    }

    private void prepareRound() {
        this.swapEnabled = false;

        // check difficulty level by round number.
        int roundPercent = (roundIndex*100)/10;
        // roundPercent is roundIndex * 10. Rounds 0 to 4 stay plain, 5 and 6 add swapping, and 7
        // onward use 12 cells. Level 1 uses 12 cells throughout, so its rounds 5 and 6 both swap
        // and use 12 cells.
        cellCount = 9;
        if(level == 1){
            cellCount = 12;
        }
        if(roundPercent >= 70){
            // use 12 cells for harder digit sets.
            cellCount = 12;
        }else if(roundPercent >= 50){
            // enable periodic swapping of cells.
            this.swapEnabled = true;
        }
        this.swapTimer = 0L;

        // state 3 always uses 9 cells.
        if(state == 3){
            cellCount = 9;
        }

        // remove the answer digit from pool.
		cells = new int[cellCount];
        // The nine digits other than the answer fill cells[0] to cells[8], which is the whole grid
        // when there are 9 cells.
        int count = 0;
		for(int i = 0; i < 10; i++) {
            if(i != digits[roundIndex]){
                cells[count] = i;
                count++;
            }
		}

        // fill hard levels with random digits.
        if(cellCount == 12){
            for(int i=count;i<cellCount;i++){
                int digit = GameUtils.randomInRange(0, 9) % 10;
                if(digit == digits[roundIndex]){
                    // A filler equal to the answer is moved by 1 to 9 places mod 10, so it can
                    // never be the answer.
                    digit = (digit + (1+GameUtils.randomInRange(0, 9)%9))%10;
                }
                cells[i] = digit;
            }
        }

        // shuffle the digit pool.
        for(int i=0;i<cellCount;i++){
            // Each position is swapped with a randomly chosen one.
            int randomIndex = GameUtils.randomInRange(0, 9) % cellCount;

            int temp = cells[randomIndex];
            cells[randomIndex] = cells[i];
            cells[i] = temp;
        }

        // answer is the digit for this round.
        answer = digits[roundIndex];

	}

    public final void handleKey(int keys) {
        super.handleKey(keys);
        if(keys == 0) return ;

        int key = GameUtils.flagToKeyCode(keys);
        if(key == -1)return ;

        switch(state) {

            case 8:
                // Key codes are character codes, so '7' (55) gives 7. Any recognised key ends the
                // round, and its digit appears in the answer cell.
                shown = (key-48);
                if(shown == answer){
                    correctCount++;
                    roundResult = 1;
                }else roundResult = 0;
                setState(6);
                break;

        }
    }

}
