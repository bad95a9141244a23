/*
 * Plays mini-game 401 as a state machine on the states of MatchScreen: setState prepares each
 * state, update moves on as time passes, handleKey judges the answer and render draws per state.
 * State 3 shows the help page with a sample digit, 4 resets the round count, 5 picks a new digit,
 * 8 waits up to answerTime for a key, and 6 shows the result for a second before the next round
 * or, after maxValue rounds, state 10. Subclasses change only the title and name text ids.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Mini-game 401, and the round that 402, 403 and 414 share: each of ten rounds shows a digit
 * 1-9 and the player presses that digit.
 */
public class RankScreen extends MatchScreen {

    /**
     * Frame 1 of sprite 555 is the cell drawn behind the digit.
     */
    private Sprite     cellSprite;
    /**
     * Built again in each setupBox and dropped in dispose.
     */
    private BitmapFont font;
    private int        digit;
    /**
     * Rounds finished since state 4, compared with maxValue.
     */
    private int        roundIndex;

    public RankScreen(GameCanvas gameCanvas, byte mode) {
        this(gameCanvas, mode, 279, 36);
    }

    protected RankScreen(GameCanvas gameCanvas, byte mode, int title, int name) {
        super(gameCanvas, mode);
        titleText    = gCanvas.getString(title);
        bodyText     = gCanvas.getString(name);
        playKeyMode = 1;

        cellSprite = new Sprite(555);
        // setupBox needs cellSprite and ends in state 0, so a new screen starts fresh.
        setupBox();
    }

    public final void dispose() {
        super.dispose();
        font = null;
    }

    public final void setupBox() {
        super.setupBox();
        GameCanvas.pageTextBase = 276;

        // No palette id is given, so the digit is drawn in colour 0 (black).
        font = new BitmapFont(934, 935);

        correctCount          = 0;
        // 6000 ms per round over 10 rounds gives totalTime 60000.
        answerTime = 6000L;
        maxValue      = 10;
        totalTime = ((int)answerTime) * maxValue;

        setState(0);
    }

    public final void render(Graphics graphics) {
        super.render(graphics);
        switch(state) {

            // The help page shows a sample digit and an empty gauge.
            case 3:
                drawDigit(graphics);
                renderGaugeAt(graphics, 0);
                gCanvas.drawHelpPage(graphics);
                break;

            case 6:
                renderGauge(graphics);
                drawDigit(graphics);
                renderToggle(graphics, centerX, centerY, roundResult);
                break;

            case 8:
                renderGauge(graphics);
                drawDigit(graphics);
                break;
        }
    }

    public final void update() {
        super.update();
        // Keys are judged before the switch, so an answer given in state 8 reaches case 6 in the
        // same update.
        handleKey(GameCanvas.keyFlags);
        switch(state) {

            case 4:
                // State 4 passes through 5 on the next update, so a digit is picked before the
                // round's timer starts in 8.
                setState(5);
                break;

            case 5:
                setState(8);
                break;

            case 6:
                // After the feedback delay the next round starts; the tenth ends the game.
                if(elapsedMs >= durationMs) {
                    roundIndex++;
                    setState(roundIndex == maxValue ? 10 : 5);
                }
                break;

            case 8:
                if(finished) {
                    // A round with no key is scored wrong; correctCount is unchanged.
                    roundResult = 0;
                    setState(6);
                }
                break;

            case 12:
                gCanvas.closeScreen();
                break;
        }
    }

    public final void setState(int newState) {
        super.setState(newState);
        switch(state) {

            case 3:
                layout(2, 0);
                GameCanvas.pageCount = 1;
                // A sample digit for the help page only; each round picks its own in state 5.
                digit = GameUtils.randomInRange(1, 9);
                break;

            case 4:
                layout(2, 0);
                roundIndex = 0;
                break;

            case 5:
                digit = GameUtils.randomInRange(1, 9);
                break;

            case 8:
                // Each round's timer runs for answerTime, 6000 ms.
                durationMs = answerTime;
                resetProgress();
                break;

            case 6:
                // Adds the time spent on the round, then shows the result for 1000 ms.
                timeUsed += elapsedMs;
                playResultSound(roundResult);
                durationMs = 1000L;
                resetProgress();
                break;
        }
    }

    private void drawDigit(Graphics g) {
        cellSprite.drawFrame(g, 1, centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
        font.drawText(g, String.valueOf(digit), centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
    }

    public final void handleKey(int keys) {
        super.handleKey(keys);
        if(keys == 0) return ;

        int key = GameUtils.flagToKeyCode(keys);
        // Flags that match no key code give -1 and are ignored.
        if(key == -1) return ;

        switch(state) {

            case 8:
                // Key codes are character codes, and 48 is '0'. Any key ends the round.
                if(key - 48 == digit) {
                    correctCount++;
                    roundResult = 1;
                } else roundResult = 0;
                setState(6);
                break;
        }
    }
}
