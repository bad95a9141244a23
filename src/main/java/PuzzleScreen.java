/*
 * Runs a timed sliding-pipe match on a 3x3 board where the single empty cell (value 0) lets the
 * player slide a neighbouring tile into it, until a pipe runs from the right edge of cell 8 out
 * through the left edge of cell 0. setState does the setup for each state, and update drives the
 * state machine: 3 plays a scripted demo on a fixed board, 4 and 5 load the next board, 8 takes
 * input and checks the path every frame, 9 animates the arrow along the solved path, 6 shows the
 * round result, 101 handles running out of time, and the match ends in state 10. tracePath fills
 * pathCells and pathMoves, and advanceMove steps currentPiece through them by elapsed time.
 * renderBoard turns the current move into the arrow offsets that render draws next, so it must run
 * before renderArrow in each frame. Ten boards are played per match, and loadBoard picks them once
 * per screen from the level.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen extends MatchScreen {

	/**
	 * Position in levelBoards of the board in play; state 6 advances it after each round that
	 * leaves both time and boards.
	 */
	private int boardIndex = 0;
    /**
     * Milliseconds the round result stays up in state 6, and also the wait on the time-out screen
     * in state 101.
     */
    private long resultTime = 1000L;
	
	/**
	 * The ten board rows picked for this match by loadBoard, played in order through boardIndex.
	 */
	private int[] levelBoards = new int[10];
    /**
     * Current board in row-major order: cell i sits at column i % 3 and row i / 3. 0 marks the
     * empty cell and 1 to 6 are the pipe codes below.
     */
    private int[] board = new int[9];
    /**
     * Scratch for the shuffled offsets that loadBoard adds to its row bases.
     */
    private int[] shuffledRows = new int[10];
    /**
     * Cell of each traced piece in path order, or -1 where no piece was traced. renderBoard stops
     * placing the arrow at a -1.
     */
    private int[] pathCells = new int[10];
    /**
     * Move code 1 to 12 of each traced piece, which renderBoard turns into an arrow route through
     * that cell.
     */
    private int[] pathMoves = new int[10];
    /**
     * Set once the parent's finished flag is seen. From then on, state 6 ends the match instead of
     * loading another board.
     */
    private boolean timeUp = false;
    
    /**
     * Boards loaded so far by state 5. After the result of the tenth board, the match ends.
     */
    private int boardsPlayed = 0;
    private long finishTime;
    /**
     * Scratch holding the cell code while renderBoard draws that cell.
     */
    private int pieceType = 0;
    /**
     * True until the first loadBoard call picks the ten boards.
     */
    private boolean levelsPending = true;
    
    private int pieceStep = 2;
    /**
     * Side of one square cell, taken from the width of tile frame 6 in layoutGrid.
     */
    private int cellSize;
	
	/**
	 * Arrow frame selector for renderArrow. Judging by the sign of the motion renderBoard pairs
	 * with each value, 0 points up, 1 down, 2 left and 3 right.
	 */
	private int arrowDirection = 2;
	/**
	 * Top-left corner of the grid, plus the spot right of the bottom row where the arrow waits
	 * before the flow starts.
	 */
	private int  gridY, gridX, exitX, exitY;
	/**
	 * Point where the arrow enters the current cell, relative to the cell's top-left corner.
	 */
	private int  flowOffsetX, flowOffsetY;
	/**
	 * Distance the arrow has moved from that entry point, proportional to how much of pieceTime
	 * has passed.
	 */
	private int  flowMoveX, flowMoveY;
	/**
	 * After a successful trace, this is the index of the last piece, so pieces 0 to pathLength
	 * form the path.
	 */
	private int  pathLength;
	/**
	 * Index into pathCells and pathMoves of the piece being animated.
	 */
	private int  currentPiece;
	private int  piecePos;
	private int  difficulty;
	/**
	 * Milliseconds spent on currentPiece so far. advanceMove resets it once it passes pieceTime.
	 */
	private int  pieceTimer;
	/**
	 * Milliseconds the arrow takes to cross one piece.
	 */
	private int  pieceTime = 300;
	/**
	 * Milliseconds the result has been shown in state 6.
	 */
	private int  resultTimer;
	
	/**
	 * Board table; each row is read for its first nine cell codes.
	 */
	private static int [][] boards;
	
	/**
	 * Cell codes. Going by tracePath's neighbour checks, end joins top and bottom, straight joins
	 * left and right, curveLeft joins right and bottom, curveLeft2 joins left and bottom,
	 * curveRight joins right and top, and curveRight2 joins left and top.
	 */
	private static byte empty = 0;
	private static byte end = 1;
	private static byte straight = 2;
	private static byte curveLeft = 3;	
	private static byte curveLeft2 = 4;
	private static byte curveRight = 5;
	private static byte curveRight2 = 6;
	

	private Sprite arrowSprite;
	private Sprite tileSprite;

	/**
	 * Loads the texts, tile set and board table, then setupBox resets the match and enters state
	 * 0. No board is copied until state 3 or 5 calls loadBoard.
	 */
	public PuzzleScreen(GameCanvas master, byte matchType) {
		super(master, matchType);
		titleText = gCanvas.getString(297);
		bodyText = gCanvas.getString(40);
		gCanvas.loadSet(31);
		
		// Row 25 is the fixed board used in state 3; rows from loadBoard fall in 0..39.
		boards = (int[][]) GameUtils.decodeTable(GameUtils.rowsMode, 266);
		
		arrowSprite = new Sprite(13);
		tileSprite = new Sprite(38);
		
		// Match type 1 lowers data[5] by 10 once per screen built.
		if (super.level == 1) {
			data[5] -= 10;
		}
		
		playKeyMode = 5;
        this.setupBox();
	}

	/**
	 * On its first call, picks the match's ten boards. Every call copies either the demo row or
	 * the row at boardIndex into board and clears the traced path.
	 */
	private void loadBoard() {
		int  boardRow;
        
		// Level choice runs only once, so later calls only reload the board for the current
		// boardIndex.
		if (levelsPending) {
			
			levelsPending = false;
            
			// Levels 1, 2 and 0 map to difficulty 1, 2 and 3. Any other level leaves difficulty at
			// 0, so no branch below matches, every levelBoards entry stays 0, and row 0 is played
			// each time.
			if (level == 1) {
                difficulty = 1;
            } else if (level == 2) {
                difficulty = 2;
            } else if (level == 0) {
                difficulty = 3;
            }
			
			shuffledRows = (int[]) GameUtils.shuffleSubset(10, 10, shuffledRows.length);
			
			// Entries 0 to 4: difficulty 1 adds 20, difficulty 2 keeps the first offset and adds
			// 10 to the rest, and difficulty 3 keeps them all. For example, with shuffledRows[0] =
			// 7 and difficulty 1, levelBoards[0] is 27.
			for (int i = 0; i < 5; ++i) {
				
                if (difficulty == 1) {
                    levelBoards[i] = shuffledRows[i] + 20; 
                } else if (difficulty == 2) {
                    if (i == 0) {
                        levelBoards[i] = shuffledRows[i]; 
                    } else {
                        levelBoards[i] = shuffledRows[i] + 10;
                    }
                } else if (difficulty == 3) {
                    levelBoards[i] = shuffledRows[i]; 
                }
            }
            
			// A fresh shuffle feeds entries 5 to 9. Difficulty 1 adds 30, difficulty 2 adds 20 to
			// the first and 30 to the rest, and difficulty 3 adds 10.
			shuffledRows = (int[]) GameUtils.shuffleSubset(10, 10, shuffledRows.length);
            
			for (int i = 0; i < 5; ++i) {
                if (difficulty == 1) {
                    levelBoards[i + 5] = shuffledRows[i] + 30; 
                } else if (difficulty == 2) {
                    if (i == 0) {
                        levelBoards[i + 5] = shuffledRows[i] + 20;
                    } else {
                        levelBoards[i + 5] = shuffledRows[i] + 30;
                    }
                } else if (difficulty == 3) {
                    levelBoards[i + 5] = shuffledRows[i] + 10; 
                }
            }            
        }
		
		// State 3 always uses the same row, so each restart of the demo replays the same board.
		if (state == 3) {
            boardRow = 25;
        } else {
            boardRow = levelBoards[boardIndex];
        }
        
        // The cell values are copied into the separate board array, so sliding tiles never changes
        // the table.
        for (int i = 0; i < 9; ++i) {
            board[i] = boards[boardRow][i];
        }
		
		// Clearing to -1 makes renderBoard skip the arrow until tracePath succeeds again.
		for (int i = 0; i < 10; ++i) {
            pathCells[i] = -1;
            pathMoves[i] = -1;
        }
        pathLength = 0;
  	}
	
    /**
     * Drops the per-screen arrays after the parent's cleanup. Any later loadBoard, render or key
     * handling on this screen would then hit null arrays.
     */
    @Override
    public final void dispose() {
		    
	    super.dispose();
		
	    board = null;
        pathMoves = null;
        pathCells = null;
		levelBoards = null;
		shuffledRows = null;
	}
	
	/**
	 * Resets the board counters and the time budget, then restarts at state 0. The constructor
	 * calls this.
	 */
	public final void setupBox() {
		super.setupBox();
		GameCanvas.pageTextBase = 288;
		durationMs = 80000L;
		boardsPlayed = 0;
		correctCount = 0;
		maxValue = 10;
		// The time budget is the 80000 ms duration.
		totalTime = (int) durationMs;
		
		setState(0);
	}
	
	/**
	 * Computes the cell size and grid position. setState calls it right after layout in states 3
	 * and 4.
	 */
	private void layoutGrid() {
		cellSize = tileSprite.frameWidth(6);
		// Centers the 3x3 grid in the box: for a 120 wide box at x 0 and a 24 cell, gridX is 60
		// - 36 = 24.
		gridX = super.boxX + (boxWidth >> 1) - (3 * cellSize >> 1);
        gridY = super.boxY + (super.boxHeight >> 1) - (3 * cellSize >> 1);
        // The arrow's resting spot is half an arrow width right of the grid, level with the middle
        // of the bottom row where the flow enters cell 8. For example, gridY 40 and cellSize 24
        // give exitY = 40 + 48 + 12 = 100.
        exitX = gridX + 3 * cellSize + (arrowSprite.frameWidth(3) >> 1);
        exitY = gridY + 2 * cellSize + (cellSize >> 1);
	}
	
	/**
	 * Draws every cell and the pipe ends on both sides. If a traced piece is current, it also
	 * works out the arrow's place in that piece from pathMoves and pieceTimer, storing it in
	 * fields that render reads right after.
	 */
	private void renderBoard(Graphics g) {
		
		for (int i = 0; i < 9; ++i) {
            // Converts a row-major cell to pixels: cell 5 sits at column 2, row 1.
            int offsetX = gridX + cellSize * (i % 3);
            int offsetY = gridY + cellSize * (i / 3);
			pieceType = board[i];
			
            switch (pieceType) {
            	// The empty cell is drawn with drawFrame. Filled cells are drawn with
            	// drawFrameOffset over background frame 10.
            	case 0:
                    tileSprite.drawFrame(g, 11, offsetX, offsetY, 0);
                    tileSprite.drawFrame(g, 6, offsetX, offsetY, 0);
                    break;
                case 1:
                    tileSprite.drawFrameOffset(g, 10, offsetX, offsetY, 0);
                	tileSprite.drawFrameOffset(g, 4, offsetX, offsetY, 0);
                    break;
                case 2:
                    tileSprite.drawFrameOffset(g, 10, offsetX, offsetY, 0);
				    tileSprite.drawFrameOffset(g, 5, offsetX, offsetY, 0);
                    break;
                case 3:
                    tileSprite.drawFrameOffset(g, 10, offsetX, offsetY, 0);
				    tileSprite.drawFrameOffset(g, 2, offsetX, offsetY, 0);
				    break;
				case 4:
				    tileSprite.drawFrameOffset(g, 10, offsetX, offsetY, 0);
				    tileSprite.drawFrameOffset(g, 3, offsetX, offsetY, 0);
				    break;
				case 5:
				    tileSprite.drawFrameOffset(g, 10, offsetX, offsetY, 0);
					tileSprite.drawFrameOffset(g, 1, offsetX, offsetY, 0);
					break;
				case 6:
			        tileSprite.drawFrameOffset(g, 10, offsetX, offsetY, 0);
				    tileSprite.drawFrameOffset(g, 0, offsetX, offsetY, 0);
				    break;
			}
		}
		
		// Frame 7 sits just right of cell 8, and frames 9 and 8 just left of cell 0: the two ends
		// the path must connect.
		tileSprite.drawFrameOffset(g, 7, gridX + 3 * cellSize, gridY + 2 * cellSize, 0);
		tileSprite.drawFrameOffset(g, 9, gridX - cellSize, gridY, 0);
		tileSprite.drawFrameOffset(g, 8, gridX - cellSize, gridY, 0);
		
		
		// A -1 here means no trace has succeeded, or currentPiece points past the traced pieces.
		if (pathCells[currentPiece] < 0) {
            return;
        }
		
		// posiciona o indicador sobre a peça atual do caminho, conforme o sentido
		switch (pathMoves[currentPiece]) {
            // Codes 1 to 4 cross the cell straight down, up, right or left. Codes 5 to 12 turn at
            // the centre, using the first half of pieceTime for the first leg.
            case 1:
                if (pieceTimer <= pieceTime) {
					arrowDirection = 1;    				
					flowOffsetX = cellSize >> 1;
                    flowOffsetY = 0;
					// Distance grows linearly with time in 8.8 fixed point. With cellSize 24 and
					// pieceTimer 150 of 300, (24 * 150 << 8) / 300 = 3072, and 3072 >> 8 = 12,
					// half a cell.
					flowMoveY = (cellSize * pieceTimer << 8) / pieceTime >> 8;
					piecePos += pieceStep;
                }
				break;
			case 2:
                if (pieceTimer <= pieceTime) {
                    arrowDirection = 0;
    				flowOffsetX = cellSize >> 1;
                    flowOffsetY = cellSize;
					// Upward and leftward moves negate before the shift. An arithmetic shift of a
					// negative value rounds down, so -3072 >> 8 is -12.
					flowMoveY = -((cellSize * pieceTimer << 8) / pieceTime) >> 8;
					piecePos += pieceStep;
                }
				break;			
			case 3:
                if (pieceTimer <= pieceTime) {
                    arrowDirection = 3;
                    flowOffsetX = 0;
    				flowOffsetY = cellSize >> 1;
					flowMoveX = (cellSize * pieceTimer << 8) / pieceTime >> 8;
					piecePos += pieceStep;
                }
				break;
			case 4:
                if (pieceTimer <= pieceTime) {
					arrowDirection = 2;
				    flowOffsetX = cellSize; 
	                flowOffsetY = cellSize >> 1;
					flowMoveX = -((cellSize * pieceTimer << 8) / pieceTime) >> 8;
					piecePos += pieceStep;
                }
				break;			
			case 5:
                if (pieceTimer <= (pieceTime >> 1)) {
                    arrowDirection = 0;
    				flowOffsetX = cellSize >> 1;
                    flowOffsetY = cellSize;
					flowMoveY = -((cellSize * pieceTimer << 8) / pieceTime) >> 8;
					piecePos += pieceStep;
                    
                } else if (pieceTimer <= pieceTime) {
					// The second leg keeps the full-time formula, so at the turn flowMoveX is
					// already about half a cell. With flowOffsetX 0, the arrow carries on from the
					// centre rather than jumping back to the cell edge.
					arrowDirection = 3;
	                flowOffsetX = 0;
                    flowOffsetY = cellSize;
					flowMoveY = -(cellSize >> 1);
				    flowMoveX = (cellSize * pieceTimer << 8) / pieceTime >> 8;
					piecePos += pieceStep;
                }
				break;
			case 6:
                if (pieceTimer <= (pieceTime >> 1)) {
					arrowDirection = 2;
				    flowOffsetX = cellSize; 
	                flowOffsetY = cellSize >> 1;
					flowMoveX = -((cellSize * pieceTimer << 8) / pieceTime) >> 8;
					piecePos += pieceStep;
                    
                } else if (pieceTimer <= pieceTime) {
					arrowDirection = 1;
				    flowOffsetX = cellSize;
                    flowOffsetY = 0;
					flowMoveX = -(cellSize >> 1);
					flowMoveY = (cellSize * pieceTimer << 8) / pieceTime >> 8;
					piecePos += pieceStep;
                }
				break;			
			case 7:
            	if (pieceTimer <= (pieceTime >> 1)) {
					arrowDirection = 0;
				    flowOffsetX = cellSize >> 1;
                    flowOffsetY = cellSize;
					flowMoveY = -((cellSize * pieceTimer << 8) / pieceTime) >> 8;
					piecePos += pieceStep;
                    
                } else if (pieceTimer <= pieceTime) {
					arrowDirection = 2;
                    flowOffsetX = cellSize;
                    flowOffsetY = cellSize;
					flowMoveY = -(cellSize >> 1);
					flowMoveX = -((cellSize * pieceTimer << 8) / pieceTime) >> 8;
					piecePos += pieceStep;
                }
				break;
			case 8:
                if (pieceTimer <= (pieceTime >> 1)) {
                    arrowDirection = 3;
    				flowOffsetX = 0;
                    flowOffsetY = cellSize >> 1;
					flowMoveX = (cellSize * pieceTimer << 8) / pieceTime >> 8;
					piecePos += pieceStep;
                    
                } else if (pieceTimer <= pieceTime) {
					arrowDirection = 1;
				    flowOffsetX = 0;
                    flowOffsetY = cellSize >> 1;
					flowMoveX = 0;
					flowMoveY = (cellSize * pieceTimer << 8) / pieceTime >> 8;
					piecePos += pieceStep;
                }
				break;
			case 9:
                if (pieceTimer <= (pieceTime >> 1)) {
                    arrowDirection = 1;
    				flowOffsetX = cellSize >> 1;
                    flowOffsetY = 0;
					flowMoveY = (cellSize * pieceTimer << 8) / pieceTime >> 8;
					piecePos += pieceStep;
                    
                } else if (pieceTimer <= pieceTime) {
					arrowDirection = 3;
				    flowOffsetX = cellSize >> 1;
                    flowOffsetY = 0;
					flowMoveY = 0;
					flowMoveX = (cellSize * pieceTimer << 8) / pieceTime >> 8;
					piecePos += pieceStep;
				}
				break;
			case 10:
                if (pieceTimer <= (pieceTime >> 1)) {
					arrowDirection = 2;
				    flowOffsetX = cellSize; 
	                flowOffsetY = cellSize >> 1;
					flowMoveX = -((cellSize * pieceTimer << 8) / pieceTime) >> 8;
					piecePos += pieceStep;
                    
                } else if (pieceTimer <= pieceTime) {
                    arrowDirection = 0;
    				flowOffsetX = cellSize;
                    flowOffsetY = cellSize;
					flowMoveX = -(cellSize >> 1);
					flowMoveY = -((cellSize * pieceTimer << 8) / pieceTime) >> 8;
					piecePos += pieceStep;
                }
				break;
			case 11:
                if (pieceTimer <= (pieceTime >> 1)) {
					arrowDirection = 1;
                    flowOffsetX = cellSize >> 1;
    				flowOffsetY = 0;
					flowMoveY = (cellSize * pieceTimer << 8) / pieceTime >> 8;
					piecePos += pieceStep;
                    
                } else if (pieceTimer <= pieceTime) {
					arrowDirection = 2;
				    flowOffsetX = cellSize;
                    flowOffsetY = 0;
					flowMoveY = cellSize >> 1;
					flowMoveX = -((cellSize * pieceTimer << 8) / pieceTime) >> 8;
					piecePos += pieceStep;
                }
				break;
			case 12:
                if (pieceTimer <= (pieceTime >> 1)) {
                    arrowDirection = 3;
    				flowOffsetX = 0;
                    flowOffsetY = cellSize >> 1;
					flowMoveX = (cellSize * pieceTimer << 8) / pieceTime >> 8;
					piecePos += pieceStep;
                    
                } else if (pieceTimer <= pieceTime) {
					arrowDirection = 0;
				    flowOffsetX = 0;
                    flowOffsetY = cellSize;
					flowMoveX = cellSize >> 1;
					flowMoveY = -((cellSize * pieceTimer << 8) / pieceTime) >> 8;
					piecePos += pieceStep;
                }
				break;
		}
	 
	}
	
	/**
	 * Maps direction 0, 1, 2 and 3 to arrow frames 2, 0, 3 and 1. Any other value draws nothing.
	 */
	private void renderArrow(Graphics g, int x, int y, int type) {
        
		g.setColor(16711680);
        
		switch (type) {
		    case 0:
			    arrowSprite.drawFrame(g, 2, x, y, 3);
			    break;
			case 1:
                arrowSprite.drawFrame(g, 0, x, y, 3);
				break;
			case 2:
                arrowSprite.drawFrame(g, 3, x, y, 3);
				break;
			case 3:
                arrowSprite.drawFrame(g, 1, x, y, 3);
				break;
		}
    }
	
	/**
	 * Draws the screen for each state after the parent has drawn. In states 3 and 9, renderBoard
	 * runs before renderArrow because it sets the offsets the arrow uses.
	 */
	public final void render(Graphics g) {
		super.render(g);
		
		switch (state) {
        	case 3:
                renderBoard(g);
				// GameCanvas.prevPage holds the demo step. Step 5 shows the solved toggle, step 4
				// moves the arrow along the path, and other steps leave it waiting at the exit.
				if (GameCanvas.prevPage == 5) {
                    renderToggle(g, centerX, centerY, 1);
                }
                renderGauge(g);
                if (GameCanvas.prevPage == 4) {
                    renderArrow(g, gridX + flowOffsetX + flowMoveX + pathCells[currentPiece] % 3 * cellSize, gridY + flowOffsetY + flowMoveY + pathCells[currentPiece] / 3 * cellSize, arrowDirection);
                } else {
                    renderArrow(g, exitX, exitY, 2);
                }
                gCanvas.drawHelpPage(g);
        		break;
        	case 6:
                renderGauge(g);
                renderBoard(g);
				renderToggle(g, centerX, centerY, roundResult);
                break;
            case 8:
                renderGauge(g);
                renderBoard(g);
                renderArrow(g, exitX, exitY, 2);
                break;
            case 9:
                renderGauge(g);
                renderBoard(g);
                renderArrow(g, gridX + flowOffsetX + flowMoveX + pathCells[currentPiece] % 3 * cellSize, gridY + flowOffsetY + flowMoveY + pathCells[currentPiece] / 3 * cellSize, arrowDirection);
                break;
        	// Time-out screen: the background, a gauge drawn with the fixed value 200, the board
        	// as the player left it, and the lost result.
        	case 101:
	            drawBackground(g);
				renderGaugeAt(g, 200);
				renderBoard(g);
				renderToggle(g, centerX, centerY, roundResult);
    			break;
		}
	}
	
	/**
	 * Runs after the parent's state change, so state already holds newState here.
	 */
	public final void setState(int newState) {
		super.setState(newState);
		
		switch (state) {
		    // Demo setup: lays out the grid, loads the fixed board, rewinds the demo clock and the
		    // animated piece, and restores the full time budget.
		    case 3:
				this.layout(2, 1);
				this.layoutGrid();
				GameCanvas.pageCount = 1;
				this.loadBoard();
                GameCanvas.scrollTimer = 0;
                currentPiece = 0;
                this.durationMs = totalTime;
                this.resetProgress();
				break;
		    // Setup before the first board. update moves on to state 5 at once, and that state
		    // loads the board.
		    case 4:
				this.layout(2, 1);
				this.layoutGrid();
                this.durationMs = totalTime;
                this.resetProgress();
				break;
			case 5:
				break;
		    case 6:
		        // Clearing the timer gives each round's result the full resultTime on screen.
		        resultTimer = 0;
				this.playResultSound(this.roundResult);
				break;
			case 8:
				break;
			case 9:
				break;
		    case 101:
		        // Reached from state 8 after roundResult was set to 0, so the sound played is the
		        // lost one.
		        finishTime = 0L;
				this.resetProgress();
                this.playResultSound(this.roundResult);
				break;
		}
	}
	
    /**
     * Keys are handled before the state step, so a slide made in state 8 is checked by tracePath
     * in the same update.
     */
    public final void update() {
		super.update();
		this.handleKey(GameCanvas.keyFlags);
		
		switch (state) {
			case 3:
                // The demo is a script keyed on GameCanvas.prevPage. Every 2000 ms it slides a
                // tile (steps 0 to 2), then traces the path (step 3), animates it (step 4) and,
                // after a pause, restarts (step 5).
                switch (GameCanvas.prevPage) {
                	case 0:
                        if (GameCanvas.scrollTimer > 2000) {
                            // Resetting scrollTimer here stops the fall-through into step 1 from
                            // sliding a second tile in the same frame.
                            GameCanvas.prevPage++;
                            shiftTile(1);
                            GameCanvas.scrollTimer = 0;
                        }
                        // sem break: segue para o caso 1
                	case 1:
                		if (GameCanvas.scrollTimer > 2000) {
                            GameCanvas.prevPage++;
                            shiftTile(3);
                            GameCanvas.scrollTimer = 0;
                    	}
                        break;                        
                    case 2:
                		if (GameCanvas.scrollTimer > 2000) {
                            GameCanvas.scrollTimer = 0;
                            GameCanvas.prevPage++;
                            shiftTile(0);
                        }
                        break;                        
                    case 3:
                        if (GameCanvas.scrollTimer > 2000) {
                            GameCanvas.scrollTimer = 0;
                            // The demo ignores the return value; it only needs pathCells and
                            // pathMoves filled for step 4.
                            tracePath();
                            GameCanvas.prevPage++;
    					}
                        break;
            		case 4:
                        // The demo animates every traced piece, pathLength + 1 in total, before
                        // moving on.
                        if (currentPiece < pathLength + 1) {
                            // Inside the demo, advanceMove never switches to state 6, because
                            // state is 3.
                            this.advanceMove();
                            
                        } else {
                            GameCanvas.scrollTimer = 0;
                            GameCanvas.prevPage++;
                        }
                        break;                        
                    case 5:
                        if (GameCanvas.scrollTimer > 2000) {
                            GameCanvas.scrollTimer = 0;
                            GameCanvas.prevPage = 0;
                            // Re-entering state 3 reloads the fixed board and replays the demo.
                            // scrollTimer still gains this frame's time just below.
                            this.setState(3);
                        }
						break;                        
                }
				// Added after the switch, so a step that just reset the timer starts one frame's
				// time ahead.
				GameCanvas.scrollTimer += GameCanvas.frameTime;
				break;
		    case 4:
		        this.setState(5);
				break;
		    case 5:
			    // Loads the board for the current boardIndex; boardsPlayed counts boards played,
			    // and ten ends the match.
			    this.loadBoard();
				boardsPlayed += 1;
                this.setState(8);
				break;
		    case 6:
                // finished comes from the parent. Seeing it while the result is shown marks the
                // match as out of time.
                if (finished) {
                    timeUp = true;
                }
				
                resultTimer += GameCanvas.frameTime;
				
				if (resultTimer >= resultTime) {
                    // After the tenth board, boardsPlayed is 10 and the match ends even with time
                    // left. timeUsed then takes the real elapsed time.
                    if (!timeUp && boardsPlayed != 10) {
                        boardIndex = boardIndex + 1;
						this.setState(5);
						
					} else {
					    timeUsed = elapsedMs;
						this.setState(10);
					}
				}
				break;
		    case 8:
		        if (finished) {
                    timeUp = true;
                    roundResult = 0;
                    this.setState(101);
                }
                                
                // The path is checked every frame, so a slide made earlier in this update is
                // scored at once. A success counts one correct board and starts the arrow from
                // piece 0.
                if (tracePath() == 1) {
                    correctCount += 1;
                    roundResult = 1;
                    currentPiece = 0;
                    this.setState(9);
                }
                
		        break;
		    case 9:
		        // advanceMove switches to state 6 once the last piece has been crossed.
		        this.advanceMove();
		        
		        break;
		    case 12:
		        gCanvas.closeScreen();
		        break;
		    case 101:
		        // After resultTime on the time-out screen, timeUsed is charged the whole budget
		        // rather than the elapsed time.
		        if (elapsedMs >= resultTime) {
					timeUsed = totalTime;
                    this.setState(10);
				}
				break;
		} 
	}
	
	/**
	 * Steps the path animation by the frame time. Outside the demo, passing the last piece ends
	 * the animation in state 6.
	 */
	private void advanceMove() {
        pieceTimer += GameCanvas.frameTime;
		
		// Each piece takes pieceTime ms; leftover time beyond it is dropped when pieceTimer resets
		// to 0.
		if (pieceTimer > pieceTime) {
            piecePos = 0;
            flowMoveX = 0;
            flowMoveY = 0;
            currentPiece++;
            
            // currentPiece > pathLength means pieces 0 to pathLength have all been crossed. For
            // example, with pathLength 4 the fifth reset makes currentPiece 5.
            if (currentPiece > pathLength && state != 3) {
                this.setState(6);
            }
            
            pieceTimer = 0;
        }
	}
	
	// Segue o cano a partir da célula 8 até a saída à esquerda da célula 0,
	// guardando a posição e o sentido de cada peça percorrida.
	// Retorna 1 se o caminho estiver completo e -1 caso contrário.
	private int tracePath() {
		
		// Tracing starts at cell 8; fromCell 9 stands for the cell just below it.
		int cell = 8;
		int fromCell = 9;
		
		// Counts pieces as they are traced. On success it stays at the last piece's index instead
		// of being incremented.
		pathLength = 0;
		
		do {
			// célula vazia interrompe o caminho
			if (board[cell] == 0) {
                return -1;
            }
			// The flow enters cell 8 through its right edge, and only straight and curveRight open
			// there.
			if (cell == 8 && board[cell] != straight && board[cell] != curveRight) {
				return -1;
			}

			// identifica o tipo da peça e confere a vizinha no sentido do fluxo
			if (board[cell] != end) {
                // Leaving right accepts straight, curveLeft2 or curveRight2. Leaving left accepts
                // straight, curveLeft or curveRight. Leaving down accepts end, curveRight or
                // curveRight2. Leaving up accepts end, curveLeft or curveLeft2. The % 3 checks
                // reject steps that would wrap to another row.
                if (board[cell] == straight) {
					// Moving right or left is read from whether cell did not go back; row wraps
					// are rejected with cell % 3.
					if (cell >= fromCell) {
                        fromCell = cell;
						pathCells[pathLength] = cell;
                        cell++;
                        if (cell % 3 == 0 
								|| (board[cell] != straight 
								&& board[cell] != curveLeft2 
								&& board[cell] != curveRight2))
							return -1;
						
                     	pathMoves[pathLength] = 3;
                        
                    } else {
                        fromCell = cell;
						pathCells[pathLength] = cell;
						cell--;
						// Stepping left out of cell 0 reaches -1, the exit, so the path is
						// complete.
						if (cell == -1) {
                            pathMoves[pathLength] = 4;
							
                            return 1;
                        }
						if (cell % 3 == 2 
								|| (board[cell] != straight 
								&& board[cell] != curveLeft 
								&& board[cell] != curveRight))
							return -1;
						
                        pathMoves[pathLength] = 4;
					}
					
				} else if (board[cell] == curveLeft) {

                    // fromCell three higher than cell means the flow came up from below, so it
                    // turns right. Otherwise it came from the right and turns down.
                    if (fromCell - cell == 3) {
                        fromCell = cell;
                        pathCells[pathLength] = cell;
                        cell++;
                        if (cell % 3 == 0 
								|| (board[cell] != straight 
									&& board[cell] != curveLeft2 
									&& board[cell] != curveRight2)) {
							return -1;                              				
						}
                            
                        pathMoves[pathLength] = 5;
                    } else {
                        fromCell = cell;
                        pathCells[pathLength] = cell;
                        cell += 3;
                        if (cell > 8 
							|| (board[cell] != end 
								&& board[cell] != curveRight 
								&& board[cell] != curveRight2)) return -1;
                            
                        pathMoves[pathLength] = 6;
                    }
                } else if (board[cell] == curveLeft2) {
					
                    // cell >= fromCell means the flow came from the left and turns down. Otherwise
                    // it came up from below and turns left.
                    if (cell >= fromCell) {
                        
						fromCell = cell;
						pathCells[pathLength] = cell;
						cell += 3;
						if (cell > 8 || (board[cell] != end 
							&& board[cell] != curveRight 
							&& board[cell] != curveRight2))
							return -1;
						
						pathMoves[pathLength] = 8;
					} else {
								
						fromCell = cell;
						pathCells[pathLength] = cell;
						cell--;
						if (cell == -1) {
						     pathMoves[pathLength] = 7;
						
						     return 1;
					    }
						if (cell % 3 == 2 
							|| (board[cell] != straight 
								&& board[cell] != curveLeft 
								&& board[cell] != curveRight))
							return -1;
								
						pathMoves[pathLength] = 7;
					}
				} else if (board[cell] == curveRight) {

                    // Entered from the right, the flow turns up. Entered from above, it turns
                    // right.
                    if (cell < fromCell) {
                        fromCell = cell;
						pathCells[pathLength] = cell;
	                    cell -= 3;
						if (cell < 0 || (board[cell] != end 
							&& board[cell] != curveLeft 
							&& board[cell] != curveLeft2))
							return -1;
                        pathMoves[pathLength] = 10;
						
					} else {
	                    fromCell = cell;
						pathCells[pathLength] = cell;
						cell++;
						if (cell % 3 == 0 
								|| (board[cell] != straight 
								&& board[cell] != curveLeft2 
								&& board[cell] != curveRight2))
							return -1;
							
						pathMoves[pathLength] = 9;
					}
				} else if (board[cell] == curveRight2) {

                    // cell - fromCell == 3 means entry from above, so the flow turns left. Entry
                    // from the left turns up.
                    if (cell - fromCell != 3) {
                        fromCell = cell;
						pathCells[pathLength] = cell;
						cell -= 3;
						if (cell < 0 || (board[cell] != end 
							&& board[cell] != curveLeft 
							&& board[cell] != curveLeft2))
							return -1;
						pathMoves[pathLength] = 12;
					} else {
                        fromCell = cell;
						pathCells[pathLength] = cell;
						cell--;
						if (cell == -1) {
						     pathMoves[pathLength] = 11;
						
						     return 1;
					    }
						if (cell % 3 == 2 
							|| (board[cell] != straight 
							&& board[cell] != curveLeft 
							&& board[cell] != curveRight))
							return -1;
								
						pathMoves[pathLength] = 11;
					}
				}
			} else {
				
				// end passes the flow straight through: entered from below it goes up, and entered
				// from above it goes down.
				if (cell < fromCell) {
                    fromCell = cell;
					pathCells[pathLength] = cell;
					cell -= 3;
					if (cell < 0 || (board[cell] != end 
						&& board[cell] != curveLeft 
						&& board[cell] != curveLeft2))
							return -1;
					pathMoves[pathLength] = 2;					
                } else {
                    fromCell = cell;
					pathCells[pathLength] = cell;
					cell += 3;
					if (cell > 8 || (board[cell] != end 
						&& board[cell] != curveRight 
						&& board[cell] != curveRight2))
						return -1;
					pathMoves[pathLength] = 1;
				}
			}
			
			// The walk gives up after ten pieces, which also keeps writes within the ten slots of
			// pathCells and pathMoves.
			pathLength++;
		} while (pathLength <= 9);
		
		return -1;		
	}
	
	/**
	 * Slides one tile into the empty cell: 0 pulls the tile above down, 1 the tile below up, 2 the
	 * tile on the left rightward, 3 the tile on the right leftward. A move with no such neighbour
	 * does nothing.
	 */
	private void shiftTile(int direction) {
		
		int emptyCell = 0;
		
		// If the board holds more than one 0, the last one found is used. If it holds none, cell 0
		// is treated as the empty cell.
		for (int j = 0; j < 9; ++j) {
            if (board[j] == 0) {
                emptyCell = j;
            }
        }
        
		switch (direction) {
        	case 0:
        		if (emptyCell > 2) {
                    board[emptyCell] = board[emptyCell - 3];
                    board[emptyCell - 3] = 0;
                    
                }
        		break;                        
	        case 1:
	            if (emptyCell < 6) {
	                board[emptyCell] = board[emptyCell + 3];
	                board[emptyCell + 3] = 0;
	                
	            }
				break;
			case 2:
                // emptyCell % 3 > 0 keeps the move within the row: for example, cell 3 has no left
                // neighbour in its row.
                if (emptyCell % 3 > 0) {
                    board[emptyCell] = board[emptyCell - 1];
                    board[emptyCell - 1] = 0;                    
                }
				break;
			case 3:
                if (emptyCell % 3 < 2) {
                    board[emptyCell] = board[emptyCell + 1];
                    board[emptyCell + 1] = 0;
                                       
                }
				break;
		}
    }
	
	/**
	 * Slides tiles only in state 8. The parent's key handling runs first in every state.
	 */
	public final void handleKey(int keys) {
		super.handleKey(keys);

		if (keys == 0)
			return;
        
        int key;
        
        // Flags that give -1 are ignored.
        if ((key = GameUtils.flagToKeyCode(keys)) == -1) {
            return;
        }

		switch (state) {
		    case 8:
        		switch (key) {
            		// 50, 56, 52 and 54 are the MIDP codes of keys 2, 8, 4 and 6, and 1, 6, 2 and
            		// 5 equal the MIDP UP, DOWN, LEFT and RIGHT game actions. Up pulls the tile
            		// above down, so the gap moves up.
            		case 50:
					case 1:				
						this.shiftTile(0);
						return;
            		case 56:
					case 6:
                        this.shiftTile(1);
						return;
					case 52:
					case 2:
                        this.shiftTile(2);
						return;
					case 54:
					case 5:
                        this.shiftTile(3);
						return;
        		}
                break;                        
		}
	}
	
}
