import javax.microedition.lcdui.Graphics;

/**
 * Memory sequence game: every card plays a sequence of frames and the player picks,
 * by number key, the card whose sequence matches the reference card.
 */
public final class MemoryBoardScreen extends MatchScreen {
    private int maxVisible = 3; // above this many cards the compact row gap is used
    private boolean paused = false;
    private boolean hardMode = true;
    private boolean cardSliding = false; // reference card moves while this equals hardMode


    private static final int CELL_COUNT = 6; // frames in each card sequence

    /**
     * maxCards is static, so its value 6 is set when the class initializes, before any instance
     * field allocates this array. Both dimensions are therefore 6 even though maxCards is declared
     * further down.
     */
    private int[][] cardOrder = new int[maxCards][CELL_COUNT];  // per-card shuffled cell sequence
    private int[] rowOrder = new int[CELL_COUNT];  // reference sequence shown on the moving card
    private int[] revealedFlags = new int[maxCards]; // 1 = correct/rewarded card, 0 = decoy
    // Sprites
    private Sprite cardSprite;
    private Sprite digitSprite;
    private Sprite markSprite;
    private int[] cardIndex;  // frame shown for each sequence value
    private int[] markIndex;  // number-mark frame for each card position

    private int frameDelay = 800;
    private int frameIndex = 0;   // sequence animation tick
    private int frameTicks = 0;

    private long startTime = 0L;
    private int stepSize = 1;
    private int direction = 0;   // initial direction


    // Accumulated animation offset
    private int offsetX = 0;
    private int rowGap = 0;


    private int frameCoords[];


    private int visibleCount = 0;


    /**
     * Must not exceed CELL_COUNT. cardIndex and markIndex have CELL_COUNT entries and are filled
     * up to maxCards, and the decoy swaps index sequence positions up to visibleCount - 1.
     */
    private static int maxCards = 6;
    private int roundIndex = 0;
    private int savedLevel = 0;

    private int digitWidth;
    private int digitHeight;
    private int cardWidth;
    private int rowY, twoRowGap;
    private int markWidth;
    private int markHeight;
    private int leftX;
    private int rightX;

    private int correctIndex;
    private int pauseTicks = 0;
    private long timeLimit = 1000L;

    private int selectedIndex;

    public MemoryBoardScreen(GameCanvas gameCanvas, byte mode) {
        super(gameCanvas, mode);
        titleText = gCanvas.getString(299);
        bodyText = gCanvas.getString(44);
        cardSprite = new Sprite(116);
        digitSprite = new Sprite(101);
        markSprite = new Sprite(358);
        cardIndex = new int[CELL_COUNT];
        markIndex = new int[CELL_COUNT];
        playKeyMode = 1;
        frameCoords = new int[4];
        savedLevel = level;
        setupBox();
    }


    //Resets the symbol frames, score and time limits of the game.
    public final void setupBox() {
        super.setupBox();
        GameCanvas.pageTextBase = 292;

        // Init card↔mark assignments
        for (int i = 0; i < maxCards; i++) cardIndex[i] = i;
        // Identity mapping: sequence value v shows card frame v, and card i shows mark frame i,
        // which is its number key.
        for (int i = 0; i < maxCards; i++) markIndex[i] = i;

        roundIndex = 0;
        correctCount = 0;
        selectedIndex = -1;
        maxValue = 10;
        // 90000 ms of play time; totalTime holds the same value as an int.
        answerTime = 90000L;
        totalTime = (int) answerTime;

        setState(0);
    }

    public final void dispose() {
        super.dispose();
        cardSprite = null;
        digitSprite = null;
        markSprite = null;
        cardOrder = null;
        rowOrder = null;
        revealedFlags = null;
        cardIndex = null;
        markIndex = null;
        frameCoords = null;
    }

    //Computes layout geometry offsets for card rendering.
    private void layoutCards() {
        digitWidth = digitSprite.frameWidth(0);
        digitHeight = digitSprite.frameHeight(0);
        // The height of card frame 6, the frame drawn behind every card, serves as both the width
        // and the height of a card cell.
        cardWidth = cardSprite.frameHeight(6);
        markWidth = markSprite.frameWidth(9);
        markHeight = markSprite.frameHeight(9);
        leftX = super.boxX + (cardWidth >> 1);
        rightX = super.boxX + boxWidth - cardWidth;
        frameCoords = digitSprite.frameBounds;
        // One card row leaves 4 gaps: 2r above the reference card and 2r below it. Example:
        // boxHeight 200, digitHeight 20, cardWidth 40 and markHeight 16 give (200 - 77) / 4 = 30.
        rowGap = (super.boxHeight - (digitHeight + cardWidth + markHeight + (markHeight >> 4))) / 4;
        // Two card rows add one more gap r between the rows, so there are 5 gaps. The shift binds
        // after the sum and doubles the card-plus-mark stack. Same example: (200 - 134) / 5 = 13.
        twoRowGap = (super.boxHeight - (digitHeight + (cardWidth + markHeight + (markHeight >> 4) << 1))) / 5;
    }

    /**
     * Draws the animated reference card, the card grid and the number marks.
     */
    private void renderChoices(Graphics g) {
        // dealCards sets cardSliding either to false or to hardMode, so the reference card
        // slides only in the progress and level bands that select it.
        if (cardSliding == hardMode) {
            offsetX += direction;

            // Reverse direction at screen bounds
            if (offsetX + (boxWidth >> 1) <= leftX
                    || offsetX + (boxWidth >> 1) >= rightX) {
                direction = -direction;
            }
        }

        // Leftover time is dropped at each step, so a frame lasts at least frameDelay (800 ms) and
        // the sequence loops over positions 0 to 5.
        frameTicks += GameCanvas.frameTime;
        if (frameTicks > frameDelay) {
            frameIndex++;
            frameTicks = 0;
            if (frameIndex == CELL_COUNT) frameIndex = 0;
        }

        int r = rowGap;
        // More than three cards need a second grid row, which uses the smaller gap twoRowGap.
        if (visibleCount > maxVisible) r = twoRowGap;
        rowY = super.boxY + (r << 1);
        int refX = super.boxX + (boxWidth >> 1) - (digitWidth >> 1);

        digitSprite.drawFrame(g, 0, refX + offsetX, rowY, 0);
        // The reference card is drawn inside digit frame 0, offset by that sprite's frameBounds.
        cardSprite.drawFrameOffset(g, cardIndex[rowOrder[frameIndex]],
                refX + (offsetX + frameCoords[0]),
                rowY + frameCoords[1], 0);

        // Draw card grid
        for (int i = 0; i < visibleCount; i++) {
            int col = i % 3;
            int row = i / 3;
            // Centers a three-card row; (3 * cardWidth) >> 1 is computed before the subtraction.
            // Example: with cardWidth 40 the row starts 60 px left of center. A row with fewer
            // cards keeps the same left edge.
            int cardX = super.boxX + (boxWidth >> 1) - (3 * cardWidth >> 1) + col * cardWidth;
            // Each grid row is one card, its mark and a gap r tall.
            int cardY = rowY + digitHeight + (r << 1)
                    + row * (cardWidth + markHeight + (markHeight >> 4) + r);

            cardSprite.drawFrameOffset(g, 6, cardX, cardY, 0);
            cardSprite.drawFrameOffset(g, cardIndex[cardOrder[i][frameIndex]], cardX, cardY, 0);

            int markX = cardX + (cardWidth - markWidth >> 1);
            int markY = cardY + (cardWidth + (markHeight >> 4));
            markSprite.drawFrameOffset(g, 9, markX, markY, 0);
            markSprite.drawFrameOffset(g, markIndex[i], markX, markY, 0);

            // Highlight the selected card's mark
            if (state == 6 || state == 3) {
                // selectedIndex is the 1-based key digit, or -1 when nothing is chosen, so -1
                // never matches a card.
                if (selectedIndex - 1 == i) {
                    // Frame 8 replaces the plain frame 9 mark background for the highlight, and
                    // the number is redrawn on top of it.
                    markSprite.drawFrameOffset(g, 8, markX, markY, 0);
                    markSprite.drawFrameOffset(g, markIndex[i], markX, markY, 0);
                }
            }
        }
    }

    //Renders the frame for the current screen state.
    public final void render(Graphics g) {
        super.render(g);
        switch (state) {
            case 3:
                // Render the choice grid before the shared result overlay.
                renderChoices(g);
                // In demo phase 1 the correct card is shown highlighted together with the success
                // toggle.
                if (gCanvas.pageIndex == 1) {
                    renderToggle(g, centerX, centerY, 1);
                    renderGaugeAt(g, 100);
                    gCanvas.drawHelpPage(g);
                } else {
                    renderGaugeAt(g, 0);
                    gCanvas.drawHelpPage(g);
                }
                break;
            case 6:
                renderGauge(g);
                renderChoices(g);
                renderToggle(g, centerX, centerY, roundResult);
                break;
            case 8:
                renderChoices(g);
                renderGauge(g);
                break;
            case 101:
                drawBackground(g);
                renderGaugeAt(g, 200);
                renderChoices(g);
                renderToggle(g, centerX, centerY, roundResult);
                break;
            default:
                break;
        }
    }

    //Enters state newState and prepares it.
    public final void setState(int newState) {
        super.setState(newState);
        switch (state) {
            case 4:
                layout(3, 0);
                layoutCards();
                durationMs = answerTime;
                resetProgress();
                frameTicks = 0;
                frameIndex = 0;
                break;

            case 3:
                layout(3, 0);
                layoutCards();
                GameCanvas.pageCount = 2;
                dealCards();
                // Finds the card flagged correct so the demo can highlight it. correctIndex stays
                // at revealedFlags.length if no card is flagged.
                correctIndex = 0;
                while (correctIndex < revealedFlags.length && revealedFlags[correctIndex] != 1) correctIndex++;

                break;

            case 5:
                correctIndex = 0;
                selectedIndex = -1;
                break;

            case 8:
                break;

            case 6:
                pauseTicks = 0;
                playResultSound(roundResult);
                break;

            case 101:
                startTime = 0L;
                resetProgress();
                playResultSound(roundResult);
                break;
        }
    }

    //Advances state, timers, queued answers, and transition conditions.
    public final void update() {
        super.update();

        handleKey(GameCanvas.keyFlags);
        switch (state) {
            case 4:
                setState(5);
                break;

            case 3: {
                switch (gCanvas.pageIndex) {
                    case 0:
                        selectedIndex = -1;
                        break;
                    case 1:
                        selectedIndex = correctIndex + 1;
                        break;
                    default:
                        break;
                }
            }
            break;

            case 5:
                dealCards();
                setState(8);
                break;

            case 6: {
                pauseTicks += GameCanvas.frameTime;
                if (pauseTicks >= timeLimit) {

                    // roundIndex counts completed rounds, so the answer given at roundIndex 9 is
                    // the tenth and ends the game.
                    if (finished || roundIndex == 9) {
                        timeUsed = elapsedMs;
                        setState(10);
                        break;
                    }
                    roundIndex++;
                    // State 5 reshuffles the cards before returning to answer state 8.
                    setState(5);
                }
            }
            break;

            case 8:
                if (finished) {
                    roundResult = 0;
                    setState(101);
                }
                break;

            case 101: {
                if (elapsedMs >= timeLimit) {
                    timeUsed = totalTime;
                    setState(10);
                }
            }
            break;

            case 12:
                gCanvas.closeScreen();
                break;
        }
    }

    // Picks the number of cards from the progress, then builds and shuffles the card sequences.
    private void dealCards() {
        // The demo always uses level 0; play restores the level the constructor saved.
        if (state == 3) level = 0;
        else level = savedLevel;

        // Progress in percent over ten rounds; for example, roundIndex 5 gives 50. Card counts
        // for levels 0, 1 and 2: below 30 gives 3, 5, 4; from 30 gives 4, 5, 5; from 50 gives 5,
        // 6, 5; from 80 gives 6 for each level.
        int progress = (roundIndex) * 100 / 10;
        cardSliding = false;
        if (progress >= 80) {
            if (level == 1 || level == 2) cardSliding = hardMode;
            visibleCount = maxCards;
        } else if (progress >= 50) {
            if (level == 1) {
                visibleCount = maxCards;
                cardSliding = hardMode;
            } else {
                if (level == 2) {
                    visibleCount = 5;
                    cardSliding = hardMode;
                } else visibleCount = 5;
            }
        } else if (progress >= 30) {
            if (level == 1) {
                visibleCount = 5;
                cardSliding = hardMode;
            } else if (level == 2) {
                visibleCount = 5;
            } else {
                visibleCount = 4;
            }
        } else {
            if (level == 1) visibleCount = 5; //0-30%
            else {
                if (level == 2) visibleCount = 4;
                else visibleCount = maxVisible;
            }
        }

        for (int i = 0; i < CELL_COUNT; i++) rowOrder[i] = i;
        for (int i = 0; i < maxCards; i++) {
            revealedFlags[i] = 0;
        }

        // Card 0 starts as the one correct card, an unchanged copy of the reference. The shuffle
        // below moves its flag along with it.
        revealedFlags[0] = 1;

        // rowOrder is replaced by a new array. The cardOrder rows copy its values, so the later
        // swaps leave the reference unchanged.
        rowOrder = (int[]) GameUtils.shuffleSubset(CELL_COUNT, 5, CELL_COUNT);
        for (int i = 0; i < visibleCount; i++) {
            for (int j = 0; j < CELL_COUNT; j++) {
                cardOrder[i][j] = rowOrder[j];
            }
        }
        // Every card except the first differs from the reference by one swapped pair
        for (int i = 1; i < visibleCount; i++) {
            // Card i swaps sequence positions i - 1 and i, so each decoy differs at a different
            // adjacent pair. i stays below 6, within CELL_COUNT. Example: card 2 swaps positions 1
            // and 2.
            int temp = cardOrder[i][i - 1];
            cardOrder[i][i - 1] = cardOrder[i][i];
            cardOrder[i][i] = temp;
        }
        for (int i = 0; i < 5; i++) {
            // Five passes swap every shown row with a random shown row, possibly itself. The flag
            // is swapped with its row so it keeps marking the correct sequence. The unsigned shift
            // keeps the modulo result non-negative.
            for (int j = 0; j < visibleCount; j++) {
                // Pick random row to swap with row j
                int other = (GameUtils.randomInRange(0, 10000) >>> 1) % visibleCount;
                for (int k = 0; k < CELL_COUNT; k++) {
                    int t = cardOrder[other][k];
                    cardOrder[other][k] = cardOrder[j][k];
                    cardOrder[j][k] = t;
                }
                // Swap revealedFlags[other] and revealedFlags[j]
                int t2 = revealedFlags[other];
                revealedFlags[other] = revealedFlags[j];
                revealedFlags[j] = t2;
            }
        }
        offsetX = 0;
        // Each round restarts the reference card at the center, moving stepSize (1 px) per frame
        // toward positive x.
        direction = stepSize;
    }

    //Processes keypad input and forwards it into the active interaction state.
    public final void handleKey(int keys) {
        super.handleKey(keys);

        if (keys == 0) return;
        int key;
        if ((key = GameUtils.flagToKeyCode(keys)) == -1) return;
        // Digit key codes start at 48 ('0'). Only 1 to visibleCount pass, so '0' and keys for
        // cards not shown are ignored.
        int digit = key - 48;
        if (digit <= 0 || digit > visibleCount) return;
        switch (state) {
            case 8:
                selectedIndex = key - 48;
                if (!(selectedIndex > 0)
                        || !(selectedIndex <= visibleCount)) selectedIndex = -1;

                if (selectedIndex >= 0) {
                    // A correct pick sets the success result and adds to correctCount. Either
                    // answer then shows state 6 for timeLimit ms.
                    if (revealedFlags[selectedIndex - 1] == 1) {
                        roundResult = 1;
                        correctCount++;
                    } else roundResult = 0;
                }
                setState(6);

                break;
        }
    }


}
