/*
 * Deals thirty numbers with values 0-8, each in the group value / 3, and scrolls them down toward
 * three lane bars. Each turn runs 5 -> 8 -> 6: state 5 drops the answered number from the
 * fixed-point stack and may remix laneMap, and state 8 lowers the stack and waits for key 1-3, or
 * picks the lane itself in demo mode. State 6 then slides the number into the chosen lane for 600
 * ms before scrollIndex advances. After the thirtieth number, or on timeout, the round ends in
 * state 10, while demo mode loops back through state 3 to a fresh deal. scrollFixed, scrollPos and
 * scrollOffset hold pixel values shifted left by fixedShift.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Numbers scroll down over three lanes, and the player presses 1-3 for the lane whose group
 * matches the current number. From 30% of the way through, level 1 mixes the lanes; level 2 does
 * so from 60%.
 */
public final class TimedRollScreen extends MatchScreen {

    /**
     * How many numbers, counted from scrollIndex, are stacked and drawn at once.
     */
    private int visibleCount = 3;
    private Sprite barSprite;
    private Sprite numberSprite;
    private Sprite markerSprite;
    /**
     * Counts the milliseconds of the 600 ms animation in state 6.
     */
    private int frameTimer;
    /**
     * Set to -1 each turn. In demo mode it counts milliseconds after the stack stops, up to the
     * automatic pick.
     */
    private int hitTimer;
    private boolean hitFlag = false;
    /**
     * 1-based lane of the key pressed this turn, or -1 while none has been pressed.
     */
    private int selectedSlot;
    /**
     * Index into slotOrder of the number being answered; 30 means all numbers are done.
     */
    private int scrollIndex;
    private int slotSpacing;
    private int slotHeight;
    private int laneOverlap;
    private int startX;
    private int startY;
    private int targetDistance;
    private int stepDistance;
    private int lastDistance;
    /**
     * Extra fall of the answered number during state 6.
     */
    private int scrollPos = 0;
    /**
     * Sideways shift of the answered number toward its lane, at most stepDistance either way.
     */
    private int scrollOffset = 0;
    /**
     * Y just below the answered number. Its top is this value minus its height and the 2 px gap.
     */
    private int scrollFixed = 0;
    // fixed-point shift used for the scroll values
    private int fixedShift = 6;
    /**
     * Group of each number value: 0-2 -> 0, 3-5 -> 1, 6-8 -> 2.
     */
    private int[] slotGroups = {
      0, 0, 0, 1, 1, 1, 2, 2, 2
    };
    /**
     * Number value for each of the thirty turns.
     */
    private int[] slotOrder = new int[30];
    /**
     * Group shown in each lane. It stays the identity until a level starts mixing the lanes.
     */
    private int[] laneMap = new int[3];

    public TimedRollScreen(GameCanvas gameCanvas, byte mode) {
        super(gameCanvas, mode);

        titleText = gCanvas.getString(301);
        bodyText = gCanvas.getString(47);
        playKeyMode = 0;

        setupBox();
    }

    public final void setupBox() {
        super.setupBox();
        GameCanvas.pageTextBase = 296;
        barSprite = new Sprite(167);
        numberSprite = new Sprite(154);
        markerSprite = new Sprite(358);
        dealNumbers();
        setState(0);
    }

    private void dealNumbers() {
        for (int i = 0; i < 30; i++) {
            // Ten numbers each start at base 0, 3 and 6, so every group comes up ten times.
            slotOrder[i] = (i % 3) * 3;
        }

        // Each position swaps with a random one, which keeps the ten-per-group counts.
        for (int i = 0; i < 30; i++) {
            int pick = GameUtils.randomInRange(0, 29);
            int temp = slotOrder[pick];
            slotOrder[pick] = slotOrder[i];
            slotOrder[i] = temp;
        }

        for (int i = 0; i < 30; i++) {
            // percent rises with position: i 0-8 gives 0-26 (range 1, no variant), i 9-17 gives
            // 30-56 (range 2), and i 18-29 gives 60-96 (range 3). Adding less than 3 keeps each
            // value in its group.
            int percent = i * 100 / 30;
            int range = 1;
            if (percent >= 60) {
                range = 3;
            } else if (percent >= 30) {
                range = 2;
            }
            slotOrder[i] += GameUtils.randomInRange(0, range - 1);
        }

        // Resets the per-round score and timing; maxValue 30 matches the number of slots.
        selectedSlot = -1;
        correctCount = 0;
        maxValue = 30;
        answerTime = 60000;
        totalTime = (int) answerTime;
    }

    public final void dispose() {
        super.dispose();
        barSprite.release();
        barSprite = null;
        numberSprite.release();
        numberSprite = null;
        markerSprite.release();
        markerSprite = null;
    }

    /**
     * Height of count numbers from scrollIndex, each plus a 2 px gap. Positions past 29 reuse the
     * current number's height, so the sum stays defined near the end. Two numbers 20 and 24 px
     * high give 22 + 26 = 48.
     */
    private int stackHeight(int count) {
        int sum = 0;
        for (int index = scrollIndex; index < scrollIndex + count; index++) {
            if (index < 30) {
                sum += numberSprite.frameHeight(slotOrder[index]) + 2;
            } else {
                sum += numberSprite.frameHeight(slotOrder[scrollIndex]) + 2;
            }
        }
        return sum;
    }

    public final void render(Graphics graphics) {
        super.render(graphics);

        switch (state) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 8: {
                // The clip is saved here and restored at the end, because the box clip and number
                // clip below replace it.
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();

                // Back bar frames are drawn before the numbers and front frames after, so the
                // numbers appear between the two layers.
                graphics.setClip(boxX, boxY + 4, boxWidth, boxHeight - 8);

                for (int i = 0; i < 3; i++) {
                    int barX = startX + (slotSpacing + laneOverlap) * i;
                    // Each group has a frame pair: 2g is the bar's back layer and 2g + 1 its
                    // front. The pair is picked through laneMap, so the bars follow any remix.
                    barSprite.drawFrameOffset(graphics, 0 + (laneMap[i] << 1), barX, startY, 0);
                }

                int i = 0;
                for (int index = scrollIndex; index < scrollIndex + visibleCount; index++) {
                    if (index < 30) {
                        int laneX = boxX + (boxWidth - numberSprite.frameWidth(slotOrder[index]) >> 1);
                        int drawY;
                        // Only the answered number moves with scrollPos and scrollOffset; the
                        // others hang above it, each placed by the stackHeight of the numbers
                        // below it.
                        if (index == scrollIndex) {
                            laneX += scrollOffset >> fixedShift;
                            drawY = (scrollFixed + scrollPos >> fixedShift) - stackHeight(1);
                        } else {
                            // The second drawn number (i = 1) has its top at stackHeight(2) above
                            // scrollFixed, directly over the first.
                            drawY = (scrollFixed >> fixedShift) - stackHeight(i + 1);
                        }
                        // Numbers are clipped at the bottom of the bar frame, so they vanish into
                        // the lane instead of covering the key markers.
                        graphics.setClip(boxX, boxY + 4, boxWidth,
                          startY + barSprite.frameHeight(1) - boxY - 8);
                        numberSprite.drawFrame(graphics, slotOrder[index], laneX, drawY, 20);
                        graphics.setClip(boxX, boxY + 4, boxWidth, boxHeight - 8);
                        i++;
                    }
                }

                for (int lane = 0; lane < 3; lane++) {
                    int barX = startX + (slotSpacing + laneOverlap) * lane;
                    barSprite.drawFrameOffset(graphics, 1 + (laneMap[lane] << 1), barX, startY, 0);

                    int highlight = 0;
                    // selectedSlot -1 highlights nothing, and the marker frames follow lane
                    // position, not laneMap.
                    if (selectedSlot > 0 && selectedSlot - 1 == lane) {
                        highlight = 1;
                    }

                    int markerX = barX + (slotSpacing >> 1) - (markerSprite.frameWidth(9) >> 1);
                    int markerY = boxY + boxHeight - markerSprite.frameHeight(9) + 4;

                    if (highlight != 0) {
                        markerSprite.drawFrameOffset(graphics, 8, markerX, markerY, 20);
                    } else {
                        markerSprite.drawFrameOffset(graphics, 9, markerX, markerY, 20);
                    }

                    // Frames 0-2 draw the key label over lanes 0-2.
                    markerSprite.drawFrameOffset(graphics, 0 + lane, markerX, markerY, 20);
                }

                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                renderGauge(graphics);
                break;
            }
        }

        if (state == 6) {
            renderToggle(graphics, centerX, centerY, roundResult);
        }

        if (gCanvas.demoMode) {
            gCanvas.drawHelpPage(graphics);
        }
    }

    public final void setState(int newState) {
        super.setState(newState);

        switch (state) {
            case 2: {
                // From state 2 on, the screen uses play key mode 3; the constructor set it to 0.
                playKeyMode = 3;
                break;
            }
            case 3: {
                // Layout runs only when entering from normal play, because demoMode is already
                // true when state 4 checks it.
                if (!gCanvas.demoMode) {
                    layout(3, 0);
                }
                gCanvas.demoMode = true;
                setState(4);
                break;
            }
            case 4: {
                dealNumbers();
                if (!gCanvas.demoMode) {
                    layout(3, 0);
                }
                visibleCount = 3;
                // Lane geometry comes from the size of bar frame 3.
                this.slotSpacing = this.barSprite.frameWidth(3);
                this.slotHeight = this.barSprite.frameHeight(3);
                this.laneOverlap = -3;
                // Lanes overlap by 3 px (laneOverlap -3), so they sit stepDistance = slotSpacing -
                // 3 apart. With slotSpacing 40, their left edges are at startX, +37 and +74,
                // roughly centred in the box.
                this.startX = this.boxX + (this.boxWidth >> 1)
                  - (3 * this.slotSpacing >> 1) - this.laneOverlap;
                this.startY = this.boxY + this.boxHeight - this.markerSprite.frameHeight(9)
                  - this.slotHeight - 4;
                this.stepDistance = this.slotSpacing + this.laneOverlap;
                scrollIndex = 0;
                // State 5 subtracts lastDistance before the first turn too, which starts the stack
                // one number higher.
                lastDistance = stackHeight(1);
                durationMs = answerTime;
                resetProgress();
                break;
            }
            case 5: {
                selectedSlot = -1;
                // scrollIndex has already advanced, so removing the answered number's height and
                // gap keeps the remaining numbers at the same screen y. The new answered number's
                // bottom now sits where the old one's top was.
                scrollFixed -= lastDistance << fixedShift;
                scrollPos = 50;
                scrollOffset = 0;
                int percent = scrollIndex * 100 / 30;
                boolean needShuffle = false;
                if (this.level == 1) {
                    if (percent >= 30) {
                        needShuffle = true;
                    }
                } else if (this.level == 2) {
                    if (percent >= 60) {
                        needShuffle = true;
                    }
                }
                // Reset to identity first, so a level with no shuffle never keeps an earlier
                // mapping.
                for (int lane = 0; lane < 3; lane++) {
                    this.laneMap[lane] = lane;
                }
                if (needShuffle) {
                    for (int lane = 0; lane < 3; lane++) {
                        // Each lane swaps with a random one, which gives some order of the three
                        // groups and may leave it unchanged.
                        int swap = GameUtils.randomInRange(0, 2);
                        int temp = this.laneMap[swap];
                        this.laneMap[swap] = this.laneMap[lane];
                        this.laneMap[lane] = temp;
                    }
                }
                break;
            }
            case 6: {
                // Distance the answered number must still fall for its top, now at scrollFixed
                // minus stackHeight(1), to reach startY, the top of the bars.
                targetDistance = startY - (scrollFixed >> fixedShift) + stackHeight(1);
                frameTimer = 0;
                if (!gCanvas.demoMode) {
                    playResultSound(roundResult);
                }
                break;
            }
        }

        if (gCanvas.demoMode) {
            GameCanvas.setSoftKeys(0, 1);
        }
    }

    public final void update() {
        super.update();
        handleKey(GameCanvas.keyFlags);

        switch (state) {
            case 12:
                gCanvas.closeScreen();
                return;
            case 4:
                setState(5);
                return;
            case 5:
                // -1 marks that the demo wait has not started. State 8 sets hitFlag once the stack
                // stops while the timer is still negative.
                hitTimer = -1;
                setState(8);
                return;
            case 8: {
                if (finished) {
                    timeUsed = elapsedMs;
                    roundResult = 0;
                    setState(6);
                } else {
                    int savedFixed = scrollFixed;
                    // The stack moves its full height in about 600 ms. 600 / (frameTime + 1) is
                    // the number of frames in that time: with 49 ms frames that is 12, so with
                    // fixedShift 6 each update adds stackHeight * 64 / 12. The divisor becomes 0
                    // once frameTime reaches 600, and then the stack does not move.
                    if ((600 << fixedShift) / (GameCanvas.frameTime + 1 << fixedShift) != 0) {
                        scrollFixed += (stackHeight(visibleCount) << fixedShift)
                          / ((600 << fixedShift) / (GameCanvas.frameTime + 1 << fixedShift));
                    }
                    // The stack stops, with the step undone, once its bottom passes the full stack
                    // height.
                    if (scrollFixed >> fixedShift > stackHeight(visibleCount)) {
                        scrollFixed = savedFixed;
                        if (hitTimer < 0) {
                            hitFlag = true;
                        }
                    }
                    // in demo mode the correct lane is picked automatically
                    if (gCanvas.demoMode && hitFlag) {
                        hitTimer += GameCanvas.frameTime;
                        if (hitTimer > 600) {
                            // hitTimer starts at -1, so the wait is just over 600 ms.
                            // The demo picks the lane that laneMap shows the number's group in.
                            selectedSlot = 1;
                            // Starts at lane 1 and steps right until laneMap shows the number's
                            // group. laneMap is always a permutation of 0-2, so one lane matches.
                            while (laneMap[selectedSlot - 1] != slotGroups[slotOrder[scrollIndex]]) {
                                selectedSlot++;
                            }
                            lastDistance = stackHeight(1);
                            correctCount++;
                            roundResult = 1;
                            hitFlag = false;
                            setState(6);
                        }
                    }
                }
                return;
            }
            case 6: {
                if (!finished) {
                    int savedScroll = this.scrollPos;
                    int savedOffset = this.scrollOffset;
                    // Uses the same 600 / (frameTime + 1) step count as state 8, so scrollPos
                    // covers targetDistance in about 600 ms; nothing moves once scrollIndex is 30.
                    if (this.scrollIndex != 30
                      && (600 << this.fixedShift) / (GameCanvas.frameTime + 1 << this.fixedShift) != 0) {
                        this.scrollPos += (this.targetDistance << this.fixedShift)
                          / ((600 << this.fixedShift) / (GameCanvas.frameTime + 1 << this.fixedShift));
                        // Key 1 slides left, key 2 stays centred, and any other value slides
                        // right. The centred number lines up with the middle lane, and
                        // stepDistance is the gap between lane edges, so a full shift lands over
                        // lane 1 or lane 3.
                        if (this.selectedSlot != 2) {
                            this.scrollOffset += (this.selectedSlot == 1 ? -1 : 1)
                              * ((this.stepDistance << this.fixedShift)
                              / ((600 << this.fixedShift) / (GameCanvas.frameTime + 1 << this.fixedShift)));
                        } else {
                            this.scrollOffset = 0;
                        }
                    }
                    // A step that overshoots is undone rather than clamped, so the number stops
                    // just short of its target.
                    if (this.scrollPos >> this.fixedShift > this.targetDistance) {
                        this.scrollPos = savedScroll;
                    }
                    if (Math.abs(this.scrollOffset >> this.fixedShift) > this.stepDistance) {
                        this.scrollOffset = savedOffset;
                    }
                }
                // The timer runs even when finished, so the result still shows for 600 ms before
                // the round ends.
                frameTimer += GameCanvas.frameTime;
                if (frameTimer >= 600) {
                    lastDistance = stackHeight(1);
                    scrollIndex++;
                    // In demo mode, state 3 restarts play with a new deal instead of ending the
                    // round.
                    if (scrollIndex == 30 || finished) {
                        if (gCanvas.demoMode) {
                            setState(3);
                        } else {
                            timeUsed = elapsedMs;
                            setState(10);
                        }
                    } else {
                        setState(5);
                    }
                }
                return;
            }
        }
    }

    public final void handleKey(int keys) {
        super.handleKey(keys);
        if (gCanvas.demoMode) {
            return;
        }
        if (keys == 0) {
            return;
        }
        int key;
        if ((key = GameUtils.flagToKeyCode(keys)) == -1) {
            return;
        }
        switch (state) {
            case 8: {
                // Only codes 49-51 (keys 1-3) count, and only after scrollFixed reaches the first
                // number's height and gap, which puts its top at y 0 or below. Any other key
                // leaves the turn open.
                if (key >= 49 && key <= 51 && scrollFixed >= stackHeight(1) << fixedShift) {
                    selectedSlot = key - 48;
                    int slotIndex = slotOrder[this.scrollIndex];
                    // A hit needs the pressed lane to show the number's group. Value 4 (group 1),
                    // for example, is a hit on whichever lane laneMap maps to 1.
                    boolean match = this.laneMap[this.selectedSlot - 1] == this.slotGroups[slotIndex];
                    if (match) {
                        // lastDistance is taken only on a hit here, and state 6 sets it again
                        // before advancing.
                        lastDistance = stackHeight(1);
                        correctCount++;
                        roundResult = 1;
                    } else {
                        roundResult = 0;
                    }
                    setState(6);
                }
                break;
            }
        }
    }
}
