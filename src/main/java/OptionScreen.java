/**
 * Mini-game 402: the round of RankScreen under its own title and name texts.
 */
public final class OptionScreen extends RankScreen {

    public OptionScreen(GameCanvas gameCanvas, byte mode) {
        super(gameCanvas, mode, 280, 37);
    }
}
