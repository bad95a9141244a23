/*
 * Runs a memory mini-game: each round shows one or two target patterns for showMillis, then places
 * four candidate patterns around a center sprite for the player to pick by direction. setState
 * sets up each phase, update moves between phases using timers and the finished flag, handleKey
 * scores picks during the answer phase, and render draws what the current state needs. The pattern
 * rows, the target indices and pickedMask are shared across these methods, and drawing reads the
 * rows that pickPatterns fills. State 3 runs a two-page help demo that replays a correct sequence
 * of picks.
 */
import javax.microedition.lcdui.Graphics;

public final class PatternScreen extends MatchScreen
{
	/**
	 * Four candidate rows of five frame slots each, indexed by position: 0 left, 1 right, 2 above,
	 * 3 below, as renderCandidates places them.
	 */
	private int[][]						pattern = null;
	private Sprite						centerSprite,
										sideSprite,
										choiceSprite;
	/**
	 * roundCount counts memorize phases that have ended. pickedFirst and pickedSecond hold this
	 * round's chosen positions (-1 for none), targetFirst and targetSecond hold the rows to find,
	 * and targetCount says how many of those are in play.
	 */
	private int							roundCount = 0,
										pickedFirst = -1,
										pickedSecond = -1,
										targetFirst = -1,
										targetSecond = -1,
										targetCount = 1;

	/**
	 * Durations in ms of the memorize phase (state 5) and of the result flash (state 6).
	 */
	private static long					showMillis = 3000,
										flashMillis = 1000;

	/**
	 * pickState is the centerSprite frame: 0 when idle, otherwise the picked position plus one.
	 * Each dir bit marks one position in pickedMask, and a set bit hides that candidate.
	 */
	private int							pickState,
										idleTimer,
										firstDirBit = ( 1 << 0 ),
										secondDirBit = ( 1 << 1 ),
										thirdDirBit = ( 1 << 2 ),
										fourthDirBit = ( 1 << 3 ),
										pickedMask = 0;

	public PatternScreen( GameCanvas parent, byte mode )
	{
		super( parent, mode );

		titleText = gCanvas.getString( 284 );
		bodyText = gCanvas.getString( 43 );

		playKeyMode = 5;
		pattern = new int[4][5];

		setupBox();
	}


	public final void dispose()
	{
		super.dispose();

		sideSprite = null;
		choiceSprite = null;
		centerSprite = null;

		pattern = null;
	}


	/* Initializes sprites and overlays needed for the mini-game. */
	public final void setupBox()
	{
		super.setupBox();

		GameCanvas.pageTextBase = 270;

		centerSprite = new Sprite( 574 );
		pickState = 0;

		// Set 21 stays loaded only while the two sprites are built, and is released straight
		// after.
		gCanvas.loadSet( 21 );
		sideSprite = new Sprite( 258 );
		choiceSprite = new Sprite( 258 );

		GameBase.releaseSet( 21 );

		correctCount = 0;
		roundCount = 0;

		answerTime = 6000;

		maxValue = 8;

		// Eight rounds of 6000 ms each give a totalTime of 48000.
		totalTime = ( maxValue * ( int ) answerTime );
		setState( 0 );
	}


	/* Picks a random slot index within the given piece category. */
	private static int slotFor( int kind, int count )
	{
		// base is drawn by randomInRange(0, count - 1) and then shifted into the frame range for
		// its kind. Kind 3 has no case of its own and takes the default offset 12. For example,
		// base 1 with kind 2 returns 7.
		int base = GameUtils.randomInRange( 0, count - 1 );

		switch ( kind )
		{
			case 0:
				return base + 0;

			case 1:
				return base + 3;

			case 2:
				return base + 6;

			case 4:
				return base + 15;

			default:
				return base + 12;
		}
	}


	/* Generates a random pattern that differs from every stored one. */
	private int[] randomPattern()
	{
		int[] randomSlots = { slotFor( 0, 3 ), slotFor( 1, 3 ), slotFor( 2, 3 ), slotFor( 3, 3 ), slotFor( 4, 2 ) };

		// Each stored row is compared slot by slot. A row that matches all five slots makes the
		// call retry recursively with a fresh draw.
		for ( int i = 0; i < 4; i++ )
		{
			int sameSlots = 0;

			for ( int j = 0; j < 5; j++ )
				if ( pattern[i][j] == randomSlots[j] )
					sameSlots++;

			if ( sameSlots == 5 )
				randomSlots = randomPattern();
		}

		return randomSlots;
	}


	/* Picks the target patterns and fills the remaining slots with random ones. */
	private void pickPatterns()
	{
		targetCount = 1;
		targetFirst = GameUtils.randomInRange( 0, 3 );
		pattern[targetFirst] = randomPattern();

		// A second, distinct target is added from the fourth round on (roundCount above 2) and
		// always in the help demo state 3.
		if ( ( roundCount > 2 ) || ( state == 3 ) )
		{
			targetCount++;
			targetSecond = GameUtils.randomInRange( 0, 3 );

			// A clash moves the second target to the next row, wrapping around: a first of 3 and a
			// second of 3 make the second 0.
			if ( targetFirst == targetSecond )
				targetSecond = ( ( targetSecond + 1 ) % 4 );

			pattern[targetSecond] = randomPattern();
		}

		// Rows not chosen as targets get fresh random patterns. A targetSecond of -1 never matches
		// a row.
		for ( int i = 0; i < 4; i++ )
			if ( ( i != targetFirst ) && ( i != targetSecond ) )
				pattern[i] = randomPattern();
	}


	public final void render( Graphics graphics )
	{
		super.render( graphics );

		switch ( state )
		{
			case 3:
			{
				switch ( gCanvas.pageIndex )
				{
					case 0:
					{
						renderTargets( graphics );
						gCanvas.drawHelpPage( graphics );

						break;
					}

					case 1:
					{
						renderCandidates( graphics );

						// prevPage 3 is the last demo step, where the toggle is drawn with result
						// 1.
						if ( GameCanvas.prevPage == 3 )
							renderToggle( graphics, ( boxX + ( boxWidth >> 1 ) ), ( boxY + ( boxHeight >> 1 ) ), 1 );

						renderGauge( graphics );
						gCanvas.drawHelpPage( graphics );

						break;
					}

				}

				break;
			}

			// Memorize phase: only the targets are visible.
			case 5:
			{
				renderGauge( graphics );
				renderTargets( graphics );

				break;
			}

			// Result phase: the candidates, plus the toggle for roundResult.
			case 6:
			{
				renderGauge( graphics );
				renderCandidates( graphics );
				renderToggle( graphics, centerX, centerY, roundResult );

				break;
			}

			case 8:
			{
				renderGauge( graphics );
				renderCandidates( graphics );

				break;
			}

		}

	}


	/* Enters a new phase of the mini-game. */
	public final void setState( int state )
	{
		super.setState( state );

		switch ( this.state )
		{
			case 3:
			{
				layout( 2, 1 );
				GameCanvas.pageCount = 2;

				pickPatterns();

				break;
			}

			case 4:
			{
				layout( 2, 1 );

				break;
			}

			case 5:
			{
				pickedMask = 0;
				pickedFirst = -1;
				pickedSecond = -1;
				// targetSecond is cleared before pickPatterns so a stale second target does not
				// keep its row from being regenerated when only one target is used.
				targetFirst = -1;
				targetSecond = -1;
				pickPatterns();
				// The targets stay on screen for showMillis, which is 3000 ms.
				durationMs = showMillis;
				resetProgress();

				break;
			}

			case 6:
			{
				// Adds the elapsedMs of the answer phase that just ended.
				timeUsed += elapsedMs;
				playResultSound( roundResult );
				durationMs = flashMillis;
				resetProgress();

				break;
			}

			case 8:
			{
				// The answer phase lasts answerTime, which is 6000 ms.
				pickState = 0;
				durationMs = answerTime;
				resetProgress();
				idleTimer = 0;

				break;
			}

		}

	}


	public final void update()
	{
		super.update();
		handleKey( GameCanvas.keyFlags );

		switch ( state )
		{
			case 3:
			{
				switch ( gCanvas.pageIndex )
				{
					case 0:
					{
						// Page 0 holds the demo at step 0 with a zeroed timer, so page 1 always
						// starts its cycle from the beginning.
						GameCanvas.prevPage = 0;
						GameCanvas.scrollTimer = 0;
						durationMs = answerTime;
						resetProgress();

						break;
					}

					case 1:
					{
						// Each demo step is held for just over 1000 ms of scrollTimer. After step 3
						// the cycle wraps to 0 and restarts the timer.
						switch ( GameCanvas.prevPage )
						{
							// Default frame: no shapes have been chosen yet.
							case 0:
								pickedMask = 0;
								pickState = 0;

								break;

							// Highlight the first target shape in the sequence.
							case 1:
								pickedMask |= ( 1 << targetFirst );
								pickState = ( targetFirst + 1 );

								break;

							// Highlight the second target shape in the sequence.
							case 2:
								pickedMask |= ( 1 << targetSecond );
								pickState = ( targetSecond + 1 );

								break;
						}

						if ( GameCanvas.scrollTimer > 1000 )
						{
							if ( GameCanvas.prevPage == 3 )
							{
								// Wrapping back to step 0 also restarts the progress at
								// answerTime.
								GameCanvas.prevPage = 0;
								durationMs = answerTime;
								resetProgress();
							}
							else
								GameCanvas.prevPage++;

							GameCanvas.scrollTimer = 0;
						}

						GameCanvas.scrollTimer += GameCanvas.frameTime;

						break;
					}

				}

				break;
			}

			case 4:
			{
				// State 4 only lays out the box, and the next update moves straight on to the
				// memorize phase.
				setState( 5 );

				break;
			}

			case 5:
			{
				if ( finished )
				{
					// roundCount rises as each memorize phase ends. After three rounds it is 3, so
					// the fourth round's pickPatterns adds a second target.
					roundCount++;
					setState( 8 );
				}

				break;
			}

			case 6:
			{
				if ( elapsedMs >= durationMs )
				{
					setState( 5 );

					// setState(5) runs first, so after the eighth round a new round is set up and
					// then replaced by state 10.
					if ( roundCount == 8 )
						setState( 10 );
				}

				break;
			}

			case 8:
			{
				idleTimer += GameCanvas.frameTime;

				// With no new pick for 250 ms, the center sprite goes back to its idle frame.
				if ( idleTimer > 250 )
					pickState = 0;

				// Time ran out before the answer was complete, so the round counts as lost.
				if ( finished )
				{
					roundResult = 0;
					setState( 6 );
				}

				break;
			}

			case 12:
			{
				gCanvas.closeScreen();

				break;
			}

		}

	}


	/* Draws one pattern piece with either the highlighted or the plain sprite. */
	private void drawChoice( Graphics graphics, int frame, int x, int y, boolean selected )
	{
		// Both sprites load resource 258. The selected flag only chooses which instance draws.
		if ( selected )
			choiceSprite.drawFrameOffset( graphics, frame, x, y, 20 );
		else
			sideSprite.drawFrameOffset( graphics, frame, x, y, 20 );
	}


	/* Draws a single pattern preview grouped around a shared origin. */
	private void drawPattern( Graphics graphics, int x, int y, int index, boolean selectable )
	{
		int[] patternSlots = pattern[index];

		// Frame 17 is drawn first as the base. The pieces then share the same origin, so each
		// later draw paints over the earlier ones. Slot 2 is drawn a second time three frames on,
		// so slotFor's 6 to 8 become 9 to 11.
		sideSprite.drawFrameOffset( graphics, 17, x, y, 20 );

		drawChoice( graphics, patternSlots[4], x, y, selectable );
		drawChoice( graphics, patternSlots[2], x, y, selectable );
		drawChoice( graphics, ( patternSlots[2] + 3 ), x, y, selectable );
		drawChoice( graphics, patternSlots[0], x, y, selectable );
		drawChoice( graphics, patternSlots[1], x, y, selectable );
		drawChoice( graphics, patternSlots[3], x, y, selectable );
	}


	private void renderTargets( Graphics graphics )
	{
		int x = ( boxX + ( boxWidth >> 1 ) ),
			y = ( ( boxY + ( boxHeight >> 1 ) ) - ( choiceSprite.frameOffsets[3] >> 1 ) ),
			cellOffset = ( choiceSprite.frameOffsets[2] >> 1 );

		// With two targets the offset grows to a full frame width, so the pair sits side by side
		// around x. A single target is centered on x.
		if ( targetCount == 2 )
			cellOffset = choiceSprite.frameOffsets[2];

		drawPattern( graphics, ( x - cellOffset ), y, targetFirst, true );

		if ( targetCount == 2 )
			drawPattern( graphics, x, y, targetSecond, true );

	}


	private void renderCandidates( Graphics graphics )
	{
		int x = ( boxX + ( boxWidth >> 1 ) ),
			y = ( boxY + ( boxHeight >> 1 ) ),
			margin = ( centerSprite.frameOffsets[2] >> 4 );

		// pickState chooses the center frame. Each candidate is skipped once its bit in pickedMask
		// is set, so picked positions disappear.
		centerSprite.drawAt( graphics, pickState, ( x - ( centerSprite.frameOffsets[2] >> 1 ) ), ( y - ( centerSprite.frameOffsets[3] >> 1 ) ) );

		if ( ( pickedMask & firstDirBit ) == 0 )
			drawPattern( graphics, ( ( x - centerSprite.frameOffsets[2] ) - ( sideSprite.frameOffsets[2] >> 1 ) - margin ), ( y - ( sideSprite.frameOffsets[3] >> 1 ) ), 0, false );

		if ( ( pickedMask & secondDirBit ) == 0 )
			drawPattern( graphics, ( ( x + ( centerSprite.frameOffsets[2] >> 1 ) ) + margin ), ( y - ( sideSprite.frameOffsets[3] >> 1 ) ), 1, false );

		if ( ( pickedMask & thirdDirBit ) == 0 )
			drawPattern( graphics, ( x - ( sideSprite.frameOffsets[2] >> 1 ) ), ( ( y - ( centerSprite.frameOffsets[3] >> 1 ) ) - sideSprite.frameOffsets[3] - margin ), 2, false );

		if ( ( pickedMask & fourthDirBit ) == 0 )
			drawPattern( graphics, ( x - ( sideSprite.frameOffsets[2] >> 1 ) ), ( ( y + ( centerSprite.frameOffsets[3] >> 1 ) ) + margin ), 3, false );

	}


	/* Routes directional input to the appropriate state logic. */
	public final void handleKey( int keys )
	{
		super.handleKey( keys );

		if ( keys == 0 )
			return;

		int pick = -1;

		switch ( state )
		{
			case 8:
			{
				// Each key group maps to one position. If several groups are set at once, all
				// their bits go into pickedMask, but pick keeps the last one checked.
				if ( ( keys & 0x1004 ) != 0 )
				{
					pickState = 1;
					pick = 0;
					pickedMask |= firstDirBit;
					idleTimer = 0;
				}

				if ( ( keys & 0x4008 ) != 0 )
				{
					pickState = 2;
					pick = 1;
					pickedMask |= secondDirBit;
					idleTimer = 0;
				}

				if ( ( keys & 0x401 ) != 0 )
				{
					pickState = 3;
					pick = 2;
					pickedMask |= thirdDirBit;
					idleTimer = 0;
				}

				if ( ( keys & 0x10002 ) != 0 )
				{
					pickState = 4;
					pick = 3;
					pickedMask |= fourthDirBit;
					idleTimer = 0;
				}

				if ( pick == -1 )
					return;

				if ( pickedFirst == -1 )
				{
					pickedFirst = pick;

					// With one target, the first pick decides the round.
					if ( ( targetCount == 1 ) && ( pickedFirst == targetFirst ) )
					{
						correctCount++;
						roundResult = 1;
					}
					else
					{
						// A first pick that hits one of two targets breaks out without setState
						// and waits for the second pick. Any other first pick loses at once,
						// because a targetSecond of -1 never matches.
						if ( ( pickedFirst == targetFirst ) || ( pickedFirst == targetSecond ) )
							break;
						else
							roundResult = 0;
					}
				}
				else
				{
					// Picking the first position again is ignored.
					if ( pickedFirst == pick )
						return;

					pickedSecond = pick;
					// Order does not matter: targets 1 and 3 are matched by picks 1 then 3, or by
					// 3 then 1.
					boolean bothRight = ( ( ( pickedFirst == targetFirst ) && ( pickedSecond == targetSecond ) ) || ( ( pickedFirst == targetSecond ) && ( pickedSecond == targetFirst ) ) );

					if ( bothRight )
					{
						correctCount++;
						roundResult = 1;
					}
					else
						roundResult = 0;
				}

				setState( 6 );

				break;
			}

		}

	}

}
