/**
 * Mini-game 414: the round of RankScreen under its own title and name texts.
 */
public final class AnimScreen extends RankScreen {

    public AnimScreen(GameCanvas gameCanvas, byte mode) {
        // Title text 287 and name text 49; the rounds are those of RankScreen.
        super(gameCanvas, mode, 287, 49);
    }
}
