/*
 * Runs a timed memory game on a 3x3 grid whose cells, numbered 1 to 9, are picked with digit keys.
 * Each round, deal puts one target symbol in two cells among shuffled distractors. In STATE_SHOW
 * the numbers show for 1000 ms, then the symbols, and the player must press both target cells
 * within answerTime. State 6 shows the result for 1000 ms before the next round, and round 10
 * leads to state 10. State, timing and box geometry are inherited from MatchScreen.
 */
import javax.microedition.lcdui.Graphics;

public final class MemoryGame extends MatchScreen
{
	private static final int GRID_SIZE = 3;
	private static final int TILE_COUNT = GRID_SIZE * GRID_SIZE;
	private static final int STATE_SHOW = 8;

	private byte cardCount;
	private int round = 0;
	private boolean hidden = false;

	private int cellW;
	private int cellH;
	private int gap;
	private int originX;
	private int originY;
	/**
	 * Row-major card ids per cell: -1 marks an empty cell, and 20 is added once a card is matched.
	 */
	private byte[] cards;
	private byte[] deck;
	private int currentCard;
	private int matchCount;
	private BitmapFont textRenderer;
	private Sprite cellSprite;
	private Sprite symbolSprite;

	public MemoryGame(GameCanvas canvas, byte mode)
	{
		super(canvas, mode);
		this.titleText = canvas.getString(283);
		this.bodyText = canvas.getString(42);
		this.playKeyMode = 7;
		this.setupBox();
	}

	public final void dispose()
	{
		super.dispose();
		this.textRenderer = null;
		this.cellSprite = null;
	}

	public final void setupBox()
	{
		super.setupBox();
		GameCanvas.pageTextBase = 268;
		this.textRenderer = new BitmapFont(934, 935);
		this.cellSprite = new Sprite(555);
		gCanvas.loadSet(18);
		this.symbolSprite = new Sprite(221);
		GameBase.releaseSet(18);
		this.cards = new byte[TILE_COUNT];
		this.deck = new byte[12];
		this.cardCount = 3;
		if (level == 1)
			++this.cardCount;
		this.answerTime = 8000L;
		this.maxValue = 10;
		this.totalTime = maxValue * (int) answerTime;
		// The swaps keep deck a permutation of 0 to 11.
		for (byte id = 0; id < 12; ++id)
			this.deck[id] = id;
		for (int pos = 2; pos < 12; ++pos)
		{
			int n = GameUtils.nextNonNegative() % 12;
			byte temp = this.deck[n];
			this.deck[n] = this.deck[pos];
			this.deck[pos] = temp;
		}
		this.setState(0);
	}

	private void deal()
	{
		this.cardCount = 3;
		// More cards are dealt in later rounds, and level 1 always gets the most; cardCount never
		// goes over TILE_COUNT (9).
		if (round >= 7)
		{
			if (level == 1)
				this.cardCount = 9;
			else if (level == 2)
				this.cardCount = 7;
			else
				this.cardCount = 5;
		}
		else if (round >= 5)
		{
			if (level == 1)
				this.cardCount = 7;
			else if (level == 2)
				this.cardCount = 5;
		}
		else if (level == 1)
		{
			this.cardCount = 5;
		}
		for (int cell = 0; cell < TILE_COUNT; ++cell)
			this.cards[cell] = -1;
		// Distractors sit 3 to at most 9 deck slots after the target, so none repeats it: round 0
		// with 5 cards gives deck[0] twice plus deck[3] to deck[5].
		byte target = this.deck[round % 12];
		this.cards[1] = target;
		this.cards[0] = target;
		this.currentCard = this.cards[0];
		for (int pos = 2; pos < this.cardCount; ++pos)
			this.cards[pos] = this.deck[(round + pos + 1) % 12];
		// All nine cells are shuffled, empty ones included.
		for (int pos = 0; pos < TILE_COUNT; ++pos)
		{
			int n = GameUtils.nextNonNegative() % TILE_COUNT;
			byte temp = this.cards[n];
			this.cards[n] = this.cards[pos];
			this.cards[pos] = temp;
		}
		this.matchCount = 0;
		this.hidden = true;
	}

	private void layoutBoard()
	{
		this.cellW = cellSprite.frameWidth(0);
		this.cellH = cellSprite.frameHeight(0);
		// The gap is an eighth of cellW (40 gives 5), reduced so the grid fits boxHeight, and kept
		// at least 1.
		this.gap = cellW >> 3;
		if (cellH * GRID_SIZE + (gap << 1) > boxHeight)
			this.gap = boxHeight - cellH * GRID_SIZE >> 1;
		if (gap <= 0)
			this.gap = 1;
		int w = cellW * GRID_SIZE + (gap << 1);
		int h = cellH * GRID_SIZE + (gap << 1);
		// Minus binds tighter than >>, so this centres the grid at (boxWidth - w) / 2 + boxX.
		this.originX = (boxWidth - w >> 1) + boxX;
		this.originY = (boxHeight - h >> 1) + boxY;
	}

	public final void render(Graphics graphics)
	{
		super.render(graphics);
		switch (state)
		{
			case 5:
			case STATE_SHOW:
			{
				this.renderChoices(graphics);
				if (!hidden)
					this.renderGauge(graphics);
			}
			break;

			case 3:
			{
				this.renderChoices(graphics);
				switch (gCanvas.pageIndex)
				{
					case 0:
					{
						this.renderGaugeAt(graphics, 0);
					}
					break;

					case 1:
					{
						this.renderToggle(graphics, boxX + (boxWidth >> 1), boxY + (boxHeight >> 1), 1);
						this.renderGaugeAt(graphics, 100);
					}
					break;
				}
				gCanvas.drawHelpPage(graphics);
			}
			break;

			case 6:
			{
				this.renderGauge(graphics);
				this.renderChoices(graphics);
				this.renderToggle(graphics, centerX, centerY, roundResult);
			}
			break;
		}
	}

	private void renderChoices(Graphics graphics)
	{
		// symbol runs 1 to 9 in row-major order, equal to index + 1, which is the digit handleKey
		// maps back to this cell.
		for (int symbol = 1, row = 0; row < GRID_SIZE; ++row)
		{
			for (int col = 0; col < GRID_SIZE; ++col)
			{
				int index = col + row * GRID_SIZE;
				int cx = originX + col * (cellW + gap) + (cellW >> 1);
				int cy = originY + row * (cellH + gap) + (cellH >> 1);
				int face = 1;
				// On help page 1 the target cells use frame 0, as do matched cards.
				if (state == 3 && gCanvas.pageIndex == 1)
					if (currentCard == cards[index])
						--face;
				if (!hidden && cards[index] >= 0)
				{
					if (cards[index] >= 20)
						--face;
					this.drawCell(graphics, cards[index], face, true, cx, cy);
				}
				else
				{
					this.drawCell(graphics, symbol, face, false, cx, cy);
				}
				++symbol;
			}
		}
	}

	private void drawCell(Graphics graphics, int symbolIdx, int face, boolean faceUp, int cellX, int cellY)
	{
		// Anchor 3 centres the frames on the cell; the number uses TOP|HCENTER, raised by half a
		// line so it centres too.
		cellSprite.drawFrame(graphics, face, cellX, cellY, 3);
		if (faceUp)
			symbolSprite.drawFrame(graphics, symbolIdx >= 20 ? symbolIdx - 20 : symbolIdx, cellX, cellY, 3);
		else
			textRenderer.drawText(graphics, String.valueOf(symbolIdx), cellX, cellY - (textRenderer.lineHeight >> 1), 17);
	}

	public final void setState(int newState)
	{
		super.setState(newState);
		switch (state)
		{
			case 3:
			{
				// The help page deals and shows the symbols at once, so page 1 can mark the
				// target.
				this.layout(2, 1);
				this.layoutBoard();
				GameCanvas.pageCount = 2;
				this.deal();
				this.hidden = false;
			}
			break;

			case 4:
			{
				this.layout(2, 1);
				this.layoutBoard();
			}
			break;

			case 5:
			{
				this.deal();
			}
			break;

			case STATE_SHOW:
			{
				this.durationMs = 1000L;
				this.resetProgress();
			}
			break;

			case 6:
			{
				// The round's time is added before resetProgress restarts the timer.
				this.timeUsed += this.elapsedMs;
				this.playResultSound(roundResult);
				this.durationMs = 1000L;
				this.resetProgress();
			}
			break;
		}
	}

	public final void update()
	{
		super.update();
		this.handleKey(GameCanvas.keyFlags);
		switch (state)
		{
			case 4:
			{
				this.setState(5);
			}
			break;

			case 5:
			{
				this.deal();
				this.setState(STATE_SHOW);
			}
			break;

			case STATE_SHOW:
			{
				// STATE_SHOW has two phases: a 1000 ms preview with cards face down, then play
				// with answerTime (8000 ms) as the time limit. When the time runs out the round
				// moves on as a miss.
				if (hidden)
					if (elapsedMs >= durationMs)
					{
						hidden = false;
						this.durationMs = answerTime;
						this.resetProgress();
						return;
					}
				// Running out of time during play counts as a miss.
				if (elapsedMs >= durationMs)
				{
					roundResult = 0;
					this.setState((round == 10) ? 10 : 6);
				}
			}
			break;

			case 6:
			{
				if (elapsedMs >= durationMs)
				{
					// round counts finished rounds.
					++round;
					this.setState((round == 10) ? 10 : 5);
				}
			}
			break;

			case 12:
			{
				gCanvas.closeScreen();
			}
			break;
		}
	}

	public final void handleKey(int keys)
	{
		super.handleKey(keys);

		if (keys == 0)
			return;

		int key;
		if ((key = GameUtils.flagToKeyCode(keys)) == -1)
			return;

		switch (state)
		{
			case STATE_SHOW:
			{
				if (!hidden)
				{
					// Only '1' to '9' pass: '0', '*', '#' and the Canvas direction codes give 0 or
					// less.
					key -= '0';
					if (key > TILE_COUNT || key <= 0)
						break;

					--key;

					// Adding 20 makes a second press of the same cell match neither branch, and
					// two hits win the round. Any other cell below 12, an empty -1 one included,
					// is a miss.
					if (this.cards[key] == this.currentCard)
					{
						this.cards[key] += 20;
						++this.matchCount;
						if (this.matchCount == 2)
						{
							++this.correctCount;
							roundResult = 1;
							this.setState(6);
						}
					}
					else if (this.cards[key] < 12)
					{
						roundResult = 0;
						this.setState(6);
					}
				}
			}
			break;
		}
	}
}
