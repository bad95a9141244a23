/*
 * Drives the number-cross puzzle through the emulator. `CalendarTest.choose` walks the menus,
 * `waitPuzzle` polls `puzzleScreen.state`, and `moveTo` and `enter` play squares using the grid
 * read from the screen's fields. The first test opens levels 2, 1 and 0 in that order, saving and
 * leaving the first two from the pause menu. It then fills level 0, finishing with one wrong digit
 * before the right one. The second test marks three squares, saves, restarts and checks that the
 * marks come back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayDeque;

import org.junit.Test;

/** The number-cross puzzle (state 16): each level starts, digits go in, a solved grid is seen, save and resume. */
public class PuzzleTest {
    /** From the main menu's first page to the puzzle's size page (Train, Number puzzle, New puzzle). */
    private static void toSizePage(Emulator emu) throws Exception {
        CalendarTest.choose(emu, 0, 3, 0);
    }

    private static void waitPuzzle(Emulator emu, int state) throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds, and then lets the assert report the
        // state actually reached.
        for (int n = 0; n < 200 && ((Number) emu.get("puzzleScreen.state")).intValue() != state; n++) {
            Thread.sleep(50);
        }
        assertEquals(state, ((Number) emu.get("puzzleScreen.state")).intValue());
    }

    /**
     * A square can be walked on or filled only when both run-sum tables hold zero at index k.
     */
    private static boolean open(int[][] flags, int k) {
        return flags[0][k] == 0 && flags[1][k] == 0;
    }

    /** Walks the cursor over open squares to (row, col), with the arrow keys. */
    private static void moveTo(Emulator emu, int row, int col) throws Exception {
        // Squares are indexed k = row * cols + col, and the cursor array holds the column at 0 and
        // the row at 1.
        int cols = ((int[]) emu.get("puzzleScreen.gridDims"))[1];
        int[][] flags = (int[][]) emu.get("puzzleScreen.runSums");
        int[] cursor = (int[]) emu.get("puzzleScreen.cursor");
        int from = cursor[1] * cols + cursor[0];
        int to = row * cols + col;
        // Breadth-first search: prev holds each square's predecessor, with -1 for unvisited, and
        // the start points to itself so the walk back stops there.
        int[] prev = new int[flags[0].length];
        java.util.Arrays.fill(prev, -1);
        prev[from] = from;
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        todo.add(from);
        while (!todo.isEmpty()) {
            int k = todo.poll();
            // Up and down are ±cols, and the range check drops off-grid ones. Left is allowed only
            // off column 0, and right only when k+1 does not wrap; with cols 5, k=4 gives (4+1)%5
            // = 0, so no right step.
            for (int next : new int[] { k - cols, k + cols, k % cols > 0 ? k - 1 : -1, (k + 1) % cols > 0 ? k + 1 : -1 }) {
                if (next >= 0 && next < prev.length && prev[next] == -1 && open(flags, next)) {
                    prev[next] = k;
                    todo.add(next);
                }
            }
        }
        ArrayDeque<Integer> keys = new ArrayDeque<>();
        // Walks back from the target, pushing each step, so iteration yields the keys from the
        // start onward; a difference of cols means the step went down.
        for (int k = to; k != from; k = prev[k]) {
            int d = k - prev[k];
            keys.push(d == cols ? Emulator.DOWN : d == -cols ? Emulator.UP : d == 1 ? Emulator.RIGHT : Emulator.LEFT);
        }
        for (int key : keys) {
            emu.key(key);
        }
        assertEquals(to, cursor[1] * cols + cursor[0]);
    }

    /** Types a digit into the square under the cursor: 5 (or FIRE) opens the square, then the digit. */
    private static void enter(Emulator emu, int digit) throws Exception {
        // '0' + digit is the key code of that digit's character.
        emu.key('5', '0' + digit);
    }

    @Test
    public void startsAtEachLevelAndASolvedGridIsSeenNotAWrongOne() throws Exception {
        Emulator emu = Emulator.newPlayer("Pia", true);
        toSizePage(emu);
        CalendarTest.choose(emu, 0);
        // back on the opening message leaves to the menu, which is back on "Number puzzle"
        emu.waitFor(16).key(Emulator.SOFT_RIGHT).waitFor(9);
        CalendarTest.choose(emu, 3, 0);
        // Each level's grid is (5+level) squares on a side. Levels 2 and 1 are saved and left, and
        // choose(3, 0) reopens the size page, so the loop ends with level 0 still open.
        for (int level = 2; level >= 0; level--) {
            CalendarTest.choose(emu, level);
            emu.waitFor(16).key(Emulator.FIRE);
            waitPuzzle(emu, 2);
            assertEquals(level, ((Number) emu.get("slotIndex")).intValue());
            assertArrayEquals(new int[] { 5 + level, 5 + level }, (int[]) emu.get("puzzleScreen.gridDims"));
            if (level > 0) {
                // the pause menu's "Save and quit"
                emu.key(Emulator.SOFT_RIGHT);
                waitPuzzle(emu, 7);
                emu.key(Emulator.DOWN, Emulator.FIRE).waitFor(9);
                CalendarTest.choose(emu, 3, 0);
            }
        }
        // the small one filled in, its last square first with a wrong digit
        int cols = ((int[]) emu.get("puzzleScreen.gridDims"))[1];
        int[][] flags = (int[][]) emu.get("puzzleScreen.runSums");
        byte[] answers = (byte[]) emu.get("puzzleScreen.cellAnswers");
        byte[] marks = (byte[]) emu.get("puzzleScreen.cellMarks");
        // Each unfilled open square is filled only when the next one is found, so the last one is
        // left for after the loop.
        int last = -1;
        for (int k = 0; k < answers.length; k++) {
            if (open(flags, k) && marks[k] != answers[k]) {
                if (last != -1) {
                    moveTo(emu, last / cols, last % cols);
                    enter(emu, answers[last]);
                }
                last = k;
            }
        }
        moveTo(emu, last / cols, last % cols);
        // answers % 9 + 1 differs from any digit 1 to 9: 9 gives 1, and 4 gives 5.
        enter(emu, answers[last] % 9 + 1);
        Thread.sleep(300);
        // With one wrong digit the grid is not taken as solved, so the state stays at 2.
        assertEquals(2, ((Number) emu.get("puzzleScreen.state")).intValue());
        enter(emu, answers[last]);
        waitPuzzle(emu, 4);
        emu.paint();
        emu.key(Emulator.FIRE).waitFor(9);
        emu.stop();
    }

    @Test
    public void savedFromThePauseMenuAndResumedAfterARestart() throws Exception {
        Emulator emu = Emulator.newPlayer("Sam", true);
        toSizePage(emu);
        CalendarTest.choose(emu, 1);
        emu.waitFor(16).key(Emulator.FIRE);
        waitPuzzle(emu, 2);
        int cols = ((int[]) emu.get("puzzleScreen.gridDims"))[1];
        int[][] flags = (int[][]) emu.get("puzzleScreen.runSums");
        byte[] answers = (byte[]) emu.get("puzzleScreen.cellAnswers");
        byte[] marks = (byte[]) emu.get("puzzleScreen.cellMarks");
        int[] open = new int[3];
        // Takes the first three open squares that have no mark yet.
        for (int k = 0, n = 0; n < 3; k++) {
            if (open(flags, k) && marks[k] == 0) {
                open[n++] = k;
            }
        }
        // a digit, a digit cleared with *, and a square revealed with 0 (twice: the second is refused)
        moveTo(emu, open[0] / cols, open[0] % cols);
        enter(emu, 7);
        moveTo(emu, open[1] / cols, open[1] % cols);
        enter(emu, 3);
        emu.key('*');
        moveTo(emu, open[2] / cols, open[2] % cols);
        // The first 0 reveals the answer and uses a hint; the second on the same square is
        // refused, so hintsLeft drops only once.
        emu.key('0', '0');
        assertEquals(7, marks[open[0]]);
        assertEquals(-1, marks[open[1]]);
        assertEquals(answers[open[2]], marks[open[2]]);
        assertEquals(2, emu.get("puzzleScreen.hintsLeft"));
        byte[] saved = marks.clone();
        // back opens the pause menu: Resume goes on, Save and quit saves
        emu.key(Emulator.SOFT_RIGHT);
        waitPuzzle(emu, 7);
        emu.key(Emulator.FIRE);
        waitPuzzle(emu, 2);
        emu.key(Emulator.SOFT_RIGHT);
        waitPuzzle(emu, 7);
        emu.key(Emulator.DOWN, Emulator.FIRE).waitFor(9);

        emu = emu.restart();
        // The restart passes state 1, where 4682 is typed as in the menu test, then the sound
        // question and the profile list.
        emu.waitFor(1).type("4682").waitFor(4).key(Emulator.DOWN, Emulator.FIRE).waitFor(8).key(Emulator.FIRE).waitFor(19);
        emu.key(Emulator.FIRE).waitFor(27).key(Emulator.FIRE).waitFor(9);
        CalendarTest.choose(emu, 0, 3, 1);
        emu.waitFor(16);
        waitPuzzle(emu, 2);
        assertEquals(1, ((Number) emu.get("slotIndex")).intValue());
        byte[] resumed = (byte[]) emu.get("puzzleScreen.cellMarks");
        // The square cleared with * reads -1 before saving but comes back as 0, so the expected
        // copy is set to 0 there.
        saved[open[1]] = 0;
        assertArrayEquals(saved, resumed);
        assertArrayEquals(answers, (byte[]) emu.get("puzzleScreen.cellAnswers"));
        assertEquals(2, emu.get("puzzleScreen.hintsLeft"));
        emu.stop();
    }
}
