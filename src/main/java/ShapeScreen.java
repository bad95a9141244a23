/*
 * Runs a sixteen-round board puzzle. Each round draws a 7 by 7 or 9 by 9 grid from one row of a
 * decoded table, with walls and four middle openings around it. The player presses one of four
 * directions to match the row's answer code within 8000 ms. setupBox chooses sixteen table rows
 * into slots, mixing the two halves of the table by level. setState(5) lays out the board for
 * slots[roundIndex], update drives states 4, 5, 8 and 6, and handleKey scores the chosen
 * direction. State 3 is a two-page help whose second page highlights the marked cells.
 */
import javax.microedition.lcdui.Graphics;

public final class ShapeScreen extends MatchScreen {

    /**
     * Each row holds the answer direction at index 0, followed by size * size cell codes.
     */
    private int[][]     table;
    private int         size = 7;
    private int         puzzleRow = 0;
    private int         boardSize = 0;
    private int         gridX;
    private int         gridY;
    private Sprite      edgeSprite;
    private Sprite      tileSprite;
    private int         roundIndex;
    private int         cellStep;
    /**
     * 0 for the 7-wide tile frames, 7 for the 9-wide set.
     */
    private int tileOffset = 0;

    private int  edgeWidth = 0;
    private int  sideWidth = 0;
    private int  rightGap = 0;
    private int  bottomGap = 0;
    private int  edgeHeight = 0;
    /**
     * Table row used in each of the 16 rounds.
     */
    private int[] slots;

    public ShapeScreen(GameCanvas gameCanvas, byte mode) {
        super(gameCanvas, mode);
        GameCanvas.pageTextBase = 274;

        titleText 	= gCanvas.getString(286);
        bodyText  	= gCanvas.getString(48);
        playKeyMode 	= 5;
        gCanvas.loadSet(9);
        table = (int[][])GameUtils.decodeTable(
            GameUtils.rowsMode,
            273
        );
        setupBox();
    }

    public final void setupBox() {
        super.setupBox();
        roundIndex                = 0;
        maxValue 			= 16;
        answerTime 		= 8000L;
        // 8000 ms over 16 rounds gives totalTime 128000.
        totalTime = ((int)answerTime) * maxValue;
        this.slots = new int[16];
        // lastLevel 1 takes 6 slots from the first shuffle, lastLevel 2 takes 8, and any other
        // level takes 10. The remaining slots come from the second half of the table.
        int firstCount = (gCanvas.lastLevel == 1) ? 6 : (gCanvas.lastLevel == 2) ? 8 : 10;

        // take shuffled indices for the first slots.
        int secondCount = 16 - firstCount;
        int[] selected = (int[])GameUtils.shuffleSubset(table.length>>1, table.length>>1, table.length>>1);
        for(int i=0;i<firstCount;i++){
            this.slots[i] = selected[i];
        }

        // the remaining slots come from the second half of the table.
        for(int i=0;i<(table.length>>1);i++){
            selected[i] = i;
        }
        selected = (int[])GameUtils.shuffleSubset(table.length>>1, table.length>>1, table.length>>1);
        for(int i=0;i<secondCount;i++){
            // Adding table.length >> 1 moves each pick into the second half: with a 40-row table,
            // a pick of 3 becomes row 23.
            this.slots[(firstCount + i)] = selected[i] + (table.length>>1);
        }
        edgeSprite = new Sprite(575);
        tileSprite = new Sprite(193);
        cellStep = tileSprite.frameWidth(4);

        edgeHeight = edgeSprite.frameHeight(4);
        edgeWidth = edgeSprite.frameWidth(4);
        sideWidth = edgeSprite.frameWidth(6);
        // Each gap is half the size difference between a cell and the side or bottom edge frame,
        // plus 2, whichever of the two is larger. With cellStep 20 and sideWidth 14, rightGap is
        // 5.
        rightGap = ((cellStep > sideWidth) ? ((cellStep - sideWidth)>>1) + 2 : ((sideWidth - cellStep)>>1) + 2);
        bottomGap = ((cellStep > edgeHeight) ? ((cellStep - edgeHeight)>>1) + 2 : ((edgeHeight - cellStep)>>1) + 2);
        setState(0);
    }

    public final void render(Graphics graphics) {
        super.render(graphics);
        switch(state) {

            case 8:
                renderGauge(graphics);
                // The board is drawn without answer marks while the player chooses.
                drawBoard(graphics, this.puzzleRow, false);
                break;

            case 6:
                renderGauge(graphics);
                drawBoard(graphics, this.puzzleRow, true);
                renderToggle(graphics, centerX, centerY, roundResult);
                break;

            case 3:
                // Both help pages draw table row 0: plain on page 0, and on page 1 with answer
                // marks, a correct mark and a full gauge.
                switch(gCanvas.pageIndex) {

                    case 1:
                        drawBoard(graphics, 0, true);
                        renderToggle(graphics, centerX, centerY, 1);
                        renderGaugeAt(graphics, 100);
                        break;

                    case 0:
                        drawBoard(graphics, 0, false);
                        renderGaugeAt(graphics, 0);
                        break;

                }
                gCanvas.drawHelpPage(graphics);
                break;

        }
    }

    public final void setState(int newState) {
        super.setState(newState);
        switch(state) {
            case 5:
                selectLayout(roundIndex);
                break;

            case 8:
                durationMs  = answerTime;
                resetProgress();
                break;

            case 3:
                layout(3, 0);
                GameCanvas.pageCount = 2;
                selectLayout(0);
                break;

            case 4:
                layout(3, 0);
                break;

            case 6:
                timeUsed += elapsedMs;
                playResultSound(roundResult);
                // Results stay on screen for 2000 ms before the next round.
                durationMs = 2000L;
                resetProgress();
                break;

        }
    }

    public final void update() {
        super.update();
        handleKey(GameCanvas.keyFlags);
        switch(state) {

            case 4:
                setState(5);
                break;

            case 5:
                // roundIndex is raised after setState(5) has laid out slots[roundIndex]. Rounds
                // therefore use slots[0] to slots[15], and the 16th result leads to state 10.
                roundIndex++;
                setState(8);
                break;

            case 6:
                if(elapsedMs >= durationMs) {
                    setState(
                        roundIndex == 16 ? 10 : 5
                    );
                }
                break;

            case 8:

                // A timeout scores as a wrong answer.
                if(finished) {
                    roundResult = 0;
                    setState(6);
                }
                break;

            case 12:
                gCanvas.closeScreen();
                break;

        }
    }

    public final void handleKey(int keys) {
        super.handleKey(keys);
        if(keys==0)return ;
        int direction = -1;

        switch(state) {

            case 8:
                // The checks run in order and later matches overwrite earlier ones. With several
                // keys pressed, direction 0 wins, then 1, then 3, then 2.
                if ((keys & 0x1004) != 0)
                    direction = 2;
                if ((keys & 0x4008) != 0)
                    direction = 3;
                if ((keys & 0x401) != 0)
                    direction = 1;
                if ((keys & 0x10002) != 0)
                    direction = 0;

                // Keys outside these four groups leave the round running.
                if(direction == -1)return ;

                // Any recognised direction ends the round, but only a match with the row's answer
                // code raises correctCount.
                if(direction == table[puzzleRow][0]){
                    correctCount++;
                    roundResult = 1;
                    setState(6);
                }else{
                    roundResult = 0;
                    setState(6);
                }
                break;

        }
    }

    private void drawEdge(Graphics g, int x, int y, int edge) {

        g.setColor(0x228B22);
        // Wall bits 1, 2, 4 and 8 map to tile frames 1, 3, 0 and 2, each shifted by tileOffset for
        // the 9-wide set.
        switch(edge){

            // top
            case 1:
              tileSprite.drawFrameOffset(g,1+tileOffset, x, y, 0);
              break;

            case 4:
              tileSprite.drawFrameOffset(g,0+tileOffset, x, y, 0);
              break;

            case 8:
              tileSprite.drawFrameOffset(g,2+tileOffset, x, y, 0);
              break;

            case 2:
              tileSprite.drawFrameOffset(g,3+tileOffset, x, y, 0);
              break;

        }
    }

    private void drawBoard(Graphics g,int puzzleId, boolean showAnswer) {
        int drawX,drawY,cell;
        for(int y=0;y<size;y++){
            for(int x=0;x<size;x++){
                drawX = gridX + (x * cellStep);
                drawY = gridY + (y * cellStep);

                // Index 0 of the row is the answer code, so cells start at 1. With size 7, the
                // cell at x 2, y 3 reads index 24.
                cell = table[puzzleId][(y*size)+x+1];
                // Bit 0x10 marks answer cells, which get frame 5 only when showAnswer is set. All
                // other cells use the plain frame 4.
                if(showAnswer && ((cell & 0x10) != 0)){
                    tileSprite.drawFrameOffset(
                        g,
                        5+tileOffset,
                        drawX,
                        drawY,
                        0
                    );
                }else{
                    tileSprite.drawFrameOffset(
                        g,
                        4+tileOffset,
                        drawX,
                        drawY,
                        0
                    );
                }

                // strip the answer flag
                if (cell > 15)
                    cell &= 0xFFFFFFEF;

                // Once the 0x10 flag is cleared, each of the four low bits draws one wall piece on
                // the cell.
                if((cell&1) != 0) drawEdge(g,drawX,drawY,1);

                if((cell&2) != 0) drawEdge(g,drawX,drawY,2);

                if((cell&4) != 0) drawEdge(g,drawX,drawY,4);

                if((cell&8) != 0) drawEdge(g,drawX,drawY,8);
            }
        }

        // top and bottom walls.
        for(int x=0;x<size;x++){
            drawX = gridX + (x * cellStep);
            // The top border row sits one cell above the grid, and bottomY is one cell below its
            // last row.
            drawY = gridY + (-1 * cellStep);
            int bottomY = gridY + (size * cellStep);
            // The middle column, index 3 for size 7 or 4 for size 9, gets edge frames 4 and 5
            // instead of wall pieces. Frame 4 is bottom-anchored at gridY, so it sits directly
            // above the grid. Frame 5 starts bottomGap below the bottom border row, and both are
            // centred on the column.
            if(x != (size>>1)){
                drawEdge(g,drawX,drawY,1);
                drawEdge(g,drawX,bottomY,4);
            }else{
                edgeSprite.drawFrame(
                    g,
                    4,
                    drawX - ((edgeWidth - cellStep)>>1) + 1,
                    drawY + cellStep,
                    36
                );
                edgeSprite.drawFrame(
                    g,
                    5,
                    drawX - ((edgeWidth - cellStep)>>1) + 1,
                    bottomY + bottomGap,
                    20
                );
            }
        }

        // left and right walls.
        for(int y=0;y<size;y++){
            drawX = gridX + (-1 * cellStep);
            int rightX = gridX + (size * cellStep);
            drawY = gridY + (y * cellStep);
            // The middle row likewise gets frame 6, right-anchored at gridX so it ends at the
            // grid's left edge, and frame 7, which starts rightGap past the right border column.
            // Both are centred on the row.
            if(y != (size>>1)){
                drawEdge(g,drawX,drawY,2);
                drawEdge(g,rightX,drawY,8);
            }else{
                edgeSprite.drawFrame(
                    g,
                    6,
                    drawX + cellStep,
                    drawY - ((edgeHeight - cellStep)>>1) + 1,
                    24
                );
                edgeSprite.drawFrame(
                    g,
                    7,
                    rightX + rightGap,
                    drawY - ((edgeHeight - cellStep)>>1) + 1,
                    20
                );
            }
        }

        // centre tile.
        tileSprite.drawFrameOffset(
            g,
            6+tileOffset,
            gridX + (boardSize>>1) - (cellStep>>1),
            gridY - (cellStep>>1) + (boardSize>>1),
            0
        );
    }

    /**
     * Sets puzzleRow, size, the tile set and the grid origin for a round, which drawBoard and
     * handleKey then read. Rows the same length as row 0 are drawn 7 by 7, and any other length 9
     * by 9.
     */
    private void selectLayout(int round) {
        // round indexes slots, so it must be 0 to 15.
        puzzleRow = slots[round];

        // Calculate the n*n grid size.
        size = (table[puzzleRow].length == table[0].length) ? 7 : 9;

        // body cell size.
        cellStep = (size == 7) ? tileSprite.frameWidth(4) : tileSprite.frameWidth(11);

        // The 9-wide frames sit 7 above the 7-wide ones, so frame 11, used for that cellStep, is
        // the plain cell of the 9-wide set.
        tileOffset = (size == 7) ? 0 : 7;

        boardSize = size * cellStep;
        // The board is centred in the box: with boxWidth 200, size 7 and cellStep 20, gridX is
        // boxX + 30.
        gridX = boxX + ((boxWidth - size * cellStep)>>1);
        gridY = boxY + ((boxHeight - size * cellStep)>>1);
    }
}
