/*
 * Runs a ten-round sequence memory game on four directions. Each round, state 5 draws a random
 * sequence and state 9 scrolls its arrows leftward across four lanes. State 8 then waits for the
 * player to repeat it on the direction keys, and handleKey checks each press against
 * sequence[stepIndex]. A full match, the first wrong press or a timeout ends the round in state 6,
 * which after 2000 ms starts the next round or, once roundNumber reaches maxValue, moves to state
 * 10. The help pages in state 3 replay the scrolling and the pad presses, and stepTimer serves as
 * clock for scrolling, the pad flash and the result pause.
 */
import javax.microedition.lcdui.Graphics;

public final class SimonGame extends MatchScreen {

    private int[] buttonOrder;

    private int[] pressFrames;

    /**
     * Size of the sequence array, chosen by level in initSequenceLength; only activeSteps of it
     * are used in a round.
     */
    private int sequenceLength;

    /**
     * Rounds finished, raised on each entry to state 6.
     */
    private int roundNumber;

    /**
     * Steps in the current sequence, at most 6 so that stepX and stepHit can hold them.
     */
    private int activeSteps;

    /**
     * Direction 0..3 per step, with -1 in every slot after initSequenceLength until pickSequence
     * fills it.
     */
    private int[] sequence;

    /**
     * Direction decoded from the latest key press, or -1 when there is none.
     */
    private int pendingInput;

    /**
     * Steps entered so far this round, by the player or by the help demo.
     */
    private int stepIndex;

    /**
     * Pixels the arrow strip has moved left, derived from stepTimer.
     */
    private int scrollPos;

    private int highlightStep;

    private int dragOffset;

    private int hintCount;

    private int rowOffset;

    /**
     * Average of height plus vertical offset over the four arrow frames.
     */
    private int averageHalfGap;

    /**
     * Height of lane frame 0, set while state 8 is drawn and used by renderPad to raise the pad.
     */
    private int iconHeight;

    /**
     * Offset of each step along the strip, the sum of the widths of the arrows before it.
     */
    private int[] stepX;

    /**
     * Set once a step has scrolled to the marker column.
     */
    private boolean[] stepHit;

    /**
     * Milliseconds counted for scrolling, for the pad flash after a key and for the pause in state
     * 6; each use resets it.
     */
    private int stepTimer;

    /**
     * Scroll distance after which the whole strip has passed through the box.
     */
    private int totalLength;

    private Sprite laneSprite;

    private int stepTemp;

    private int rowHeight;

    /**
     * Pad frame to draw: 0 when idle, 1..4 when one direction is pressed.
     */
    private int pressedButton;

    private Sprite padSprite;

    public SimonGame(GameCanvas gameCanvas, byte mode) {
        super(gameCanvas, mode);
        // Maps each direction 0..3 to its frame in the lane sprite.
        this.buttonOrder = new int[] {
                3, 5, 2, 4
        };
        // Maps each direction to the pad frame shown when pressed in the demo.
        this.pressFrames = (new int[] {
                3, 2, 1, 4
        });

        this.sequenceLength = 0;
        this.roundNumber = 0;
        this.activeSteps = 0;
        this.pendingInput = -1;
        this.stepIndex = 0;
        this.scrollPos = 0;
        this.highlightStep = 0;
        this.dragOffset = 0;
        this.averageHalfGap = 0;
        this.stepX = new int[6];
        this.stepHit = new boolean[6];
        titleText = gCanvas.getString(300);
        bodyText = gCanvas.getString(46);
        playKeyMode = 5;
        setupBox();
    }

    public final void setupBox() {
        super.setupBox();
        GameCanvas.pageTextBase = 294;
        correctCount = 0;
        laneSprite = new Sprite(135);
        padSprite = new Sprite(574);
        pressedButton = 0;
        maxValue = 10;
        answerTime = 8000L;
        // Ten rounds of 8000 ms each give 80000 ms in total.
        totalTime = maxValue * (int) answerTime;
        hintCount = 0;
        for (int i = 0; i < buttonOrder.length; i++) {
            averageHalfGap += laneSprite.frameHeight(buttonOrder[i]);
            averageHalfGap += laneSprite.frameOffsetY(buttonOrder[i]);
        }
        averageHalfGap /= buttonOrder.length;
        rowOffset = 0;
        setState(0);
    }

    /**
     * Allocates sequence with every slot at -1; a level outside 0..2 keeps the previous length.
     */
    private void initSequenceLength(boolean help) {
        // Help always uses 4 steps; otherwise level sets 4, 6 or 5.
        switch (help ? 0 : level) {
            case 0:
                sequenceLength = 4;
                break;
            case 1:
                sequenceLength = 6;
                break;
            case 2:
                sequenceLength = 5;
                break;
        }
        sequence = new int[sequenceLength];
        for (int index = 0; index < sequenceLength; index++) {
            sequence[index] = -1;
        }
    }

    private void pickSequence(boolean forceShort) {
        activeSteps = sequenceLength;
        if (level == 0 || forceShort) {
            // With level 0 or in help, one step less; the second test is only reached from round 6
            // on, and since maxValue >> 2 is 2 here it never holds.
            if (roundNumber <= 5) {
                activeSteps = sequenceLength - 1;
            } else if (roundNumber < maxValue >> 2) {
                activeSteps = sequenceLength - 1;
            }
        }
        for (int i = 0; i < activeSteps; i++) {
            sequence[i] = GameUtils.randomInRange(0, 1000) % buttonOrder.length;
            // A repeat of the previous direction is raised by one, and 4 then wraps to 0, so no
            // two neighbours are equal. For example, a previous 3 followed by a new 3 gives 4,
            // then 0.
            if (i != 0 && sequence[i] == sequence[i - 1]) {
                sequence[i]++;
            }

            if (sequence[i] == buttonOrder.length) {
                sequence[i] -= buttonOrder.length;
            }
        }
    }

    /**
     * Draws the help pages in state 3, the scrolling lanes in state 9, and the pad with step marks
     * in states 8 and 6, adding the result toggle in state 6.
     */
    public final void render(Graphics graphics) {
        super.render(graphics);
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 7:
            case 10:
            case 11:
            default:
                break;
            case 3:
                switch (gCanvas.pageIndex) {
                    case 0:
                        renderLanes(graphics);
                        gCanvas.drawHelpPage(graphics);
                        return;
                    case 1:
                        renderPad(graphics);
                        drawStepMarks(graphics, false);
                        // The toggle appears only in the last phase of the help demo, when the
                        // prevPage counter is 4.
                        if (GameCanvas.prevPage == 4) {
                            renderToggle(graphics, centerX, centerY, 1);
                        }
                        renderGauge(graphics);
                        gCanvas.drawHelpPage(graphics);
                        break;
                    case 2:
                    default:
                        break;
                }
                return;
            case 5:
                return;
            case 6:
                renderGauge(graphics);
                renderPad(graphics);
                drawStepMarks(graphics, false);
                renderToggle(graphics, centerX, centerY, roundResult);
                break;
            case 8:
                iconHeight = this.laneSprite.frameHeight(0);
                renderGauge(graphics);
                renderPad(graphics);
                drawStepMarks(graphics, false);
                return;
            case 9:
                renderLanes(graphics);
                return;
        }
    }

    public final void setState(int newState) {
        super.setState(newState);
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 7:
            case 10:
            case 11:
            default:
                break;
            case 3:
                layout(0, 0);
                GameCanvas.pageCount = 2;
                activeSteps = 3;
                initSequenceLength(true);
                pickSequence(true);
                // Lays out the strip for the scrolling demo on help page 0.
                layoutSteps();
                break;
            case 4:
                // Sizes the sequence once for the level; every round reuses the array.
                initSequenceLength(false);
                layout(0, 0);
                break;
            case 5:
                stepIndex = 0;
                rowOffset = 0;
                break;
            case 6:
                {
                    playResultSound(roundResult);
                    // stepTimer now times the 2000 ms result pause.
                    stepTimer = 0;
                    this.timeUsed += elapsedMs;
                    this.roundNumber++;
                    break;
                }
            case 8:
                {
                    pressedButton = 0;
                    durationMs = this.answerTime;
                    resetProgress();
                    break;
                }
            case 9:
                layoutSteps();
                break;
        }
    }

    public final void update() {
        super.update();
        handleKey(GameCanvas.keyFlags);
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 7:
            case 10:
            case 11:
            default:
                break;
            case 3:
                switch (gCanvas.pageIndex) {
                    case 0:
                        {
                            // Page 0 loops the scrolling demo. It also clears the press-demo
                            // counters every frame, so page 1 always starts from its first phase.
                            durationMs = this.answerTime;
                            resetProgress();
                            GameCanvas.prevPage = 0;
                            pressedButton = 0;
                            this.stepIndex = 0;
                            this.stepTimer += GameCanvas.frameTime;
                            markPassedSteps();
                            // Once the strip has passed, the clock is reset so the demo plays
                            // again.
                            if (totalLength > scrollPos) {
                                updateScroll();
                                return;
                            }
                            scrollPos = 0;
                            this.stepTimer = 0;
                            return;
                        }
                    case 1:
                        scrollPos = 0;
                        this.stepTimer = 0;
                        // Every 1000 ms the demo moves one phase. prevPage 0..2 presses the next
                        // step on the pad, 3 only advances, and 4 clears everything so the demo
                        // replays.
                        if (GameCanvas.scrollTimer > 1000) {
                            if (GameCanvas.prevPage == 4) {
                                GameCanvas.prevPage = 0;
                                pressedButton = 0;
                                this.stepIndex = 0;
                                durationMs = this.answerTime;
                                resetProgress();
                            } else if (GameCanvas.prevPage < 3) {
                                GameCanvas.prevPage++;
                                this.stepIndex++;
                                pressedButton = pressFrames[sequence[stepIndex - 1]];
                            } else
                                GameCanvas.prevPage++;
                            GameCanvas.scrollTimer = 0;
                        }
                        GameCanvas.scrollTimer += GameCanvas.frameTime;
                        return;
                    case 2:
                        scrollPos = 0;
                        this.stepTimer = 0;
                        break;
                }
                return;
            case 4:
                setState(5);
                return;
            case 5:
                // A fresh sequence is drawn every round before it scrolls.
                this.pickSequence(false);
                setState(9);
                return;
            case 6:
                this.stepTimer += GameCanvas.frameTime;
                // After 2000 ms the next round starts, until roundNumber reaches maxValue.
                if (this.stepTimer > 2000) {
                    if (roundNumber < maxValue) {
                        setState(5);
                        return;
                    }
                    setState(10);
                    return;
                }
                break;
            case 8:
                {
                    this.stepTimer += GameCanvas.frameTime;
                    // The pad shows the pressed direction for 250 ms after the key that reset
                    // stepTimer.
                    if (this.stepTimer > 250)
                        pressedButton = 0;
                    if (finished) {
                        setState(6);
                        return;
                    }
                    break;
                }
            case 9:
                this.stepTimer += GameCanvas.frameTime;
                this.markPassedSteps();
                // Scrolls until the whole strip has passed, then waits for input.
                if (totalLength > scrollPos) {
                    updateScroll();
                    return;
                }
                setState(8);
                return;
            case 12:
                gCanvas.closeScreen();
                break;
        }
    }

    private void layoutSteps() {
        rowHeight = laneSprite.frameHeight(6);
        // Centres four rows of frame 6's height in the box, less frame 6's vertical offset.
        rowOffset = ((boxHeight - 4 * laneSprite.frameHeight(6) >> 1) - laneSprite.frameOffsetY(6));
        stepTimer = 0;
        scrollPos = 0;
        totalLength = 0;
        for (int i = 0; i < activeSteps; i++) {
            stepHit[i] = false;
            stepX[i] = totalLength;
            totalLength += laneSprite.frameWidth(buttonOrder[sequence[i]]);
        }

        // The strip ends a full box width plus boxX after the last arrow. For example, three
        // 20-pixel arrows with boxWidth 200 and boxX 16 give 276, which scrollPos reaches at
        // stepTimer 2760.
        totalLength += boxWidth + super.boxX;
        resetProgress();
    }

    private void markPassedSteps() {
        for (int i = 0; i < activeSteps; i++) {
            // A step sits at x = stepX + boxWidth - scrollPos inside the box. It is marked once
            // that reaches the column where renderLanes draws frame 7: frameOffsetX(7) plus a
            // quarter of frame 6's width.
            stepTemp = stepX[i] + boxWidth - laneSprite.frameOffsetX(7) - (laneSprite.frameWidth(6) >> 2);
            if (stepTemp <= scrollPos && !stepHit[i])
                stepHit[i] = true;
        }
    }

    private void updateScroll() {
        // The strip moves one box width per 2000 ms; for example, boxWidth 200 and stepTimer 500
        // give 50.
        scrollPos = boxWidth * stepTimer / 2000;
    }

    private void drawStepMarks(Graphics graphics, boolean drawAll) {
        for (int i = 0; i < activeSteps; i++) {
            // One mark per step, centred along the bottom edge of the box: frame 0 for steps
            // already entered, frame 1 for the rest.
            laneSprite.drawFrame(graphics, i < stepIndex ? 0 : 1, super.boxX + (boxWidth - activeSteps * laneSprite.frameWidth(0) >> 1) + i * laneSprite.frameWidth(0), boxY + boxHeight, 36);
        }
    }

    /**
     * Draws tiled lane backgrounds (frame 8), lane heads (frame 6), a column of frame 7 tiles and
     * the moving arrows, each clipped to the box.
     */
    private void renderLanes(Graphics graphics) {
        graphics.setClip(super.boxX, 0, boxWidth - (laneSprite.frameWidth(6) >> 2), GameCanvas.screenHeight);
        for (int row = 0; row < buttonOrder.length; row++) {
            for (int col = 0; col < boxWidth / laneSprite.frameWidth(8) + 1; col++) {
                laneSprite.drawFrameOffset(graphics, 8, super.boxX + col * laneSprite.frameWidth(8) + (laneSprite.frameWidth(6) >> 2), boxY + rowHeight * row + rowOffset, 0);
            }
        }
        for (int row = 0; row < buttonOrder.length; row++) {
            laneSprite.drawFrameOffset(graphics, 6, super.boxX + (laneSprite.frameWidth(6) >> 2), boxY + rowHeight * row + rowOffset, 0);
        }
        graphics.setClip(super.boxX, boxY, boxWidth, boxHeight);
        for (int i = 0; i < boxHeight / laneSprite.frameHeight(7) + 1; i++) {
            laneSprite.drawFrame(graphics, 7, laneSprite.frameOffsetX(7) + (laneSprite.frameWidth(6) >> 2) + super.boxX, i * laneSprite.frameHeight(7) + boxY, 0);
        }
        graphics.setClip(0, 0, 352, GameCanvas.screenHeight);
        graphics.setClip(super.boxX, boxY, boxWidth, boxHeight);
        for (int i = 0; i < activeSteps; i++) {
            // An arrow's lane is its direction; its x starts at the box's right edge when
            // scrollPos is 0 and moves left as scrollPos grows.
            laneSprite.drawFrame(graphics, buttonOrder[sequence[i]], stepX[i] - scrollPos + boxWidth + super.boxX, rowHeight * sequence[i] + rowOffset + laneSprite.frameOffsetY(buttonOrder[sequence[i]]) + boxY, 0);
        }
        graphics.setClip(0, 0, 352, GameCanvas.screenHeight);
    }

    private void renderPad(Graphics graphics) {
        // The pad frame for pressedButton sits at the box centre, raised by half of iconHeight.
        padSprite.drawAt(graphics, pressedButton, (boxWidth >> 1) - padSprite.frameOffsets[0] + super.boxX, (boxHeight - iconHeight >> 1) - padSprite.frameOffsets[1] + boxY);
        // Arrows are placed three quarters of the pad's size out from the centre: direction 0
        // above, 3 below, 2 left and 1 right.
        this.laneSprite.drawFrame(graphics, buttonOrder[0], (boxWidth >> 1) - (this.laneSprite.frameWidth(buttonOrder[0]) >> 1) + super.boxX, (boxHeight - iconHeight >> 1) - 3 * (padSprite.frameOffsets[3] >> 2) - this.laneSprite.frameHeight(buttonOrder[0]) + boxY, 0);
        this.laneSprite.drawFrame(graphics, buttonOrder[3], (boxWidth >> 1) - (this.laneSprite.frameWidth(buttonOrder[3]) >> 1) + super.boxX, (boxHeight - iconHeight >> 1) + 3 * (padSprite.frameOffsets[3] >> 2) + boxY, 0);
        this.laneSprite.drawFrame(graphics, buttonOrder[2], (boxWidth >> 1) - 3 * (padSprite.frameOffsets[2] >> 2) - this.laneSprite.frameWidth(buttonOrder[2]) + super.boxX, (boxHeight - iconHeight >> 1) - (this.laneSprite.frameHeight(buttonOrder[2]) >> 1) + boxY, 0);
        this.laneSprite.drawFrame(graphics, buttonOrder[1], (boxWidth >> 1) + 3 * (padSprite.frameOffsets[2] >> 2) + super.boxX, (boxHeight - iconHeight >> 1) - (this.laneSprite.frameHeight(buttonOrder[1]) >> 1) + boxY, 0);
    }

    public final void handleKey(int keys) {
        super.handleKey(keys);
        if (keys == 0)
            return;
        // Cleared on every call, so only a press decoded in state 8 is checked below.
        pendingInput = -1;
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            default:
                break;
            case 8:
                // Each mask sets a direction matching where renderPad draws it, plus the pad frame
                // that pressFrames gives for that direction. If several masks match, the last one
                // wins.
                if ((keys & 0x1004) != 0) {
                    pressedButton = 1;
                    pendingInput = 2;
                    this.stepTimer = 0;
                }
                if ((keys & 0x4008) != 0) {
                    pressedButton = 2;
                    pendingInput = 1;
                    this.stepTimer = 0;
                }
                if ((keys & 1025) != 0) {
                    pressedButton = 3;
                    pendingInput = 0;
                    this.stepTimer = 0;
                }
                if ((keys & 65538) != 0) {
                    pressedButton = 4;
                    pendingInput = 3;
                    this.stepTimer = 0;
                }
                break;
        }
        if (pendingInput >= 0) {
            // Presses are checked in order; one wrong press ends the round.
            if (this.sequence[this.stepIndex] == pendingInput) {
                this.stepIndex++;
                // Matching every active step scores the round as correct.
                if (stepIndex >= activeSteps) {
                    this.correctCount++;
                    this.roundResult = 1;
                    this.setState(6);
                }
            } else {
                this.roundResult = 0;
                this.setState(6);
            }
            this.pendingInput = -1;
        }
    }
}
