import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The main menu (TimedScreen, state 9): its items, the remembered path, options, pause, quit, the wap item, the cheat. */
public class MenuTest {
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, RIGHT = Emulator.RIGHT, FIRE = Emulator.FIRE;
    static final int BACK = Emulator.CLEAR, SOFT_LEFT = Emulator.SOFT_LEFT, SOFT_RIGHT = Emulator.SOFT_RIGHT;

    /** Waits until the menu shows page id (and its list has stopped moving). */
    static Emulator page(Emulator emu, int id) throws Exception {
        // Polls up to 100 times, 50 ms apart, so a page that does not appear within about five
        // seconds fails the test.
        for (int n = 0; n < 100; n++) {
            // The null check comes first so the screen fields are read only once a screen exists.
            // Waiting until animating is false keeps keys from reaching a list that is still
            // moving.
            if (emu.state() == 9 && emu.get("timedScreen") != null && (Integer) emu.get("timedScreen.screenId") == id
                && !(Boolean) emu.get("timedScreen.animating")) {
                return emu;
            }
            Thread.sleep(50);
        }
        // The message shows the state and page last seen, with "-" when no screen existed.
        throw new AssertionError("state " + emu.state() + ", page " + (emu.get("timedScreen") == null ? "-" : emu.get("timedScreen.screenId"))
            + ", waited for page " + id);
    }

    static int cursor(Emulator emu) throws Exception {
        return (Integer) emu.get("timedScreen.cursor");
    }

    /** Leaves a screen of another area with its back keys until the main menu is back. */
    static Emulator leave(Emulator emu, int... keys) throws Exception {
        // Runs the back keys at most ten times. The inner check stops partway through a sequence
        // once state 9 is reached, so no leftover key such as FIRE acts on the menu.
        for (int n = 0; n < 10 && emu.state() != 9; n++) {
            for (int k = 0; k < keys.length && emu.state() != 9; k++) {
                emu.key(keys[k]);
                // Gives each key time to change the state before the state is checked again.
                Thread.sleep(200);
            }
        }
        return emu.waitFor(9);
    }

    @Test
    public void menuReachesItsPagesAndRemembersThePath() throws Exception {
        Emulator emu = Emulator.newPlayer("Ann", false);
        page(emu, 200);
        // Info, Help, The three skills: a text page that scrolls, and back to the same list item
        emu.key(DOWN, DOWN, DOWN, FIRE);
        page(emu, 800).key(FIRE);
        // Seven DOWNs leave the cursor on item 7, which must still be selected after BACK.
        page(emu, 900).key(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE).waitFor(42);
        String[] lines = (String[]) emu.get("menuView.lines");
        assertTrue(lines[0], lines[0].startsWith("Memory"));
        emu.key(DOWN, DOWN, DOWN, UP);
        assertEquals(2, emu.get("menuView.scrollLine"));
        emu.key(BACK);
        page(emu, 900);
        assertEquals(7, cursor(emu));
        // About: name and version from the descriptor
        emu.key(BACK);
        page(emu, 800).key(DOWN, FIRE).waitFor(42);
        // Only the first three lines are compared, and the second of them is empty.
        assertEquals("[Daily Training, , 1.0.0]", Arrays.toString(Arrays.copyOf((String[]) emu.get("menuView.lines"), 3)));
        emu.key(BACK);
        page(emu, 800);
        assertEquals(1, cursor(emu));
        // Settings: sound on and off, language (back is ignored there)
        emu.key(BACK);
        page(emu, 200).key(UP, FIRE);
        page(emu, 500).key(FIRE);
        page(emu, 1100).key(DOWN, FIRE);
        page(emu, 500);
        assertEquals(true, emu.get("soundOn"));
        emu.key(FIRE);
        page(emu, 1100).key(FIRE);
        page(emu, 500);
        assertEquals(false, emu.get("soundOn"));
        emu.key(DOWN, FIRE);
        // BACK is ignored on page 1200, so the same page is expected again.
        page(emu, 1200).key(BACK);
        page(emu, 1200).key(FIRE);
        page(emu, 500);
        assertEquals(1, cursor(emu));
        // Train, Free training: a locked game is refused, an unlocked one opens its level page
        emu.key(BACK);
        page(emu, 200).key(UP, UP, FIRE);
        page(emu, 300).key(DOWN, DOWN, FIRE);
        // The first game is locked: FIRE leaves the grid on page 400.
        page(emu, 400).key(FIRE);
        page(emu, 400).key(RIGHT, FIRE);
        page(emu, 600).key(FIRE).waitFor(11);
        // an interruption pauses; the next key only resumes
        emu.call("hideNotify");
        assertEquals(1, emu.get("interruptState"));
        emu.key(BACK);
        assertEquals(0, emu.get("interruptState"));
        assertEquals(11, emu.state());
        // back from the game: the grid with the game chosen
        leave(emu, SOFT_RIGHT, FIRE, BACK);
        page(emu, 400);
        // Cursor 1 is the game opened with RIGHT.
        assertEquals(1, cursor(emu));
        // back on the top page asks to quit: No stays, Yes ends the MIDlet
        emu.key(BACK);
        page(emu, 300).key(BACK);
        page(emu, 200);
        emu.key(BACK);
        // FIRE on the first answer keeps the menu. DOWN then FIRE picks the answer that ends the
        // MIDlet.
        page(emu, 1000).key(FIRE);
        page(emu, 200).key(BACK);
        page(emu, 1000).key(DOWN, FIRE);
        // Gives the exit time to finish before the flags are read.
        Thread.sleep(300);
        assertEquals(true, emu.get("exiting"));
        assertEquals(false, emu.get("running"));
        emu.stop();
    }

    @Test
    public void everyItemOpensItsScreen() throws Exception {
        Emulator emu = Emulator.newPlayer("Ann", true);
        page(emu, 200).key(DOWN, FIRE);
        page(emu, 1600).key(FIRE).waitFor(15);
        emu.key(BACK);
        page(emu, 1600).key(DOWN, FIRE).waitFor(49);
        emu.key(SOFT_RIGHT);
        page(emu, 1600).key(DOWN, FIRE).waitFor(28);
        emu.key(BACK);
        page(emu, 1600).key(BACK);
        page(emu, 200).key(DOWN, FIRE);
        page(emu, 500).key(DOWN, DOWN, FIRE);
        page(emu, 1300).key(DOWN, DOWN, FIRE).waitFor(33, 34);
        leave(emu, BACK);
        page(emu, 1300).key(BACK);
        page(emu, 500).key(BACK);
        page(emu, 200).key(UP, UP, FIRE);
        page(emu, 300).key(FIRE).waitFor(14);
        leave(emu, SOFT_RIGHT, FIRE, BACK);
        page(emu, 300).key(DOWN, FIRE).waitFor(12);
        leave(emu, SOFT_RIGHT, FIRE, BACK);
        page(emu, 300).key(DOWN, DOWN, FIRE);
        page(emu, 1700).key(FIRE);
        page(emu, 700).key(DOWN, FIRE).waitFor(16);
        assertEquals(1, emu.get("slotIndex"));
        leave(emu, SOFT_RIGHT, BACK, DOWN, FIRE);
        page(emu, 300);
        assertEquals(3, cursor(emu));
        emu.key(DOWN, FIRE).waitFor(48);
        emu.stop();
    }

    @Test(timeout = 60000)
    public void wapItemHandsOverToTheNavigator() throws Exception {
        // This descriptor attribute adds the "More games" header.
        Emulator emu = Emulator.newPlayer("Ann", false, "Mg-Impl: wap");
        page(emu, 200);
        assertEquals("[Train, Results, Settings, Info, More games]", Arrays.toString((Object[]) emu.get("timedScreen.headerLabels")));
        // the greyed header does not open
        emu.key(DOWN, FIRE);
        Thread.sleep(700);
        // activeState stays at 1 because the greyed header does not open.
        assertEquals(1, emu.get("timedScreen.activeState"));
        emu.key(UP, UP, FIRE);
        Thread.sleep(300);
        assertEquals(true, emu.get("timedScreen.exitRequested"));
        // the game goes on after the hand-over
        Object frame = emu.get("lastFrameTime");
        Thread.sleep(300);
        // lastFrameTime must change within 300 ms, or the loop stopped at the hand-over.
        assertNotEquals("the game loop stopped", frame, emu.get("lastFrameTime"));
        emu.stop();
    }

    @Test
    public void digitsOnTheNoticeUnlockEveryGame() throws Exception {
        Emulator emu = Emulator.start();
        // These digits in this order leave the cheat off. The next four turn it on.
        emu.waitFor(1).type("4628");
        assertFalse((Boolean) emu.get("cheatActivated"));
        emu.type("4682");
        assertTrue((Boolean) emu.get("cheatActivated"));
        // the first run: language and sound (back changes nothing there)
        emu.waitFor(2).key(BACK).key(FIRE).waitFor(4).key(BACK);
        assertEquals(4, emu.state());
        emu.key(FIRE).waitFor(8);
        assertEquals(true, emu.get("soundOn"));
        emu.key(FIRE).waitFor(19).key(FIRE).waitFor(22).key(FIRE).waitFor(23).typeName("Ann").key(FIRE).waitFor(24);
        emu.key(FIRE).waitFor(46).key(FIRE).waitFor(9);
        page(emu, 200).key(FIRE);
        page(emu, 300).key(DOWN, DOWN, FIRE);
        // With the cheat on, the first game opens its level page, where a locked one would stay on
        // 400.
        page(emu, 400).key(FIRE);
        page(emu, 600);
        emu.stop();
    }
}
