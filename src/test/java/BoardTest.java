import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The story board game (state 48): its pages, a mini-game started from it, the way back to the board, and a won step unlocking its game. */
public class BoardTest {
    /**
     * The board's state is read from boardScene.state.
     */
    private static int board(Emulator emu) throws Exception {
        return ((Number) emu.get("boardScene.state")).intValue();
    }

    /**
     * Polls for up to five seconds (100 × 50 ms) and then asserts, so a timeout fails showing the
     * state that was reached.
     */
    private static void waitBoard(Emulator emu, int state) throws Exception {
        for (int n = 0; n < 100 && board(emu) != state; n++) {
            Thread.sleep(50);
        }
        assertEquals(state, board(emu));
    }

    @Test
    public void pagesRunAMiniGameStartsAndTheBoardComesBack() throws Exception {
        Emulator emu = Emulator.newPlayer("Bo", false);
        CalendarTest.choose(emu, 0, 4);
        emu.waitFor(48);
        waitBoard(emu, 2);
        emu.key(Emulator.FIRE);
        waitBoard(emu, 4);
        // the first step's page, and back on it returns to the board
        emu.key(Emulator.FIRE);
        waitBoard(emu, 7);
        emu.key(Emulator.SOFT_RIGHT);
        waitBoard(emu, 4);
        emu.key(Emulator.FIRE);
        waitBoard(emu, 7);
        // The presses are capped at ten, so a page that never moves on fails at the wait below
        // instead of looping.
        for (int n = 0; n < 10 && board(emu) == 7; n++) {
            emu.key(Emulator.FIRE);
        }
        waitBoard(emu, 8);
        assertEquals(4, emu.get("screen.mode"));
        assertEquals(400, emu.get("currentGame"));
        // the mini-game's briefing: back closes it and the board is shown again, with its pages
        emu.key(Emulator.SOFT_RIGHT);
        waitBoard(emu, 4);
        emu.key(Emulator.FIRE);
        waitBoard(emu, 7);
        // back on the board asks to leave; yes goes to the main menu
        emu.key(Emulator.SOFT_RIGHT);
        waitBoard(emu, 4);
        emu.key(Emulator.SOFT_RIGHT);
        waitBoard(emu, 11);
        emu.key(Emulator.FIRE).waitFor(9);
        // coming back opens on the board, where it was left
        CalendarTest.choose(emu, 4);
        emu.waitFor(48);
        waitBoard(emu, 4);
        emu.key(Emulator.FIRE);
        waitBoard(emu, 7);
        // the step's game won: Make Eleven is unlocked, and stays so when the program starts again
        GamesTest.emu = emu;
        for (int n = 0; n < 10 && board(emu) == 7; n++) {
            emu.key(Emulator.FIRE);
        }
        GamesTest.waitScreen(1);
        emu.key(Emulator.FIRE);
        GamesTest.help();
        while (GamesTest.screenState() != 10 && GamesTest.screenState() != 11) {
            GamesTest.answer(400, true);
        }
        GamesTest.waitScreen(11);
        // Confirm is sent only once the result is shown, after waiting at most five seconds.
        for (int n = 0; n < 100 && !(Boolean) emu.get("screen.resultShown"); n++) {
            Thread.sleep(50);
        }
        emu.key(Emulator.FIRE);
        waitBoard(emu, 9);
        emu.key(Emulator.FIRE);
        waitBoard(emu, 4);
        // Bit 0 of unlockBits is the one this step unlocks.
        assertEquals(1, ((Number) emu.get("unlockBits")).intValue() & 1);
        // Later reads must go to the program that toProfileList returns, not to the old one.
        emu = ProfileTest.toProfileList(emu);
        emu.key(Emulator.FIRE).waitFor(27);
        assertEquals(1, ((Number) emu.get("unlockBits")).intValue() & 1);
        emu.stop();
    }
}
