import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen extends MatchScreen {

	private int nivel = 0;
    private long maxTempo = 1000L;
	
	private int[] gamePieces = new int[10];
    private int[] gamePiecesFixPos = new int[9];
    private int[] gamePiecesTmp = new int[10];
    private int[] gamePiecesLastPos = new int[10];
    private int[] gamePiecesLastType = new int[10];
    private boolean timeUp = false;
    
    private int objetivo = 0;
    private long finishTime;
    private int tipoPeca = 0;
    private boolean gameInitialized = true;
    
    private int passoPeca = 2;
    private int cellSize;
	
	private int direcPeca = 2;
	private int  ptoIniY, ptoIniX, ptoFinX, ptoFinY;
	private int  flowOffsetX, flowOffsetY;
	private int  flowMoveX, flowMoveY;
	private int  contPeca;
	private int  pecaAtual;
	private int  posPeca;
	private int  difficulty;
	private int  wait;
	private int  velocidade = 300;
	private int  resultTimer;
	
	/**
	 * Shared by every instance and rebuilt by each constructor; each row holds at least nine cell
	 * values for the 3x3 board.
	 */
	private static int [][] xist_;
	
	private static byte empty = 0;
	private static byte end = 1;
	private static byte straight = 2;
	private static byte curveLeft = 3;	
	private static byte curveLeft2 = 4;
	private static byte curveRight = 5;
	private static byte curveRight2 = 6;
	

	private Sprite noirStr;
	private Sprite minesStr;

	public PuzzleScreen(GameCanvas master, byte matchType) {
		super(master, matchType);
		titleText = ((GameBase) gCanvas).getString(297);
		bodyText = ((GameBase) gCanvas).getString(40);
		((GameBase) gCanvas).loadSet(31);
		
		// Row 25 is the fixed board used in state 3; rows from layoutGauge fall in 0..39.
		xist_ = (int[][]) GameUtils.decodeTable(GameUtils.oneByte, 266);
		
		noirStr = new Sprite(13);
		minesStr = new Sprite(38);
		
		// Match type 1 lowers stats[5] by 10 once per screen built.
		if (super.level == 1) {
			((MatchScreen) this).data[5] -= 10;
		}
		
		playKeyMode = 5;
        this.setupBox();
	}

	private void layoutGauge() {
		int  posInit;
        
		// Level choice runs only once, so later calls only reload the board for the current nivel.
		if (gameInitialized) {
			
			gameInitialized = false;
            
			if (level == 1) {
                difficulty = 1;
            } else if (level == 2) {
                difficulty = 2;
            } else if (level == 0) {
                difficulty = 3;
            }
			
			// Each half draws its own shuffle, so the two halves are independent orders of the
			// same ten values.
			gamePiecesTmp = (int[]) GameUtils.shuffleSubset(10, 10, gamePiecesTmp.length);
			
			for (int i = 0; i < 5; ++i) {
				
                if (difficulty == 1) {
                    // Difficulty 1 takes rows 20..29 for the first five levels and 30..39 for the
                    // last five.
                    gamePieces[i] = gamePiecesTmp[i] + 20; 
                } else if (difficulty == 2) {
                    // On difficulty 2 only the first level of each half comes from the easier set.
                    if (i == 0) {
                        gamePieces[i] = gamePiecesTmp[i]; 
                    } else {
                        gamePieces[i] = gamePiecesTmp[i] + 10;
                    }
                } else if (difficulty == 3) {
                    // Difficulty 3 takes rows 0..9 then 10..19, the largest offsets being skipped.
                    gamePieces[i] = gamePiecesTmp[i]; 
                }
            }
            
			gamePiecesTmp = (int[]) GameUtils.shuffleSubset(10, 10, gamePiecesTmp.length);
            
			for (int i = 0; i < 5; ++i) {
                if (difficulty == 1) {
                    gamePieces[i + 5] = gamePiecesTmp[i] + 30; 
                } else if (difficulty == 2) {
                    if (i == 0) {
                        gamePieces[i + 5] = gamePiecesTmp[i] + 20;
                    } else {
                        gamePieces[i + 5] = gamePiecesTmp[i] + 30;
                    }
                } else if (difficulty == 3) {
                    gamePieces[i + 5] = gamePiecesTmp[i] + 10; 
                }
            }            
        }
		
		// State 3 always shows the same board, whatever level is reached.
		if (state == 3) {
            posInit = 25;
        } else {
            posInit = gamePieces[nivel];
        }
        
        // The row is copied, so sliding tiles never alters the shared table.
        for (int i = 0; i < 9; ++i) {
            gamePiecesFixPos[i] = xist_[posInit][i];
        }
		
		// Tracked positions are cleared to -1 so rendering stops drawing the flow marker until a
		// path is found.
		for (int i = 0; i < 10; ++i) {
            gamePiecesLastPos[i] = -1;
            gamePiecesLastType[i] = -1;
        }
        contPeca = 0;
  	}
	
    @Override
    public final void dispose() {
		    
	    super.dispose();
		
	    gamePiecesFixPos = null;
        gamePiecesLastType = null;
        gamePiecesLastPos = null;
		gamePieces = null;
		gamePiecesTmp = null;
	}
	
	public final void setupBox() {
		super.setupBox();
		GameCanvas.pageTextBase = 288;
		durationMs = 80000L;
		objetivo = 0;
		correctCount = 0;
		maxValue = 10;
		// The time budget is the 80000 ms duration.
		totalTime = (int) durationMs;
		
		setState(0);
	}
	
	private void releaseSprites() {
		cellSize = minesStr.frameWidth(6);
		// Centers the 3x3 grid in the box: for a 120 wide box at x 0 and a 24 cell, ptoIniX is 60
		// - 36 = 24.
		ptoIniX = super.boxX + (boxWidth >> 1) - (3 * cellSize >> 1);
        ptoIniY = super.boxY + (super.boxHeight >> 1) - (3 * cellSize >> 1);
        // The exit marker sits to the right of the last column, half an arrow width further out.
        ptoFinX = ptoIniX + 3 * cellSize + (noirStr.frameWidth(3) >> 1);
        ptoFinY = ptoIniY + 2 * cellSize + (cellSize >> 1);
	}
	
	private void renderChoices(Graphics g) {
		
		for (int i = 0; i < 9; ++i) {
            int offsetX = ptoIniX + cellSize * (i % 3);
            int offsetY = ptoIniY + cellSize * (i / 3);
			tipoPeca = gamePiecesFixPos[i];
			
            // Tile codes 0..6 match the byte constants above; other values draw nothing.
            switch (tipoPeca) {
            	case 0:
                    minesStr.drawFrame(g, 11, offsetX, offsetY, 0);
                    minesStr.drawFrame(g, 6, offsetX, offsetY, 0);
                    break;
                case 1:
                    minesStr.drawFrameOffset(g, 10, offsetX, offsetY, 0);
                	minesStr.drawFrameOffset(g, 4, offsetX, offsetY, 0);
                    break;
                case 2:
                    minesStr.drawFrameOffset(g, 10, offsetX, offsetY, 0);
				    minesStr.drawFrameOffset(g, 5, offsetX, offsetY, 0);
                    break;
                case 3:
                    minesStr.drawFrameOffset(g, 10, offsetX, offsetY, 0);
				    minesStr.drawFrameOffset(g, 2, offsetX, offsetY, 0);
				    break;
				case 4:
				    minesStr.drawFrameOffset(g, 10, offsetX, offsetY, 0);
				    minesStr.drawFrameOffset(g, 3, offsetX, offsetY, 0);
				    break;
				case 5:
				    minesStr.drawFrameOffset(g, 10, offsetX, offsetY, 0);
					minesStr.drawFrameOffset(g, 1, offsetX, offsetY, 0);
					break;
				case 6:
			        minesStr.drawFrameOffset(g, 10, offsetX, offsetY, 0);
				    minesStr.drawFrameOffset(g, 0, offsetX, offsetY, 0);
				    break;
			}
		}
		
		// The exit is drawn below-right of the grid and the entry to the left of the top-left
		// cell.
		minesStr.drawFrameOffset(g, 7, ptoIniX + 3 * cellSize, ptoIniY + 2 * cellSize, 0);
		minesStr.drawFrameOffset(g, 9, ptoIniX - cellSize, ptoIniY, 0);
		minesStr.drawFrameOffset(g, 8, ptoIniX - cellSize, ptoIniY, 0);
		
		
		// A negative slot means no path was traced, so no flow motion is computed.
		if (gamePiecesLastPos[pecaAtual] < 0) {
            return;
        }
		
		// posiciona o indicador sobre a peça atual do caminho, conforme o sentido
		switch (gamePiecesLastType[pecaAtual]) {
            case 1:
                if (wait <= velocidade) {
					direcPeca = 1;    				
					flowOffsetX = cellSize >> 1;
                    flowOffsetY = 0;
					flowMoveY = (cellSize * wait << 8) / velocidade >> 8;
					posPeca += passoPeca;
                }
				break;
			case 2:
                if (wait <= velocidade) {
                    direcPeca = 0;
    				flowOffsetX = cellSize >> 1;
                    flowOffsetY = cellSize;
					flowMoveY = -((cellSize * wait << 8) / velocidade) >> 8;
					posPeca += passoPeca;
                }
				break;			
			case 3:
                if (wait <= velocidade) {
                    direcPeca = 3;
                    flowOffsetX = 0;
    				flowOffsetY = cellSize >> 1;
					flowMoveX = (cellSize * wait << 8) / velocidade >> 8;
					posPeca += passoPeca;
                }
				break;
			case 4:
                if (wait <= velocidade) {
					direcPeca = 2;
				    flowOffsetX = cellSize; 
	                flowOffsetY = cellSize >> 1;
					flowMoveX = -((cellSize * wait << 8) / velocidade) >> 8;
					posPeca += passoPeca;
                }
				break;			
			case 5:
                // Curves spend the first half of the time on one leg and the rest on the other,
                // starting from the cell midpoint.
                if (wait <= (velocidade >> 1)) {
                    direcPeca = 0;
    				flowOffsetX = cellSize >> 1;
                    flowOffsetY = cellSize;
					flowMoveY = -((cellSize * wait << 8) / velocidade) >> 8;
					posPeca += passoPeca;
                    
                } else if (wait <= velocidade) {
					direcPeca = 3;
	                flowOffsetX = 0;
                    flowOffsetY = cellSize;
					flowMoveY = -(cellSize >> 1);
				    flowMoveX = (cellSize * wait << 8) / velocidade >> 8;
					posPeca += passoPeca;
                }
				break;
			case 6:
                if (wait <= (velocidade >> 1)) {
					direcPeca = 2;
				    flowOffsetX = cellSize; 
	                flowOffsetY = cellSize >> 1;
					flowMoveX = -((cellSize * wait << 8) / velocidade) >> 8;
					posPeca += passoPeca;
                    
                } else if (wait <= velocidade) {
					direcPeca = 1;
				    flowOffsetX = cellSize;
                    flowOffsetY = 0;
					flowMoveX = -(cellSize >> 1);
					flowMoveY = (cellSize * wait << 8) / velocidade >> 8;
					posPeca += passoPeca;
                }
				break;			
			case 7:
            	if (wait <= (velocidade >> 1)) {
					direcPeca = 0;
				    flowOffsetX = cellSize >> 1;
                    flowOffsetY = cellSize;
					flowMoveY = -((cellSize * wait << 8) / velocidade) >> 8;
					posPeca += passoPeca;
                    
                } else if (wait <= velocidade) {
					direcPeca = 2;
                    flowOffsetX = cellSize;
                    flowOffsetY = cellSize;
					flowMoveY = -(cellSize >> 1);
					flowMoveX = -((cellSize * wait << 8) / velocidade) >> 8;
					posPeca += passoPeca;
                }
				break;
			case 8:
                if (wait <= (velocidade >> 1)) {
                    direcPeca = 3;
    				flowOffsetX = 0;
                    flowOffsetY = cellSize >> 1;
					flowMoveX = (cellSize * wait << 8) / velocidade >> 8;
					posPeca += passoPeca;
                    
                } else if (wait <= velocidade) {
					direcPeca = 1;
				    flowOffsetX = 0;
                    flowOffsetY = cellSize >> 1;
					flowMoveX = 0;
					flowMoveY = (cellSize * wait << 8) / velocidade >> 8;
					posPeca += passoPeca;
                }
				break;
			case 9:
                if (wait <= (velocidade >> 1)) {
                    direcPeca = 1;
    				flowOffsetX = cellSize >> 1;
                    flowOffsetY = 0;
					flowMoveY = (cellSize * wait << 8) / velocidade >> 8;
					posPeca += passoPeca;
                    
                } else if (wait <= velocidade) {
					direcPeca = 3;
				    flowOffsetX = cellSize >> 1;
                    flowOffsetY = 0;
					flowMoveY = 0;
					flowMoveX = (cellSize * wait << 8) / velocidade >> 8;
					posPeca += passoPeca;
				}
				break;
			case 10:
                if (wait <= (velocidade >> 1)) {
					direcPeca = 2;
				    flowOffsetX = cellSize; 
	                flowOffsetY = cellSize >> 1;
					flowMoveX = -((cellSize * wait << 8) / velocidade) >> 8;
					posPeca += passoPeca;
                    
                } else if (wait <= velocidade) {
                    direcPeca = 0;
    				flowOffsetX = cellSize;
                    flowOffsetY = cellSize;
					flowMoveX = -(cellSize >> 1);
					flowMoveY = -((cellSize * wait << 8) / velocidade) >> 8;
					posPeca += passoPeca;
                }
				break;
			case 11:
                if (wait <= (velocidade >> 1)) {
					direcPeca = 1;
                    flowOffsetX = cellSize >> 1;
    				flowOffsetY = 0;
					flowMoveY = (cellSize * wait << 8) / velocidade >> 8;
					posPeca += passoPeca;
                    
                } else if (wait <= velocidade) {
					direcPeca = 2;
				    flowOffsetX = cellSize;
                    flowOffsetY = 0;
					flowMoveY = cellSize >> 1;
					flowMoveX = -((cellSize * wait << 8) / velocidade) >> 8;
					posPeca += passoPeca;
                }
				break;
			case 12:
                if (wait <= (velocidade >> 1)) {
                    direcPeca = 3;
    				flowOffsetX = 0;
                    flowOffsetY = cellSize >> 1;
					flowMoveX = (cellSize * wait << 8) / velocidade >> 8;
					posPeca += passoPeca;
                    
                } else if (wait <= velocidade) {
					direcPeca = 0;
				    flowOffsetX = 0;
                    flowOffsetY = cellSize;
					flowMoveX = cellSize >> 1;
					flowMoveY = -((cellSize * wait << 8) / velocidade) >> 8;
					posPeca += passoPeca;
                }
				break;
		}
	 
	}
	
	private void renderCounter(Graphics g, int x, int y, int type) {
        
		// The colour is set but the frames drawn below ignore it.
		g.setColor(16711680);
        
		// Direction codes 0..3 map to arrow frames; other values draw nothing.
		switch (type) {
		    case 0:
			    noirStr.drawFrame(g, 2, x, y, 3);
			    break;
			case 1:
                noirStr.drawFrame(g, 0, x, y, 3);
				break;
			case 2:
                noirStr.drawFrame(g, 3, x, y, 3);
				break;
			case 3:
                noirStr.drawFrame(g, 1, x, y, 3);
				break;
		}
    }
	
	public final void render(Graphics g) {
		super.render(g);
		
		switch (state) {
        	case 3:
                renderChoices(g);
				if (GameCanvas.prevPage == 5) {
                    renderToggle(g, centerX, centerY, 1);
                }
                renderGauge(g);
                if (GameCanvas.prevPage == 4) {
                    // The marker position is the traced cell's grid slot plus the edge offset and
                    // the animated move.
                    renderCounter(g, ptoIniX + flowOffsetX + flowMoveX + gamePiecesLastPos[pecaAtual] % 3 * cellSize, ptoIniY + flowOffsetY + flowMoveY + gamePiecesLastPos[pecaAtual] / 3 * cellSize, direcPeca);
                } else {
                    renderCounter(g, ptoFinX, ptoFinY, 2);
                }
                gCanvas.drawArrows(g);
        		break;
        	case 6:
                renderGauge(g);
                renderChoices(g);
				renderToggle(g, centerX, centerY, roundResult);
                break;
            case 8:
                renderGauge(g);
                renderChoices(g);
                renderCounter(g, ptoFinX, ptoFinY, 2);
                break;
            case 9:
                renderGauge(g);
                renderChoices(g);
                renderCounter(g, ptoIniX + flowOffsetX + flowMoveX + gamePiecesLastPos[pecaAtual] % 3 * cellSize, ptoIniY + flowOffsetY + flowMoveY + gamePiecesLastPos[pecaAtual] / 3 * cellSize, direcPeca);
                break;
        	case 101:
	            drawBackground(g);
				renderGaugeAt(g, 200);
				renderChoices(g);
				renderToggle(g, centerX, centerY, roundResult);
    			break;
		}
	}
	
	public final void setState(int stateAux) {
		super.setState(stateAux);
		
		switch (state) {
		    case 3:
				this.layout(2, 1);
				this.releaseSprites();
				GameCanvas.pageCount = 1;
				this.layoutGauge();
                GameCanvas.scrollTimer = 0;
                pecaAtual = 0;
                this.durationMs = totalTime;
                this.resetProgress();
				break;
		    case 4:
				this.layout(2, 1);
				this.releaseSprites();
                this.durationMs = totalTime;
                this.resetProgress();
				break;
			case 5:
				break;
		    case 6:
		        resultTimer = 0;
				this.playResultSound(this.roundResult);
				break;
			case 8:
				break;
			case 9:
				break;
		    case 101:
		        finishTime = 0L;
				this.resetProgress();
                this.playResultSound(this.roundResult);
				break;
		}
	}
	
    public final void update() {
		super.update();
		this.handleKey(GameCanvas.keyFlags);
		
		switch (state) {
			case 3:
                switch (GameCanvas.prevPage) {
                	case 0:
                        // Phases 0 to 3 play a scripted demo of three tile slides, 2000 ms apart,
                        // then trace the path.
                        if (GameCanvas.scrollTimer > 2000) {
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
                            rankOf();
                            GameCanvas.prevPage++;
    					}
                        break;
            		case 4:
                        // The demo animates every traced piece, contPeca + 1 in total, before
                        // moving on.
                        if (pecaAtual < contPeca + 1) {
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
                            // Re-entering state 3 resets the demo board and loops the demo
                            // indefinitely.
                            this.setState(3);
                        }
						break;                        
                }
				// The timer is advanced after the checks, so each threshold is judged on the
				// previous frame's total.
				GameCanvas.scrollTimer += GameCanvas.frameTime;
				break;
		    case 4:
		        this.setState(5);
				break;
		    case 5:
			    // Loads the board for the current nivel; objetivo counts boards played, and ten
			    // ends the match.
			    this.layoutGauge();
				objetivo += 1;
                this.setState(8);
				break;
		    case 6:
                if (finished) {
                    timeUp = true;
                }
				
                resultTimer += GameCanvas.frameTime;
				
				if (resultTimer >= maxTempo) {
                    // Time expiry or ten boards ends the match; otherwise the next level starts.
                    if (!timeUp && objetivo != 10) {
                        nivel = nivel + 1;
						this.setState(5);
						
					} else {
					    timeUsed = elapsedMs;
						this.setState(10);
					}
				}
				break;
		    case 8:
		        // When time runs out the screen switches to 101, but the path check below still
		        // runs this frame.
		        if (finished) {
                    timeUp = true;
                    roundResult = 0;
                    this.setState(101);
                }
                                
                // A completed path scores a point and starts the flow animation.
                if (rankOf() == 1) {
                    correctCount += 1;
                    roundResult = 1;
                    pecaAtual = 0;
                    this.setState(9);
                }
                
		        break;
		    case 9:
		        this.advanceMove();
		        
		        break;
		    case 12:
		        gCanvas.closeScreen();
		        break;
		    case 101:
		        if (elapsedMs >= maxTempo) {
					timeUsed = totalTime;
                    this.setState(10);
				}
				break;
		} 
	}
	
	private void advanceMove() {
        wait += GameCanvas.frameTime;
		
		// Each piece takes velocidade ms; leftover time beyond it is dropped when wait resets to
		// 0.
		if (wait > velocidade) {
            posPeca = 0;
            flowMoveX = 0;
            flowMoveY = 0;
            pecaAtual++;
            
            // Only outside the demo does finishing the last piece move to the result state.
            if (pecaAtual > contPeca && state != 3) {
                this.setState(6);
            }
            
            wait = 0;
        }
	}
	
	// Segue o cano a partir da célula 8 até a saída à esquerda da célula 0,
	// guardando a posição e o sentido de cada peça percorrida.
	// Retorna 1 se o caminho estiver completo e -1 caso contrário.
	private int rankOf() {
		
		// Tracing starts at cell 8; currentPos 9 stands for the cell just below it.
		int j = 8;
		int currentPos = 9;
		
		contPeca = 0;
		
		do {
			// célula vazia interrompe o caminho
			if (gamePiecesFixPos[j] == 0) {
                return -1;
            }
			// The first cell must take flow from below, so only straight or curveRight may start
			// the path.
			if (j == 8 && gamePiecesFixPos[j] != straight && gamePiecesFixPos[j] != curveRight) {
				return -1;
			}

			// identifica o tipo da peça e confere a vizinha no sentido do fluxo
			if (gamePiecesFixPos[j] != end) {
                if (gamePiecesFixPos[j] == straight) {
					// Moving right or left is read from whether j did not go back; row wraps are
					// rejected with j % 3.
					if (j >= currentPos) {
                        currentPos = j;
						gamePiecesLastPos[contPeca] = j;
                        j++;
                        if (j % 3 == 0 
								|| (gamePiecesFixPos[j] != straight 
								&& gamePiecesFixPos[j] != curveLeft2 
								&& gamePiecesFixPos[j] != curveRight2))
							return -1;
						
                     	gamePiecesLastType[contPeca] = 3;
                        
                    } else {
                        currentPos = j;
						gamePiecesLastPos[contPeca] = j;
						j--;
						// Leaving cell 0 to the left, index -1, is the only success.
						if (j == -1) {
                            gamePiecesLastType[contPeca] = 4;
							
                            return 1;
                        }
						if (j % 3 == 2 
								|| (gamePiecesFixPos[j] != straight 
								&& gamePiecesFixPos[j] != curveLeft 
								&& gamePiecesFixPos[j] != curveRight))
							return -1;
						
                        gamePiecesLastType[contPeca] = 4;
					}
					
				} else if (gamePiecesFixPos[j] == curveLeft) {

                    // A difference of 3 means flow came from the cell below.
                    if (currentPos - j == 3) {
                        currentPos = j;
                        gamePiecesLastPos[contPeca] = j;
                        j++;
                        if (j % 3 == 0 
								|| (gamePiecesFixPos[j] != straight 
									&& gamePiecesFixPos[j] != curveLeft2 
									&& gamePiecesFixPos[j] != curveRight2)) {
							return -1;                              				
						}
                            
                        gamePiecesLastType[contPeca] = 5;
                    } else {
                        currentPos = j;
                        gamePiecesLastPos[contPeca] = j;
                        j += 3;
                        if (j > 8 
							|| (gamePiecesFixPos[j] != end 
								&& gamePiecesFixPos[j] != curveRight 
								&& gamePiecesFixPos[j] != curveRight2)) return -1;
                            
                        gamePiecesLastType[contPeca] = 6;
                    }
                } else if (gamePiecesFixPos[j] == curveLeft2) {
					
                    if (j >= currentPos) {
                        
						currentPos = j;
						gamePiecesLastPos[contPeca] = j;
						j += 3;
						if (j > 8 || (gamePiecesFixPos[j] != end 
							&& gamePiecesFixPos[j] != curveRight 
							&& gamePiecesFixPos[j] != curveRight2))
							return -1;
						
						gamePiecesLastType[contPeca] = 8;
					} else {
								
						currentPos = j;
						gamePiecesLastPos[contPeca] = j;
						j--;
						if (j == -1) {
						     gamePiecesLastType[contPeca] = 7;
						
						     return 1;
					    }
						if (j % 3 == 2 
							|| (gamePiecesFixPos[j] != straight 
								&& gamePiecesFixPos[j] != curveLeft 
								&& gamePiecesFixPos[j] != curveRight))
							return -1;
								
						gamePiecesLastType[contPeca] = 7;
					}
				} else if (gamePiecesFixPos[j] == curveRight) {

                    if (j < currentPos) {
                        currentPos = j;
						gamePiecesLastPos[contPeca] = j;
	                    j -= 3;
						if (j < 0 || (gamePiecesFixPos[j] != end 
							&& gamePiecesFixPos[j] != curveLeft 
							&& gamePiecesFixPos[j] != curveLeft2))
							return -1;
                        gamePiecesLastType[contPeca] = 10;
						
					} else {
	                    currentPos = j;
						gamePiecesLastPos[contPeca] = j;
						j++;
						if (j % 3 == 0 
								|| (gamePiecesFixPos[j] != straight 
								&& gamePiecesFixPos[j] != curveLeft2 
								&& gamePiecesFixPos[j] != curveRight2))
							return -1;
							
						gamePiecesLastType[contPeca] = 9;
					}
				} else if (gamePiecesFixPos[j] == curveRight2) {

                    if (j - currentPos != 3) {
                        currentPos = j;
						gamePiecesLastPos[contPeca] = j;
						j -= 3;
						if (j < 0 || (gamePiecesFixPos[j] != end 
							&& gamePiecesFixPos[j] != curveLeft 
							&& gamePiecesFixPos[j] != curveLeft2))
							return -1;
						gamePiecesLastType[contPeca] = 12;
					} else {
                        currentPos = j;
						gamePiecesLastPos[contPeca] = j;
						j--;
						if (j == -1) {
						     gamePiecesLastType[contPeca] = 11;
						
						     return 1;
					    }
						if (j % 3 == 2 
							|| (gamePiecesFixPos[j] != straight 
							&& gamePiecesFixPos[j] != curveLeft 
							&& gamePiecesFixPos[j] != curveRight))
							return -1;
								
						gamePiecesLastType[contPeca] = 11;
					}
				}
			} else {
				
				if (j < currentPos) {
                    currentPos = j;
					gamePiecesLastPos[contPeca] = j;
					j -= 3;
					if (j < 0 || (gamePiecesFixPos[j] != end 
						&& gamePiecesFixPos[j] != curveLeft 
						&& gamePiecesFixPos[j] != curveLeft2))
							return -1;
					gamePiecesLastType[contPeca] = 2;					
                } else {
                    currentPos = j;
					gamePiecesLastPos[contPeca] = j;
					j += 3;
					if (j > 8 || (gamePiecesFixPos[j] != end 
						&& gamePiecesFixPos[j] != curveRight 
						&& gamePiecesFixPos[j] != curveRight2))
						return -1;
					gamePiecesLastType[contPeca] = 1;
				}
			}
			
			contPeca++;
		} while (contPeca <= 9);
		
		return -1;		
	}
	
	/**
	 * Moves the tile next to the empty cell into it; direction is which neighbour: 0 above, 1
	 * below, 2 left, 3 right.
	 */
	private void shiftTile(int direction) {
		
		int cellAux = 0;
		
		// If several cells are empty the last one is used; with none, cell 0 is treated as empty.
		for (int j = 0; j < 9; ++j) {
            if (gamePiecesFixPos[j] == 0) {
                cellAux = j;
            }
        }
        
		switch (direction) {
        	case 0:
        		// A move that would leave the grid is ignored.
        		if (cellAux > 2) {
                    gamePiecesFixPos[cellAux] = gamePiecesFixPos[cellAux - 3];
                    gamePiecesFixPos[cellAux - 3] = 0;
                    
                }
        		break;                        
	        case 1:
	            if (cellAux < 6) {
	                gamePiecesFixPos[cellAux] = gamePiecesFixPos[cellAux + 3];
	                gamePiecesFixPos[cellAux + 3] = 0;
	                
	            }
				break;
			case 2:
                if (cellAux % 3 > 0) {
                    gamePiecesFixPos[cellAux] = gamePiecesFixPos[cellAux - 1];
                    gamePiecesFixPos[cellAux - 1] = 0;                    
                }
				break;
			case 3:
                if (cellAux % 3 < 2) {
                    gamePiecesFixPos[cellAux] = gamePiecesFixPos[cellAux + 1];
                    gamePiecesFixPos[cellAux + 1] = 0;
                                       
                }
				break;
		}
    }
	
	public final void handleKey(int direction) {
		super.handleKey(direction);

		if (direction == 0)
			return;
        
        int key;
        
        if ((key = GameUtils.flagToKeyCode(direction)) == -1) {
            return;
        }

		switch (state) {
		    case 8:
        		// Digit keys 2, 8, 4, 6 and the mapped direction codes share each case.
        		switch (key) {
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
