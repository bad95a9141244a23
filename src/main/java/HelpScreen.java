/**
 * Mini-game 403: the round of RankScreen under its own title and name texts.
 */
public final class HelpScreen extends RankScreen {

    public HelpScreen(GameCanvas gameCanvas, byte mode) {
        super(gameCanvas, mode, 281, 38);
    }
}
