/*
 * Runs a number-sum grid puzzle screen. It loads a grid from a resource record or from saved data,
 * derives a clue total for each non-open cell from the answers of the open cells after it across
 * and down, and lets the player move a cursor and enter digits until every mark equals its answer.
 * The host calls update, paint and handleKey; a byte state set through setState steers all three
 * through a message screen, a reload, a sliding intro, play, a short win pause, a win panel, a
 * timed screen and closing. Cell data lives in flat row-major arrays addressed through cellIndex.
 * The static runSums table encodes each cell's kind: 0 in both directions for an open cell, -1 for
 * a direction without a clue, and a positive total for a clue. serialize writes the same byte
 * layout that loadPuzzle reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen2
{
    /**
     * Created only on entering state 7; update and paint in that state delegate to it.
     */
    private TimedScreen timedScreen;
    private GameCanvas canvas;
    /** 遊戲難度:簡單(=0)、普通(=1)、困難(=2) */
    private byte difficulty;
    /**
     * Only setState writes this, and update, paint and handleKey all switch on it; states 1 and 5
     * act as one-update transitions.
     */
    private byte state;

    /**
     * Static, so whether digit entry is active carries over between instances of this screen.
     */
    private static boolean inputMode = false;
    /**
     * Holds the digit picked by the current key only until it is stored in cellMarks, then is
     * reset to -1.
     */
    private int pendingDigit = 0;

    /**
     * Row count at index 0 and column count at index 1, taken from the first two bytes of the
     * puzzle data.
     */
    private int[] gridDims = new int[2];
    /**
     * The player's digit per cell in row-major order; 0 means empty and -1 means cleared, and
     * paintCells shows neither.
     */
    private byte[] cellMarks;
    /**
     * Correct digit per open cell and 0 for every edge or clue cell, so the win check can compare
     * the whole array with cellMarks.
     */
    private byte[] cellAnswers;
    /**
     * Indexed [direction][cell], with 0 for across and 1 for down; static, so every instance and
     * the static isOpen and isBlocked read the same table.
     */
    private static int[][] runSums;
    
    /**
     * Column at index 0 and row at index 1, the reverse of the order used in gridDims.
     */
    private int[] cursor = new int[2];
    
    /**
     * Cells are square, and both sides come from the cursor sprite's size.
     */
    private int cellWidth;
    private int cellHeight;
    private int cellSize;
    
    /**
     * Public so the host can read it; restoring replaces it with the last byte of the saved data.
     */
    public int hintsLeft = 3;
    
    private boolean solved = false;
    
    private int gridX;
    private int gridY;
    private int crossSprite;
    private int emptyHintSprite;
    private int zeroSprite;
    private int cellBgSprite;
    private int cellOverlaySprite;
    private int cursorSprite;
    private int cursorInputSprite;
    private BitmapFont largeFont;
    private BitmapFont smallFont;
    private Sprite animTiles;
    private Sprite frameTiles;
    private Sprite buttonTiles;
    /**
     * One frame per intro step; update slides frames 0 to 2 across the board in turn.
     */
    private Sprite introTiles;
    private int animStep;
    /**
     * The x position of the intro frame's left edge, recomputed on each update in state 6.
     */
    private int animOffset;
    private int spareCounter = 0;
    /** (繪製)邊線距離 */
    private int margin = 8;
    /** (繪製)面板左上角x軸位置 */
    private int boardLeft = 0;
    /** (繪製)面板左上角y軸位置 */
    private int boardTop = 0;
    /** (繪製)面板的寬度 */
    private int boardWidth;
    /** (繪製)面板的高度 */
    private int boardHeight;
    /** 開場與過關時顯示的訊息框 */
    private MenuItem messageBox;
    /** (傳入)是否還原之前的遊戲狀態 */
    private boolean restored = false;
    /** (解完後)等待計時 */
    private int elapsed = 0;
    /** (解完後)等待時間上限 */
    private int waitLimit = 1500;
    /** (繪製)中心x軸位置 */
    private int centerX;
    /** (繪製)中心y軸位置 */
    private int centerY;
    /** (繪製)解完時圖示的畫格選擇 */
    private int animFrame = 1;
    /** (繪製)標題文字的x軸位置 */
    private int titleX = 0;
    /** (繪製)標題文字的y軸位置 */
    private int titleY = 0;
    /** (繪製)標題文字的寬度 */
    private int titleWidth = 0;
    /** (繪製)大字型的高度 */
    private int numberTextHeight = 0;
    /** (繪製)系統字型的高度 */
    private int fontHeight = 0;
    /** 已使用提示而揭曉答案的格子索引 */
    private int[] hintedCells = new int[] { -1, -1, -1 };
    /** 開場動畫每段的時間長度 */
    private long stepDuration = 0;
    /** 開場動畫計時 */
    private int animTimer = 0;

    /**
     * 構造函數：初始化遊戲數據
     * @param gameCanvas 遊戲畫布的引用
     * @param level 遊戲難度
     * @param restore 是否需要還原遊戲狀態
     */
    public PuzzleScreen2(GameCanvas gameCanvas, byte level, boolean restore)
    {
        canvas = gameCanvas;
        difficulty = level;

        GameCanvas.subState = 0;
        gameCanvas.loadSet(8);
        gameCanvas.loadSet(8);

        largeFont = new BitmapFont(937, 938);
        smallFont = new BitmapFont(945, 943);

        // Must be set before loadPuzzle, which reads it to choose between a random resource record
        // and canvas.deckData.
        this.restored = restore;

        // loadPuzzle fills gridDims, so the grid placement and title position below depend on it
        // running first.
        loadPuzzle();

        crossSprite = canvas.allocId(259, -1, 1, false);
        emptyHintSprite = canvas.allocId(260, -1, 1, false);
        zeroSprite = canvas.allocId(261, -1, 1, false);
        cellBgSprite = canvas.allocId(262, -1, 1, false);
        cellOverlaySprite = canvas.allocId(263, -1, 1, false);
        cursorSprite = canvas.allocId(264, -1, 1, false);
        cursorInputSprite = canvas.allocId(265, -1, 1, false);

        animTiles = new Sprite(912);
        frameTiles = new Sprite(504);

        buttonTiles = new Sprite(521);

        introTiles = new Sprite(684);

        cellSize = canvas.imageSize(cursorSprite, -1, 0, 0);

        cellHeight = cellSize;
        cellWidth = cellHeight;

        // 將網格置中
        gridX = gameCanvas.getWidth() - gridDims[0] * cellWidth >> 1;
        // For example, a 352-pixel canvas, 6 cells and 40-pixel cells give (352 - 240) >> 1 = 56.
        gridY = gameCanvas.getHeight() - gridDims[1] * cellHeight >> 1;

        // The cursor starts at column 2, row 2; state 2 moves it to the first open cell when that
        // one is not open. Moves later refuse to leave open cells.
        cursor[0] = 2;

        boardLeft = (boardTop = margin);
        // With a margin of 8 this is 352 - 16 - 8 = 328; boardHeight also subtracts the HUD height
        // from the screen height.
        boardWidth = (352 - (margin << 1) - margin);
        boardHeight = (GameCanvas.screenHeight - (margin << 1) - GameCanvas.hudHeight);

        centerX = (boardLeft + (boardWidth >> 1));
        // The win-pause icon is drawn at this point; with the default margin, centerX = 8 + 164 =
        // 172.
        centerY = (boardTop + (boardHeight >> 1));

        elapsed = 0;
        cursor[1] = 2;

        // Measured once because paint places the hint count just past the right end of this
        // centred title.
        titleWidth = GameCanvas.titleFont.stringWidth(canvas.getString(341));

        titleX = (boardLeft + (boardWidth >> 1));
        // Because + binds tighter than >>, this works out to gridY >> 1; for a gridY of 100 the
        // title sits at y 50.
        titleY = (boardTop + (gridY - boardTop) >> 1);

        GameCanvas.setSoftKeys(-1, 1);
        GameCanvas.pageTextBase = 337;

        numberTextHeight = largeFont.lineHeight;
        // paint uses both heights to centre the large hint-count digits vertically against the
        // title line.
        fontHeight = GameCanvas.titleFont.lineHeight;

        GameCanvas.setSoftKeys(-1, 1);

        // A fresh screen opens on the message screen. A restored game skips the message and the
        // intro and goes straight to play, with the subState value the message screen sets when it
        // is left.
        if (!this.restored)
        {
            setState((byte) 0);
        }
        else
        {
            GameCanvas.subState = 6;
            setState((byte) 2);
        }
    }

    /**
     * 釋放資源
     */
    public final void release()
    {
        // After this, every drawing and key handler fails on the null arrays. runSums is static,
        // so other instances lose it as well.
        cellAnswers = null;
        cellMarks = null;
        runSums = null;
        gridDims = null;
        cursor = null;
    }

    /**
     * 載入謎題與隨機取得其中一題
     * 從資源文件中加載謎題，根據難度選擇合適的謎題
     */
    private void loadPuzzle()
    {
        // The chosen resource must hold records up to the largest index this can return.
        int randomIndex = GameUtils.randomInRange(0, 99);

        // Exceptions are caught and ignored below, so bad data leaves the grid filled only up to
        // the failing read.
        try
        {
            ByteArrayInputStream stream;
            if (!this.restored)
            {
                // 根據難度加載相應的謎題數據
                if (difficulty == 0)
                {
                    // A record holds two dimension bytes plus one byte per cell outside row 0 and
                    // column 0, so recordSize must equal 2 + (rows - 1) * (cols - 1).
                    stream = new ByteArrayInputStream(readPuzzleBytes(randomIndex, 18, 0));
                }
                else if (difficulty == 1)
                {
                    stream = new ByteArrayInputStream(readPuzzleBytes(randomIndex, 27, 1));
                }
                else
                {
                    stream = new ByteArrayInputStream(readPuzzleBytes(randomIndex, 38, 2));
                }
            }
            else
            {
                // 恢復之前保存的遊戲狀態
                stream = new ByteArrayInputStream(canvas.deckData);
            }

            // 讀入資料、取出Dimensions、數字
            DataInputStream input = new DataInputStream(stream);
            int i;
            int j;
            gridDims[0] = input.readByte();
            gridDims[1] = input.readByte();

            cellMarks = new byte[totalCells()];
            cellAnswers = new byte[totalCells()];
            // Assigning a fresh static table here replaces the one that every instance reads.
            runSums = new int[2][totalCells()];

            // Row 0 and column 0 are blocked first, which is why the loops below start at 1 and
            // only interior cells use data bytes.
            markEdges();

            for (i = 1; i < gridDims[0]; i++)
            {
                for (j = 1; j < gridDims[1]; j++)
                {
                    int idx = cellIndex(i, j);
                    byte value;
                    // A byte of -1 marks a non-open cell; serialize writes it as 255, whose low
                    // eight bits read back as -1.
                    if ((value = input.readByte()) != -1)
                    {
                        // 數據格式：十位數是正確答案，個位數是標記數字
                        int mark = value % 10;
                        // For example, a byte of 73 gives answer 7 with 3 entered, and 70 gives
                        // answer 7 with nothing entered.
                        int answer = value / 10;
                        cellAnswers[idx] = ((byte)answer);
                        cellMarks[idx] = ((byte)mark);
                    }
                    else
                    {
                        // 這個格子被禁用(不可用)
                        blockCell(idx);
                    }
                }
            }

            if (restored)
            {

                // The saved data ends with the remaining hint count, which is read from the array
                // directly rather than from the stream.
                hintsLeft = canvas.deckData[(canvas.deckData.length - 1)];

            }

            stream.close();
            // Clue totals need every answer in place, so this must run after the whole grid has
            // been read.
            computeSums();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * 從資源中讀取特定的謎題數據
     * @param index 謎題索引
     * @param recordSize 每道謎題的位元組數
     * @param level 謎題難度級別:簡單(=0)/普通(=1)/困難(=2)
     * @return 謎題的原始字節數據
     */
    private byte[] readPuzzleBytes(int index, int recordSize, int level)
    {
        byte[] source;
        if (level == 0)
        {
            source = canvas.loadResource(275);
        }
        else if (level == 1)
        {
            source = canvas.loadResource(276);
        }
        else
        {
            source = canvas.loadResource(277);
        }

        // Copies record number index, which starts at byte index * recordSize; index 4 with a size
        // of 27 covers bytes 108 to 134.
        byte[] record = new byte[recordSize];

        for (int j = 0; j < recordSize; j++)
        {
            record[j] = source[(index * recordSize + j)];
        }

        return record;
    }

    /**
     * 獲取指定位置的正確答案
     * 用於獲取某個單元格的正確數字答案，如果單元格不可輸入則返回-1
     * @param index 單元格索引
     * @return 正確答案，如果單元格不可輸入則返回-1
     */
    private int cellAnswer(int index)
    {
        // Keeps clue and edge cells from reporting their stored 0 as an answer.
        if (!isOpen(index))
        {
            return -1;
        }

        return cellAnswers[index];
    }

    /**
     * 將行列坐標轉換為一維索引
     * @param row 行號
     * @param col 列號
     * @return 對應的一維索引
     */
    private int cellIndex(int row, int col)
    {
        // 行數*列寬 + 列數
        return row * gridDims[1] + col;
    }

    /**
     * 獲取指定單元格的右側相鄰單元格
     * @param idx 當前單元格索引
     * @return 右側單元格索引，如果已在最右側則返回-1
     */
    private int rightOf(int idx)
    {
        // 若在最右側就回傳-1
        if ((idx + 1) % gridDims[1] == 0)
        {
            // With 6 columns, idx 11 gives (11 + 1) % 6 == 0, so it is the last cell of row 1 and
            // has no right neighbour.
            return -1;
        }
        // 普通情況下回傳右邊的格子
        return idx + 1;
    }

    /**
     * 獲取指定單元格的下方相鄰單元格
     * @param idx 當前單元格索引
     * @return 下方單元格索引，如果已在最底部則返回-1
     */
    private int belowOf(int idx)
    {
        // 回傳下一行的格子(注意不要超過總格子數)
        if ((idx + gridDims[1]) >= totalCells())
        {
            // In a 6 by 6 grid, 31 + 6 = 37 lies past the 36 cells, so a bottom-row cell has no
            // neighbour below.
            return -1;
        }
        return idx + gridDims[1];
    }

    /**
     * 獲取網格的總單元格數量
     * @return 總單元格數量
     */
    private int totalCells()
    {
        return gridDims[0] * gridDims[1];
    }

    /**
     * 獲取指定位置的標記數字
     * 用於遊戲邏輯中，獲取用戶輸入的數字
     * @param idx 單元格索引
     * @return 標記的數字，如果單元格不可輸入則返回-1
     */
    private byte cellDigit(int idx)
    {
        // An open cell returns its stored mark unchanged, so a cleared cell also yields -1;
        // serialize turns that into 0.
        if (!isOpen(idx))
        {
            return -1;
        }
        // 回傳現在的數字
        return cellMarks[idx];
    }

    /**
     * 獲取指定提示區域的總和
     * @param dir 方向(0:橫向, 1:縱向)
     * @param idx 單元格索引
     * @return 提示區域的總和，不是提示格時返回-1
     */
    private int regionSum(int dir, int idx)
    {
        // Keeps open cells, whose entries are 0, from being read as clue cells.
        if (!hasRegion(idx))
        {
            return -1;
        }

        // fill == -1 => 0; fill == 0 => 0; fill > 0 => fill
        if (runSums[dir][idx] <= 0)
        {
            return 0;
        }

        // paintCells takes 0 to mean no clue in this direction and draws a sprite in place of a
        // number.
        return runSums[dir][idx];
    }

    /**
     * 標記網格邊緣為不可用區域
     * 將網格的上方和左方邊緣設置為不可用
     */
    private void markEdges()
    {
        // 對左方的格進行設定為blocked(左上=>左下)
        for (int i = 0; i < gridDims[0]; i++)
        {
            blockCell(cellIndex(i, 0));
        }
        // 對上方的格進行設定為blocked(左上=>右上)
        for (int i = 0; i < gridDims[1]; i++)
        {
            // Cell 0 is blocked by both loops; blockCell only writes fixed values, so repeating it
            // changes nothing.
            blockCell(cellIndex(0, i));
        }
    }

    /**
     * 將指定單元格設置為不可用
     * 標記單元格為不可用狀態，不顯示內容，不可輸入
     * @param idx 單元格索引
     */
    private void blockCell(int idx)
    {
        // 標記為不可用
        runSums[0][idx] = -1;
        // Setting -1 in both directions makes isOpen false and isBlocked true, until computeSums
        // overwrites a direction with a total.
        runSums[1][idx] = -1;
        // Zeroed marks and answers let the win check match these cells with no special case.
        cellMarks[idx] = 0;
        cellAnswers[idx] = 0;
    }

    /**
     * 計算所有提示區域的總和
     * 通過掃描網格，找出所有連續的輸入區域並計算其總和
     */
    private void computeSums()
    {
        // Only non-open cells can hold clues: each gets an across total from the open cells to its
        // right and a down total from the open cells below it.
        for (int i = 0; i < totalCells(); i++)
        {
            // 若不是可輸入的格子
            if (!isOpen(i))
            {
                // sum橫向和縱向的值
                sumRun(0, i);
                sumRun(1, i);
            }
        }
    }

    /**
     * 計算指定方向上的連續數字總和
     * 計算從指定位置的下一格開始，在指定方向上的連續可輸入格的答案總和
     * @param dir 方向(0:橫向, 1:縱向)
     * @param idx 起始單元格索引
     */
    private void sumRun(int dir, int idx)
    {
        // The run ends at a row end or the grid bottom, where rightOf or belowOf returns -1, or at
        // the first non-open cell; i > 0 also stops at index 0, which markEdges always blocks.
        int cells = 0;
        int sum = 0;
        // 從起點開始依方向累計連續可輸入格的答案
        for (int i = dir == 0 ? rightOf(idx) : belowOf(idx); i > 0 && isOpen(i); i = dir == 0 ? rightOf(i) : belowOf(i))
        {
            cells++;
            sum += cellAnswer(i);
        }

        // 至少兩格且有合法 sum 才視為一段 run
        if (cells > 1 && sum > 0)
        {
            // For example, a clue cell followed across by open cells with answers 3 and 5 gets 8;
            // a run of one cell leaves -1, so that direction shows no clue.
            runSums[dir][idx] = sum;
        }
    }

    /**
     * 判斷指定單元格是否為禁用狀態
     * @param idx 單元格索引
     * @return 是否禁用
     */
    private static boolean isBlocked(int idx)
    {
        // When reached from paintCells or moveCursor, this decides only for index 0 and the last
        // index, because hasRegion already holds for every other non-open cell.
        return (runSums[0][idx] == -1) && (runSums[1][idx] == -1);
    }

    /**
     * 判斷指定單元格是否為提示區域
     * @param idx 單元格索引
     * @return 是否為提示區域
     */
    private boolean hasRegion(int idx)
    {
        // Since isValidRegion counts a -1 direction, every non-open cell other than the first and
        // last index passes, even with no total in either direction.
        return isValidRegion(1, idx) || isValidRegion(0, idx);
    }

    /**
     * 判斷指定單元格是否可輸入
     * @param idx 單元格索引
     * @return 是否可輸入
     */
    private static boolean isOpen(int idx)
    {
        // 橫向與縱向都沒有提示也沒被禁用時即為可輸入
        return (runSums[0][idx] == 0) && (runSums[1][idx] == 0);
    }

    /**
     * 更新遊戲狀態
     * 根據當前狀態執行相應的更新邏輯
     */
    public final void update()
    {
        // Called once per frame; only states 1, 3, 5, 6 and 7 change anything here.
        switch (state)
        {
            // 開場訊息畫面
            case 0:
                break;
            // 載入題目
            case 1:
                // Loads a new random puzzle that replaces the one the constructor read, before the
                // intro starts.
                loadPuzzle();
                setState((byte) 6);
                break;
            // 遊戲進行中
            case 2:
                break;
            // 解完後等待
            case 3:
                // elapsed is reset by setState(3); with a frameTime of 50, the pause lasts 30
                // updates before the win panel.
                elapsed += GameCanvas.frameTime;
                if (elapsed >= waitLimit)
                {setState((byte) 4);}
                break;
            // 過關畫面
            case 4:
                break;
            // 返回主選單
            case 5:
                canvas.closeScreen();
                break;
            // 開場動畫
            case 6:
                // animTimer stops growing at stepDuration (1500), and reaching 1500 also ends the
                // slide below.
                if (animTimer < stepDuration)
                {
                    animTimer += GameCanvas.frameTime;
                }

                // 以二次曲線計算圖片由右滑入中央、再向左滑出的位移
                if (animTimer < 1500)
                {
                    // step runs from about -107 at the start, through 0 at 750, to about 107 at
                    // the end; eased is its square over 10, so the frame slows into the centre and
                    // speeds up on the way out.
                    int step = (animTimer - 750) / 7;
                    int eased = step * step / 10;
                    int distance = (eased * (352 + introTiles.frameWidth(animStep)) >> 1) / 1000;
                    // At 750 the offset is (352 - w) / 2, centring a frame of width w: with w =
                    // 200 it is 76. At time 0, eased is 1144 and distance is (1144 * 552 >> 1) /
                    // 1000 = 315, giving 391, past the right edge. After 750 the distance is
                    // subtracted.
                    animOffset = ((352 + introTiles.frameWidth(animStep) >> 1) - introTiles.frameWidth(animStep)) + (animTimer < 750 ? distance : -distance);
                    break;
                }

                // 還有下一段動畫
                if (animStep < 2)
                {
                    // Three intro frames, steps 0 to 2, each get a full 1500-unit slide.
                    animStep += 1;
                    stepDuration = 1500;
                    animTimer = 0;
                    break;
                }

                // 動畫結束，進入遊戲
                setState((byte) 2);

                break;
            // 計時畫面
            case 7:
                timedScreen.update();
                break;
        }
    }

    /**
     * 設置遊戲狀態
     * 根據狀態切換遊戲畫面和設置相應的界面元素
     * @param state 目標遊戲狀態
     */
    public final void setState(byte state)
    {
        // The state is stored first, then any one-time entry work runs; states 1 and 5 need none,
        // and update acts on them next.
        this.state = state;
        switch (state)
        {
            // 開場訊息畫面
            case 0:
                GameCanvas.setSoftKeys(0, 1);
                canvas.layoutScreen();
                // The body joins two strings with a newline and fills the panel below the title
                // line, leaving a 4-pixel gap.
                messageBox = new MenuItem(canvas.bodyFont, new StringBuffer().append(canvas.getString(337)).append("\n").append(canvas.getString(342)).toString(), canvas.panelX, canvas.panelY + GameCanvas.titleFont.lineHeight + 4, canvas.panelWidth, canvas.panelHeight - GameCanvas.titleFont.lineHeight - 4, 3);
                break;
            // 遊戲進行中
            case 2:
                // k walks the grid row by row, with k = row * columns + column; with 6 columns, k
                // = 7 puts the cursor at row 1, column 1, and the scan stops at the first open
                // cell.
                for (int k = 0; !isOpen(cellIndex(cursor[1], cursor[0])); k++)
                {cursor[1] = k / gridDims[1]; cursor[0] = k % gridDims[1];}
                GameCanvas.setSoftKeys(-1, 1);
                canvas.playMusic(4);
                break;
            // 解完後等待
            case 3:
                // Restarts the pause timer that update counts up to waitLimit.
                elapsed = 0;
                canvas.playMusic(1);
                break;
            // 過關畫面
            case 4:
                GameCanvas.setSoftKeys(0, -1);
                canvas.stopSound();
                canvas.playMusic(3);
                // The win panel is drawn with these sprites, which the menu may have released.
                canvas.loadIconSprite();
                canvas.loadCursorSprite();
                // The text box spans x 16 to 336 and stops half a frame-7 tile above the bottom of
                // the 83-pixel scroll panel that paint draws.
                messageBox = new MenuItem(GameCanvas.titleFont, canvas.getString(338), 16, GameCanvas.titleFont.lineHeight, 320, 83 - GameCanvas.titleFont.lineHeight - (frameTiles.frameHeight(7) >> 1), 3);
                break;
            // 開場動畫
            case 6:
                animStep = 0;
                stepDuration = 1500;
                // Places the frame well off to the right until the first update computes the real
                // offset.
                animOffset = 704;
                animTimer = 0;
                GameCanvas.setSoftKeys(-1, 2);
                break;
            // 計時畫面
            case 7:
                timedScreen = new TimedScreen(canvas, 4);
                timedScreen.start(1800);
                break;
        }
    }

    /**
     * 繪製遊戲畫面
     * 根據當前狀態繪製相應的界面元素
     * @param graphics 繪製對象
     */
    public final void paint(Graphics graphics)
    {
        // Each frame is redrawn from the background up; states 1 and 5 draw nothing.
        switch (state)
        {
            // 開場訊息畫面
            case 0:
                canvas.drawBackground(graphics);
                canvas.drawPanel(graphics);
                GameCanvas.titleFont.drawText(graphics, canvas.getString(336), 176, canvas.panelY, 17);
                messageBox.paint(graphics);
                break;
            // 遊戲進行中：邊框+剩餘提示次數+盤面
            case 2:
                canvas.drawBackground(graphics);
                paintFrame(graphics);
                GameCanvas.titleFont.drawText(graphics, canvas.getString(341), titleX, titleY, 17);
                // The title uses anchor 17 (MIDP TOP|HCENTER), so titleX + titleWidth / 2 is its
                // right end. The count sits 20 pixels past it, shifted down by half the height
                // difference between the two fonts.
                largeFont.drawText(graphics, "" + hintsLeft, titleX + (titleWidth >> 1) + 20, titleY + (fontHeight - numberTextHeight >> 1), 17);
                paintCells(graphics);
                break;
            // 解完後等待
            case 3:
                canvas.drawBackground(graphics);
                paintFrame(graphics);
                paintCells(graphics);
                animTiles.drawFrame(graphics, animFrame == 1 ? 0 : 1, centerX, centerY, 3);
                break;
            // 過關畫面
            case 4:
                canvas.drawBackground(graphics);
                canvas.drawScrollPanel(graphics, true, 4, 20, 344, 83);
                messageBox.paint(graphics);
                break;
            // 開場動畫
            case 6:
                canvas.drawBackground(graphics);
                paintFrame(graphics);

                // 將裁剪區域限制在面板內繪製動畫，再恢復原本的裁剪區域
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.setClip(boardLeft, boardTop, boardWidth, boardHeight);

                // Centred on the screen height; the clip set above hides whatever part of the
                // sliding frame lies outside the board.
                introTiles.drawFrame(graphics, animStep, animOffset, GameCanvas.screenHeight - introTiles.frameHeight(animStep) >> 1, 0);

                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                break;
            // 計時畫面
            case 7:
                canvas.drawBackground(graphics);
                timedScreen.paint(graphics);
                break;
        }
    }

    /**
     * 繪製網格和所有單元格
     * 根據當前狀態繪製網格、提示區域、用戶輸入和游標
     * @param graphics 繪製對象
     */
    private void paintCells(Graphics graphics)
    {
        // Rows set y and columns set x, so a cell's top-left corner is gridX + column * cellWidth,
        // gridY + row * cellHeight.
        for (int i = 0; i < gridDims[0]; i++)
        {
            for (int j = 0; j < gridDims[1]; j++)
            {
                int idx = cellIndex(i, j);
                int cellX = gridX + j * cellWidth;
                int cellY = gridY + i * cellHeight;

                // Each cell falls into exactly one of three kinds: open, clue, or plain blocked.
                // The plain blocked kind occurs only at index 0 and the last index.
                if (isOpen(idx))
                {
                    // 可輸入的格子：底圖與已填入的數字
                    canvas.drawImage(graphics, cellBgSprite, -1, cellX, cellY, 20);

                    byte digit = cellDigit(idx);
                    // Marks of 0 and -1 are skipped. The digit is centred, so a 12-pixel-wide
                    // digit in a 40-pixel cell is offset by 14.
                    if (digit > 0)
                    {
                        int offsetX = cellSize - largeFont.stringWidth("" + digit) >> 1;
                        int offsetY = cellSize - largeFont.lineHeight >> 1;
                        largeFont.drawText(graphics, "" + digit, cellX + offsetX, cellY + offsetY, 0);
                    }
                }
                else if (hasRegion(idx))
                {
                    // 提示格：底圖、斜線與兩個方向的總和
                    canvas.drawImage(graphics, cellBgSprite, -1, cellX, cellY, 20);
                    canvas.drawImage(graphics, cellOverlaySprite, -1, cellX + 1, cellY + 1, 20);

                    // 右上角：橫向總和
                    int across = regionSum(0, idx);
                    // Places the across total in the top-right quarter: with cellSize 40, a
                    // 10-pixel-wide number and a lineHeight of 8, acrossX = 20 + 5 - 1 = 24 and
                    // acrossY = 6 + 1 = 7.
                    int acrossX = cellSize - (cellSize >> 1) + ((cellSize >> 1) - smallFont.stringWidth("" + across) >> 1) - 1;
                    int acrossY = ((cellSize >> 1) - smallFont.lineHeight >> 1) + 1;

                    if (across > 0)
                    {
                        smallFont.drawText(graphics, "" + across, cellX + acrossX, cellY + acrossY, 0);
                    }
                    else
                    {
                        canvas.drawImage(graphics, zeroSprite, -1, cellX, cellY, 20);
                    }

                    // 左下角：縱向總和
                    int down = regionSum(1, idx);
                    // Bottom-left quarter: with the same numbers, downX = 5 + 2 = 7 and downY = 20
                    // + 6 = 26.
                    int downX = ((cellSize >> 1) - smallFont.stringWidth("" + down) >> 1) + 2;
                    int downY = cellSize - (cellSize >> 1) + ((cellSize >> 1) - smallFont.lineHeight >> 1);

                    if (down > 0)
                    {
                        smallFont.drawText(graphics, "" + down, cellX + downX, cellY + downY, 0);
                    }
                    else
                    {
                        canvas.drawImage(graphics, emptyHintSprite, -1, cellX, cellY, 20);
                    }
                }
                else if (isBlocked(idx))
                {
                    canvas.drawImage(graphics, crossSprite, -1, cellX, cellY, 20);
                }

                // 游標
                if ((j == cursor[0]) && (i == cursor[1]) && (isOpen(idx)) && (!isBlocked(idx)) && (state != 4))
                {
                    if (inputMode)
                    {
                        canvas.drawImage(graphics, cursorInputSprite, -1, cellX, cellY, 20);
                    }
                    else
                    {
                        canvas.drawImage(graphics, cursorSprite, -1, cellX, cellY, 20);
                    }
                }
            }
        }
    }

    /**
     * 繪製邊框
     * 以圖塊繪製四角、四邊並填滿面板內部
     * @param graphics 繪製對象
     */
    private void paintFrame(Graphics graphics)
    {
        // By placement, tile frames 0 to 3 form the corners, 4 to 7 the edges and 8 the fill.
        Sprite tiles = frameTiles;

        int left = margin;
        int top = margin;
        int width = 352 - (margin << 1);
        int height = GameCanvas.screenHeight - (margin << 1);

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // 四個角
        tiles.drawFrame(graphics, 3, left, top, 20);
        tiles.drawFrame(graphics, 2, left + width, top, 24);
        tiles.drawFrame(graphics, 0, left, top + height, 36);
        tiles.drawFrame(graphics, 1, left + width, top + height, 40);

        int cornerHeight = tiles.frameHeight(0);
        int cornerWidth = tiles.frameWidth(0);

        // 右邊與左邊
        int edgeX = left + width - cornerWidth;
        // The first pass tiles the right edge and the second the left. Each clips to a strip
        // between the corners, so the last tile is cut off instead of covering a corner.
        for (int side = 0; side < 2; side++)
        {
            int edgeY = top + cornerHeight;
            graphics.setClip(edgeX, edgeY, cornerWidth, height - (cornerHeight << 1));
            // do-while draws at least one tile even when the strip is shorter than a tile; both
            // edges step by the height of tile 4.
            do
            {
                if (side == 0) {
                    tiles.drawFrame(graphics, 4, left + width, edgeY, 24);
                } else {
                    tiles.drawFrame(graphics, 6, left, edgeY, 20);
                }
            }
            while ((edgeY += tiles.frameHeight(4)) <= top + height - cornerHeight);
            edgeX = left;
        }

        // 上邊與下邊
        int rowY = top;
        // The top edge uses tile 7 hung from the top line, and the bottom uses tile 5 standing on
        // the lower border; both step by the width of tile 7.
        for (int side = 0; side < 2; side++)
        {
            int colX = left + cornerWidth;
            graphics.setClip(colX, rowY, width - (cornerWidth << 1), cornerHeight);
            do
            {
                if (side == 0) {
                    tiles.drawFrame(graphics, 7, colX, rowY, 20);
                } else {
                    tiles.drawFrame(graphics, 5, colX, rowY + cornerHeight, 36);
                }
            }
            while ((colX += tiles.frameWidth(7)) <= left + width - cornerWidth);
            rowY = top + height - cornerHeight;
        }

        // 內部
        if (tiles == frameTiles) {
            // Fills the inside row by row with tile 8 under its own clip; the caller's clip is
            // restored at the end.
            int fillY = top + cornerHeight;
            graphics.setClip(left + cornerWidth, fillY, width - (cornerWidth << 1), height - (cornerHeight << 1));
            do
            {
                int fillX = left + cornerWidth;
                do
                {
                    tiles.drawFrame(graphics, 8, fillX, fillY, 20);
                }
                while ((fillX += tiles.frameWidth(8)) <= left + width - cornerWidth);
            }
            while ((fillY += tiles.frameHeight(8)) <= top + height - cornerHeight);
        } else {
            graphics.setColor(16252158);
            graphics.setClip(left + cornerWidth, top + cornerHeight, width - (cornerWidth << 1), height - (cornerHeight << 1));
            graphics.fillRect(left + cornerWidth, top + cornerHeight, width - (cornerWidth << 1), height - (cornerHeight << 1));
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * 判斷指定單元格在某方向上是否為有效提示區域
     * @param dir 方向(0:橫向, 1:縱向)
     * @param idx 單元格索引
     * @return 是否為有效提示區域
     */
    private boolean isValidRegion(int dir, int idx)
    {
        // 不是第一個格子，也不是最後一個格子，且該方向被blocked
        if (idx != 0 && idx != totalCells() - 1 && runSums[dir][idx] == -1)
        {return true;}

        // 該方向有計算出總和(大於0)
        if (runSums[dir][idx] > 0)
        {return true;}

        // An open cell, with 0 here, fails both tests above.
        return false;
    }

    /**
     * 移動光標
     * 移動後若超出網格、落在提示格或禁用格上則復原
     * @param dir 方向(0:下, 1:上, 2:右, 3:左)
     * @return 是否處理了方向
     */
    private boolean moveCursor(int dir)
    {
        // Every direction takes the step, then undoes it if the target is off the grid or not
        // open. The bounds test comes first, so cellIndex never gets an out-of-range coordinate.
        boolean moved = false;

        switch (dir)
        {
            // 向下移動：行+1，無法移動時復原
            case 0:
                cursor[1]++;
                if ((cursor[1] >= gridDims[0]) || (hasRegion(cellIndex(cursor[1], cursor[0]))) || (isBlocked(cellIndex(cursor[1], cursor[0]))))
                {cursor[1]--;}
                // True for any of the four directions even when the step was undone; any other
                // value returns false.
                moved = true;
                break;
            // 向上移動：行-1，無法移動時復原
            case 1:
                cursor[1]--;
                if ((cursor[1] < 0) || (hasRegion(cellIndex(cursor[1], cursor[0]))) || (isBlocked(cellIndex(cursor[1], cursor[0]))))
                {cursor[1]++;}
                moved = true;
                break;
            // 向右移動：列+1，無法移動時復原
            case 2:
                cursor[0]++;
                if ((cursor[0] >= gridDims[1]) || (hasRegion(cellIndex(cursor[1], cursor[0]))) || (isBlocked(cellIndex(cursor[1], cursor[0]))))
                {cursor[0]--;}
                moved = true;
                break;
            // 向左移動：列-1，無法移動時復原
            case 3:
                cursor[0]--;
                if ((cursor[0] < 0) || (hasRegion(cellIndex(cursor[1], cursor[0]))) || (isBlocked(cellIndex(cursor[1], cursor[0]))))
                {cursor[0]++;}
                moved = true;
                break;
        }

        return moved;
    }

    /**
     * 序列化遊戲狀態
     * 將網格尺寸，以及每格的答案與標記數字序列化為字節數組
     * @return 序列化後的字節數組，失敗時返回null
     */
    public final byte[] serialize()
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);

            // Same layout as loadPuzzle reads: two dimension bytes, then one byte per cell outside
            // row 0 and column 0, in row-major order.
            output.writeByte(gridDims[0]);
            output.writeByte(gridDims[1]);

            for (int i = 1; i < gridDims[0]; i++)
            {
                for (int j = 1; j < gridDims[1]; j++)
                {
                    int idx = cellIndex(i, j);
                    if (isOpen(idx))
                    {
                        byte mark = cellDigit(idx);
                        // 已清除的格子以0存入，避免影響十位數的答案
                        if (mark < 0)
                        {
                            mark = 0;
                        }
                        int answer = cellAnswer(idx);
                        // For example, answer 7 with a cleared mark writes 70, the same byte as an
                        // empty cell.
                        output.writeByte(answer * 10 + mark);
                    }
                    else
                    {
                        // writeByte keeps only the low eight bits, so 255 reads back through
                        // readByte as -1, the non-open marker.
                        output.writeByte(255);
                    }
                }
            }

            return buffer.toByteArray();

        }
        catch (IOException e)
        {
        }
        return null;
    }

    /**
     * 處理按鍵事件
     * 根據當前狀態處理不同的鍵盤輸入
     * @param keys 按鍵掩碼，用於確定按下的鍵
     */
    public final void handleKey(int keys)
    {
        // keys is a bit mask, so one call can carry several keys.
        if (keys == 0) { return; }
        // Computed before the switch. In play the cursor only ever sits on an open cell, so
        // digits, hints and clears apply only to open cells.
        int idx = cellIndex(cursor[1], cursor[0]);

        switch (state)
        {
            case 0:
                // The message box sees every key first; the same call may then also leave this
                // screen.
                if (messageBox != null) {messageBox.handleKey(keys);}
                if ((keys & 0x2050) != 0)
                {
                    // Going to state 1 makes the next update reload the puzzle and start the
                    // intro.
                    GameCanvas.subState = 6;
                    setState((byte) 1);
                }
                if ((keys & 0x100000) != 0 || (keys & 0xa0) != 0)
                {
                    // Tested after the start mask, so a mask holding bits of both ends in state 5.
                    setState((byte) 5);
                }
                break;

            case 2:
                if ((keys & 0x100000) != 0 || (keys & 0xa0) != 0)
                {
                    // Nothing returns here, so the rest of this case still handles the same mask
                    // after the timed screen is entered.
                    setState((byte) 7);
                }

                // 輸入模式：以數字鍵填入數字
                if (inputMode)
                {
                    // The chain takes the lowest set digit bit: masks 0x200 up to 0x20000, each
                    // double the one before, map to the digits 1 to 9.
                    if ((keys & 0x200) != 0)
                    {
                        pendingDigit = 1;
                    }
                    else if ((keys & 0x400) != 0)
                    {
                        pendingDigit = 2;
                    }
                    else if ((keys & 0x800) != 0)
                    {
                        pendingDigit = 3;
                    }
                    else if ((keys & 0x1000) != 0)
                    {
                        pendingDigit = 4;
                    }
                    else if ((keys & 0x2000) != 0)
                    {
                        pendingDigit = 5;
                    }
                    else if ((keys & 0x4000) != 0)
                    {
                        pendingDigit = 6;
                    }
                    else if ((keys & 0x8000) != 0)
                    {
                        pendingDigit = 7;
                    }
                    else if ((keys & 0x10000) != 0)
                    {
                        pendingDigit = 8;
                    }
                    else if ((keys & 0x20000) != 0)
                    {
                        pendingDigit = 9;
                    }
                    else
                    {
                        // 非數字鍵：離開輸入模式
                        inputMode = false;
                        // Returning here skips the win check, so a non-digit key only ends input
                        // mode.
                        return;
                    }
                    cellMarks[idx] = (byte)pendingDigit;

                    pendingDigit = -1;

                    // 檢查是否所有格子都填入了正確答案
                    for (int k = 0; k < totalCells(); k++)
                    {
                        // Checks every cell, edges and clue cells included. Those hold 0 in both
                        // arrays, so only open cells decide, and a cleared -1 never matches.
                        if (cellMarks[k] != cellAnswers[k])
                        {
                            solved = false;break;
                        }
                        solved = true;
                    }

                    if (solved)
                    {setState((byte)3);}

                    // Input mode covers a single key: after one digit, the next key moves the
                    // cursor again.
                    inputMode = false;
                }
                // 一般模式：移動游標、進入輸入模式、使用提示、清除數字
                else
                {
                    // 左移
                    if ((keys & 0x1004) != 0)
                    {
                        // The movement masks share bits with the digit masks (0x1000, 0x4000,
                        // 0x400 and 0x10000), and 0x2010 shares 0x2000. So outside input mode
                        // those digit keys move the cursor or start entry.
                        moveCursor(3);
                    }
                    // 右移
                    else if ((keys & 0x4008) != 0)
                    {
                        moveCursor(2);
                    }
                    // 上移
                    else if ((keys & 0x401) != 0)
                    {
                        moveCursor(1);
                    }
                    // 下移
                    else if ((keys & 0x10002) != 0)
                    {
                        moveCursor(0);
                    }
                    else if ((keys & 0x2010) != 0)
                    {
                        inputMode = true;
                    }
                    // 使用提示：揭曉此格答案，同一格只能使用一次
                    else if ((keys & 0x100) != 0)
                    {
                        // A hint needs a remaining count and a cell not hinted before. Slots fill
                        // from the top index down, so starting from 3 the first hinted cell goes
                        // into slot 2.
                        if ((hintsLeft > 0) && (hintedCells[0] != idx && hintedCells[1] != idx && hintedCells[2] != idx))
                        {
                            cellMarks[idx] = cellAnswers[idx];
                            hintedCells[(hintsLeft - 1)] = idx;
                            hintsLeft--;
                        }
                    }
                    else if ((keys & 0x40000) != 0)
                    {
                        // Stores -1, which paintCells hides and serialize saves as 0.
                        cellMarks[idx] = -1;
                    }
                }

                break;

            case 4:
                // On the win panel, the start mask closes the screen through state 5.
                if ((keys & 0x2050) != 0)
                {setState((byte)5);}
                break;

            case 6:
                // The exit mask during the intro goes straight to closing.
                if ((keys & 0x100000) != 0 || (keys & 0xa0) != 0)
                {setState((byte)5);}
                break;
        }
    }
}
