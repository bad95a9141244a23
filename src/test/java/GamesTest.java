import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The fifteen mini-games in free training, each played from the main menu as a player does: game
 * grid, game, level 0 or 1, briefing, help pages, then a right and a wrong answer (read from the
 * game's own fields). Games with short rounds are played to their result; the others leave by the
 * pause question, which is the game's own quit path. One program runs for all the tests in turn.
 */
public class GamesTest {
    static final int BACK = Emulator.SOFT_RIGHT;
    /**
     * One program is shared by every test here. DailyTrainingTest and BoardTest set it to their
     * own.
     */
    static Emulator emu;

    @AfterClass
    public static void stopProgram() throws Exception {
        if (emu != null) {
            emu.stop();
            emu = null;
        }
    }

    /** A test that failed half way leaves the game running: the next one starts a fresh program. */
    @After
    public void backAtMenu() throws Exception {
        // Being at the menu means state 9 with no game screen open.
        if (emu != null && (emu.state() != 9 || emu.get("screen") != null)) {
            stopProgram();
        }
    }

    @Test
    public void makeEleven() throws Exception {
        open(400, 0);
        answer(400, true);
        answer(400, false);
        quit();
    }

    @Test
    public void quickDigitsToItsResult() throws Exception {
        open(401, 1);
        answer(401, true);
        answer(401, false);
        // Right answers go in until the game ends; answer does nothing once it has.
        while (screenState() != 10 && screenState() != 11) {
            answer(401, true);
        }
        result(8);
    }

    @Test
    public void digitDash() throws Exception {
        open(402, 0);
        answer(402, true);
        answer(402, false);
        quit();
    }

    @Test
    public void numberTap() throws Exception {
        open(403, 1);
        answer(403, false);
        answer(403, true);
        // the phone hides the game (a call comes in): the game pauses on its quit question
        waitScreen(8);
        // This calls the canvas's hideNotify.
        emu.call("hideNotify");
        assertEquals(20, screenState());
        // The first confirm leaves the question open, and the second quits to the menu.
        emu.key(Emulator.FIRE);
        assertEquals(20, screenState());
        emu.key(Emulator.FIRE);
        emu.waitFor(9);
        assertEquals(6, ((Number) emu.get("mode")).intValue());
    }

    @Test
    public void dayOfTheWeek() throws Exception {
        open(404, 1);
        answer(404, true);
        answer(404, false);
        quit();
    }

    @Test
    public void pipeSlide() throws Exception {
        open(405, 0);
        answer(405, false);
        answer(405, true);
        quit();
    }

    @Test
    public void countTheBlocksToItsResult() throws Exception {
        open(406, 0);
        answer(406, true);
        answer(406, false);
        while (screenState() != 10 && screenState() != 11) {
            answer(406, true);
        }
        result(9);
    }

    @Test
    public void findThePair() throws Exception {
        open(407, 1);
        answer(407, true);
        // the play time runs out after a right answer: a miss, and on to the next round
        waitScreen(8);
        // The round and the count are read while the cards show, before the time runs out.
        while ((Boolean) emu.get("screen.hidden")) {
            Thread.sleep(50);
        }
        int round = field("round");
        int rank = field("correctCount");
        waitScreen(6);
        assertEquals(0, field("roundResult"));
        assertEquals(rank, field("correctCount"));
        waitScreen(8);
        assertEquals(round + 1, field("round"));
        answer(407, false);
        quit();
    }

    @Test
    public void spotThePattern() throws Exception {
        open(408, 0);
        answer(408, true);
        answer(408, false);
        quit();
    }

    @Test
    public void cardShow() throws Exception {
        open(409, 1);
        answer(409, true);
        answer(409, false);
        quit();
    }

    @Test
    public void missingNumberToItsResult() throws Exception {
        open(410, 0);
        // the answer slot (0xF7D040) is centred under the box
        waitScreen(8);
        // Starting past the last column means the minimum is the leftmost column in the slot
        // colour.
        int left = 352;
        int[] pixels = emu.pixels();
        for (int k = 0; k < pixels.length; k++) {
            left = pixels[k] == 0xF7D040 ? Math.min(left, k % 352) : left;
        }
        // This is half the box's spare width: boxX 40, boxWidth 100 and cellSize 30 give 75.
        assertEquals(field("boxX") + (field("boxWidth") - field("cellSize") >> 1), left);
        answer(410, false);
        while (screenState() != 10 && screenState() != 11) {
            answer(410, true);
        }
        result(9);
    }

    @Test
    public void followTheArrows() throws Exception {
        open(411, 1);
        answer(411, true);
        answer(411, false);
        quit();
    }

    @Test
    public void numberLanes() throws Exception {
        open(412, 0);
        answer(412, true);
        answer(412, false);
        quit();
    }

    @Test
    public void mazeExit() throws Exception {
        open(413, 1);
        answer(413, true);
        answer(413, false);
        quit();
    }

    @Test
    public void fastFingers() throws Exception {
        open(414, 0);
        answer(414, true);
        answer(414, false);
        quit();
    }

    /** Main menu, training page, game grid, the game, the level; then briefing and help to the first round. */
    static void open(int game, int level) throws Exception {
        if (emu == null) {
            // A fresh program here has every game unlocked by the 4682 code.
            emu = Emulator.newPlayer("Ann", true);
        }
        emu.waitFor(9);
        // Page ids in menu table 913: 200 main, 300 training, 400 game grid, 600 level.
        Map<Integer, Integer> target = new HashMap<>();
        target.put(200, 0);
        target.put(300, 2);
        target.put(400, game - 400);
        target.put(600, level);
        // The loop ends once a game is picked and the state leaves the menu.
        while (emu.state() == 9) {
            // Each page takes six ints in pageTable, the first being its id, so page 2's id is at
            // index 12.
            int page = ((int[]) emu.get("timedScreen.pageTable"))[((Number) emu.get("timedScreen.currentPage")).intValue() * 6];
            int cursor = ((Number) emu.get("timedScreen.cursor")).intValue();
            int want = target.containsKey(page) ? target.get(page) : -1;
            if (want < 0) {
                emu.key(BACK);
            } else {
                // The game grid moves with left and right and the other pages with up and down.
                // Confirm goes once the cursor is on the item.
                emu.key(cursor < want ? (page == 400 ? Emulator.RIGHT : Emulator.DOWN)
                    : cursor > want ? (page == 400 ? Emulator.LEFT : Emulator.UP) : Emulator.FIRE);
            }
            Thread.sleep(100);
        }
        emu.waitFor(11);
        assertEquals(game, ((Number) emu.get("currentGame")).intValue());
        assertEquals(3, ((Number) emu.get("screen.mode")).intValue());
        assertEquals(level, ((Number) emu.get("screen.level")).intValue());
        waitScreen(1);
        emu.key(Emulator.FIRE);
        help();
    }

    /** The help pager: its pages turn with left and right, and confirm starts the game. */
    static void help() throws Exception {
        waitHelp();
        int pages = ((Number) emu.get("pageCount")).intValue();
        for (int page = 1; page < pages; page++) {
            emu.key(Emulator.RIGHT);
            // Each right turns exactly one page.
            assertEquals(page, ((Number) emu.get("pageIndex")).intValue());
        }
        emu.key(Emulator.RIGHT, Emulator.LEFT);
        // Right on the last page stays there, and left goes back one, so with three pages it ends
        // on page 1. A single page stays on 0.
        assertEquals(Math.max(0, pages - 2), ((Number) emu.get("pageIndex")).intValue());
        if (((Number) emu.get("currentGame")).intValue() == 410) {
            // Missing Number's demo leaves out the digit of the round it picked
            assertEquals(field("answer"), ((int[]) emu.get("screen.digits"))[field("roundIndex")]);
        }
        emu.key(Emulator.FIRE);
        waitScreen(2);
        // The demo is off once play has started.
        assertEquals(false, emu.get("demoMode"));
    }

    static void waitHelp() throws Exception {
        // Number Lanes plays its help as a demo of the rounds
        for (int n = 0; n < 100 && screenState() != 3 && !(Boolean) emu.get("demoMode"); n++) {
            Thread.sleep(50);
        }
        assertTrue(emu.get("menuView") != null);
    }

    /** The help page slides up off the game's picture with up, and back with down. */
    static void scrollHelp() throws Exception {
        waitHelp();
        for (int key : new int[] {Emulator.UP, Emulator.DOWN}) {
            emu.key(key);
            for (int n = 0; n < 40 && (Boolean) emu.get("scrolling"); n++) {
                Thread.sleep(50);
            }
            int range = ((Number) emu.get("scrollRange")).intValue();
            // Up leaves the page at minus the scroll range, and down brings it back to 0.
            assertEquals(key == Emulator.UP ? -range : 0, ((Number) emu.get("scrollPos")).intValue());
        }
    }

    /** Leaves through the pause question (back, confirm): the game closes and the menu comes back. */
    static void quit() throws Exception {
        emu.key(BACK);
        waitScreen(20);
        emu.key(Emulator.FIRE);
        emu.waitFor(9);
        assertEquals(null, emu.get("screen"));
        assertEquals(6, ((Number) emu.get("mode")).intValue());
    }

    /** The result: score, rank 1-12, the record of the level; confirm goes back to the menu. */
    static void result(int atLeastRight) throws Exception {
        waitScreen(11);
        int game = ((Number) emu.get("currentGame")).intValue() - 400;
        int level = ((Number) emu.get("screen.level")).intValue();
        int score = ((Number) emu.get("screen.score")).intValue();
        assertTrue(((Number) emu.get("screen.correctCount")).intValue() >= atLeastRight);
        // The score is stored as score − 128 in a byte, so 0 to 167 fits: 0 is kept as −128 and
        // 167 as 39.
        assertTrue(score >= 0 && score <= 167);
        for (int n = 0; n < 100 && !(Boolean) emu.get("screen.resultShown"); n++) {
            Thread.sleep(50);
        }
        int rank = ((Number) emu.get("screen.grade")).intValue();
        assertTrue(rank >= 1 && rank <= 12);
        assertEquals(score - 128, ((byte[][]) emu.get("levelBestScores"))[level][game]);
        // Level 1 ranks are stored 13 higher, so rank 5 is kept as 18.
        assertEquals(level == 1 ? rank + 13 : rank, ((byte[]) emu.get("gameLevels"))[game]);
        emu.key(Emulator.FIRE);
        // Some results show state 19 first, which takes one more confirm.
        if (screenState() == 19) {
            emu.key(Emulator.FIRE);
        }
        emu.waitFor(9);
        assertEquals(null, emu.get("screen"));
        assertEquals(6, ((Number) emu.get("mode")).intValue());
    }

    static int screenState() throws Exception {
        Object screen = emu.get("screen");
        // -1 stands for no game screen open.
        return screen == null ? -1 : ((Number) emu.get("screen.state")).intValue();
    }

    static int field(String name) throws Exception {
        return ((Number) emu.get("screen." + name)).intValue();
    }

    /** Waits (at most ten seconds) until the game is in one of the states. */
    static void waitScreen(int... states) throws Exception {
        for (int n = 0; n < 200; n++) {
            int now = screenState();
            for (int s : states) {
                if (s == now) {
                    return;
                }
            }
            if (!Emulator.errors.isEmpty()) {
                throw new AssertionError("game thread failed", Emulator.errors.get(0));
            }
            Thread.sleep(50);
        }
        throw new AssertionError("game state " + screenState() + ", waited for " + java.util.Arrays.toString(states));
    }

    /**
     * Plays one round of the game (or, for 400 and 405, one move), right or wrong, and checks
     * that the game took it as such. Returns when the game has moved on to its feedback.
     */
    static void answer(int game, boolean right) throws Exception {
        // A game that has ended (10 or 11) takes no answer, so callers can repeat answer until the
        // result.
        waitScreen(8, 10, 11);
        if (screenState() != 8) {
            return;
        }
        // The count before the round, to check whether it went up.
        int rank = field("correctCount");
        switch (game) {
            case 400: {
                // two free numbers that add up to 11 and keep the round's goal in reach; a number
                // picked twice never does
                int[] pair = right ? elevenPair((int[][]) emu.get("screen.valueGrid"), new HashSet<>()) : new int[2];
                emu.key('1' + pair[0], '1' + pair[1]);
                waitScreen(right ? new int[] {8, 7} : new int[] {7});
                assertEquals(right ? rank + 1 : rank, field("correctCount"));
                // This returns without the state 6 check below.
                return;
            }
            case 405:
                slidePipes(right);
                return;
            case 407: {
                // The cards are read only once they are shown.
                while ((Boolean) emu.get("screen.hidden")) {
                    Thread.sleep(50);
                }
                byte[] cards = (byte[]) emu.get("screen.cards");
                int card = field("currentCard");
                for (int k = 0; k < cards.length; k++) {
                    // Right presses every card that matches currentCard. Wrong stops after the
                    // first card that does not.
                    if ((cards[k] == card) == right) {
                        emu.key('1' + k);
                        if (!right) {
                            break;
                        }
                    }
                }
                break;
            }
            case 408: {
                int first = field("targetFirst");
                int second = field("targetCount") == 2 ? field("targetSecond") : -1;
                int[] keys = {Emulator.LEFT, Emulator.RIGHT, Emulator.UP, Emulator.DOWN};
                // other is the lowest direction that is not a target, so it always misses.
                int other = 0;
                while (other == first || other == second) {
                    other++;
                }
                emu.key(keys[right ? first : other]);
                // A two-target round needs both keys, in order.
                if (right && second >= 0) {
                    emu.key(keys[second]);
                }
                break;
            }
            case 411: {
                int[] sequence = (int[]) emu.get("screen.sequence");
                int[] keys = {Emulator.UP, Emulator.RIGHT, Emulator.LEFT, Emulator.DOWN};
                if (right) {
                    for (int k = 0; k < field("activeSteps"); k++) {
                        emu.key(keys[sequence[k]]);
                    }
                } else {
                    // The first arrow turned to the next direction, so the first step already
                    // misses.
                    emu.key(keys[(sequence[0] + 1) % 4]);
                }
                break;
            }
            case 412: {
                int[] lanes = (int[]) emu.get("screen.laneMap");
                // The current number's group, whose slot comes from slotOrder at scrollIndex.
                int group = ((int[]) emu.get("screen.slotGroups"))[((int[]) emu.get("screen.slotOrder"))[field("scrollIndex")]];
                int lane = 0;
                // Right takes the first lane of that group, and wrong the first lane of any other
                // group.
                while ((lanes[lane] == group) != right) {
                    lane++;
                }
                // a lane key counts once the number has fully come in
                while (screenState() == 8) {
                    emu.key('1' + lane);
                }
                break;
            }
            case 413: {
                // Column 0 of the row in play gives the way out, as an index into keys.
                int way = ((int[][]) emu.get("screen.table"))[field("puzzleRow")][0];
                int[] keys = {Emulator.DOWN, Emulator.UP, Emulator.LEFT, Emulator.RIGHT};
                emu.key(keys[right ? way : (way + 1) % 4]);
                break;
            }
            default: {
                // one number key: the digit shown, the right weekday or block count, the matching
                // card, the missing number
                int key = game == 404 ? weekdayKey() : game == 406 ? field("correctChoice")
                    : game == 409 ? cardKey() : game == 410 ? field("answer") : field("digit");
                // Wrong never equals the right key. 410 takes the next digit, so 9 gives 0. The
                // others use k % 3 + 1, so 1 gives 2, 3 gives 1 and 7 gives 2.
                int wrong = game == 410 ? (key + 1) % 10 : key % 3 + 1;
                emu.key('0' + (right ? key : wrong));
                break;
            }
        }
        waitScreen(6);
        assertEquals(right ? 1 : 0, field("roundResult"));
        assertEquals(right ? rank + 1 : rank, field("correctCount"));
    }

    /**
     * Make Eleven: the first pair of free cells (as the game numbers them from 0) after which
     * cells 1 and 2 of the top row can still be cleared, searched depth first.
     */
    static int[] elevenPair(int[][] grid, Set<String> seen) {
        // Each grid is searched once, keyed by its printed form, and a grid seen before gives
        // null.
        if (!seen.add(java.util.Arrays.deepToString(grid))) {
            return null;
        }
        List<int[]> free = elevenFree(grid);
        for (int i = 0; i < free.size(); i++) {
            for (int j = i + 1; j < free.size(); j++) {
                int[] a = free.get(i);
                int[] b = free.get(j);
                if (grid[a[0]][a[1]] + grid[b[0]][b[1]] == 11) {
                    // A copy of the four rows, so the search never writes to the game's grid.
                    int[][] after = new int[4][];
                    for (int r = 0; r < 4; r++) {
                        after[r] = grid[r].clone();
                    }
                    after[a[0]][a[1]] = -1;
                    after[b[0]][b[1]] = -1;
                    // The search is done when cells 1 and 2 of the top row are cleared. Otherwise
                    // the pair must lead to a grid that still gets there.
                    if ((after[0][1] == -1 && after[0][2] == -1) || elevenPair(after, seen) != null) {
                        return new int[] {i, j};
                    }
                }
            }
        }
        return null;
    }

    /** SumElevenScreen.releaseSprites: a cell is free once both cells below it are cleared; numbered column by column, bottom first. */
    static List<int[]> elevenFree(int[][] grid) {
        // Rows 0 to 3 hold 3, 4, 5 and 6 cells, and the bottom row is always free.
        boolean[][] free = new boolean[4][6];
        java.util.Arrays.fill(free[3], true);
        for (int r = 2; r >= 0; r--) {
            // Row r has r + 3 cells, and each rests on cells c and c + 1 of the row below.
            for (int c = 0; c < r + 3; c++) {
                if (grid[r + 1][c] == -1 && grid[r + 1][c + 1] == -1 && grid[r][c] != -1) {
                    free[r + 1][c] = free[r + 1][c + 1] = false;
                    free[r][c] = true;
                }
            }
        }
        List<int[]> cells = new ArrayList<>();
        // The order is column by column, bottom row first, and a cell's place in this list is its
        // key number minus 1.
        for (int c = 0; c < 6; c++) {
            for (int r = 3; r >= 0; r--) {
                if (free[r][c] && grid[r][c] != -1) {
                    cells.add(new int[] {r, c});
                }
            }
        }
        return cells;
    }

    static int weekdayKey() throws Exception {
        int[] picks = ((int[][]) emu.get("screen.choiceOrder"))[field("pageIndex")];
        int slot = 0;
        // The key is the slot holding choice 0, plus one, so slot 2 gives key 3.
        while (picks[slot] != 0) {
            slot++;
        }
        return slot + 1;
    }

    static int cardKey() throws Exception {
        int[] flags = (int[]) emu.get("screen.revealedFlags");
        int card = 0;
        // The first card with flag 1 is picked, and card 0 gives key 1.
        while (flags[card] != 1) {
            card++;
        }
        return card + 1;
    }

    /**
     * Pipe Slide: right solves the board (breadth-first over the slides, checked with the game's
     * own rule for a pipe from cell 8 out of cell 0); wrong is a slide that leaves the pipe open.
     */
    static void slidePipes(boolean right) throws Exception {
        int[] cells = ((int[]) emu.get("screen.board")).clone();
        int rank = field("correctCount");
        char[] keys = {'2', '8', '4', '6'};
        if (!right) {
            int d = 0;
            // This takes the first slide that exists and leaves the pipe open. The board check
            // after it ties slide to the game's own move.
            while (slide(cells, d) == null || pipeFlows(slide(cells, d))) {
                d++;
            }
            emu.key(keys[d]);
            assertEquals(java.util.Arrays.toString(slide(cells, d)), java.util.Arrays.toString((int[]) emu.get("screen.board")));
            assertEquals(8, screenState());
            assertEquals(rank, field("correctCount"));
            return;
        }
        // way maps each board reached to its keys from the start. The search is breadth first, so
        // the first flowing board is reached with the fewest keys.
        Map<String, String> way = new HashMap<>();
        ArrayDeque<int[]> todo = new ArrayDeque<>();
        way.put(java.util.Arrays.toString(cells), "");
        todo.add(cells);
        // The search stops as soon as the board at the head of the queue flows.
        while (!pipeFlows(todo.peek())) {
            int[] board = todo.poll();
            for (int d = 0; d < 4; d++) {
                int[] next = slide(board, d);
                if (next != null && !way.containsKey(java.util.Arrays.toString(next))) {
                    way.put(java.util.Arrays.toString(next), way.get(java.util.Arrays.toString(board)) + keys[d]);
                    todo.add(next);
                }
            }
        }
        for (char key : way.get(java.util.Arrays.toString(todo.peek())).toCharArray()) {
            emu.key(key);
        }
        waitScreen(9, 6);
        assertEquals(rank + 1, field("correctCount"));
        assertEquals(1, field("roundResult"));
    }

    /** PuzzleScreen.shiftTile: the neighbour above, below, left or right of the empty cell moves in. */
    static int[] slide(int[] cells, int d) {
        int empty = 0;
        while (cells[empty] != 0) {
            empty++;
        }
        // The board is 3 × 3, row by row, with 0 as the empty cell. With the empty cell at 4,
        // directions 0-3 move in cells 1, 7, 3 and 5. With it at 0, only directions 1 and 3 exist.
        int from = d == 0 ? (empty > 2 ? empty - 3 : -1) : d == 1 ? (empty < 6 ? empty + 3 : -1)
            : d == 2 ? (empty % 3 > 0 ? empty - 1 : -1) : (empty % 3 < 2 ? empty + 1 : -1);
        if (from < 0) {
            return null;
        }
        int[] next = cells.clone();
        next[empty] = next[from];
        next[from] = 0;
        return next;
    }

    /** The pipe rule of PuzzleScreen: pieces 1 end, 2 straight, 3 and 4 left curves, 5 and 6 right curves. */
    static boolean pipeFlows(int[] cells) {
        // The flow enters cell 8 from its right, from a cell 9 off the board.
        int cell = 8;
        int from = 9;
        // Ten steps are more than the nine cells, so a pipe that loops ends false.
        for (int n = 0; n < 10; n++) {
            int piece = cells[cell];
            // An empty cell breaks the pipe, and cell 8 has to take the flow from the right, which
            // only pieces 2 and 5 do.
            if (piece == 0 || (cell == 8 && piece != 2 && piece != 5)) {
                return false;
            }
            // Cell 8 with piece 2 gives a step of −1, because 8 < 9, so the flow goes on to cell
            // 7.
            int step = piece == 2 ? (cell >= from ? 1 : -1) : piece == 1 ? (cell < from ? -3 : 3) : piece == 3 ? (from - cell == 3 ? 1 : 3)
                : piece == 4 ? (cell >= from ? 3 : -1) : piece == 5 ? (cell < from ? -3 : 1) : (cell - from != 3 ? -3 : -1);
            from = cell;
            cell += step;
            // Leaving cell 0 to the left is the way out.
            if (cell == -1 && step == -1) {
                return true;
            }
            // A step right that lands in column 0, or a step left that lands in column 2, has
            // wrapped past a row edge.
            if ((step == 1 && cell % 3 == 0) || (step == -1 && cell % 3 == 2) || cell < 0 || cell > 8) {
                return false;
            }
            int next = cells[cell];
            // The next piece must open toward the side the flow enters by.
            boolean fits = step == 1 ? (next == 2 || next == 4 || next == 6) : step == -1 ? (next == 2 || next == 3 || next == 5)
                : step == 3 ? (next == 1 || next == 5 || next == 6) : (next == 1 || next == 3 || next == 4);
            if (!fits) {
                return false;
            }
        }
        return false;
    }
}
