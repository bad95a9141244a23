import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The daily training (main menu, training page, item 301): today's list, then the three dealt
 * games in a row, each to its result, then the day's summary and calendars back to the menu; the
 * day is recorded.
 */
public class DailyTrainingTest {
    @After
    public void stopProgram() throws Exception {
        // Stops the shared program, so a later test class starts one of its own.
        GamesTest.stopProgram();
    }

    @Test
    public void threeDealtGamesInARowRecordTheDay() throws Exception {
        Emulator emu = GamesTest.emu = Emulator.newPlayer("Bob", false);
        // These are read before the training starts, and the games must come in this order.
        int[] dealt = (int[]) emu.get("dealtCards");
        int day = ((Number) emu.get("dayIndex")).intValue();
        emu.key(Emulator.FIRE);
        // Only down is pressed, so the cursor has to start at or above item 1.
        while (((Number) emu.get("timedScreen.cursor")).intValue() != 1) {
            emu.key(Emulator.DOWN);
        }
        emu.key(Emulator.FIRE).waitFor(12);
        for (int n = 0; n < 3; n++) {
            assertEquals(dealt[n], ((Number) emu.get("currentGame")).intValue());
            // Mode is 0 for the day's first game and 1 for the two after it.
            assertEquals(n == 0 ? 0 : 1, GamesTest.field("mode"));
            if (n == 0) {
                GamesTest.waitScreen(15);
                emu.key(Emulator.FIRE);
            }
            GamesTest.waitScreen(1);
            emu.key(Emulator.FIRE);
            if (n == 0) {
                GamesTest.scrollHelp();
            }
            GamesTest.help();
            // the game counts as today's from its start
            assertEquals(n + 1, gamesDone(emu, day));
            GamesTest.answer(dealt[n], false);
            while (GamesTest.screenState() != 10 && GamesTest.screenState() != 11) {
                GamesTest.answer(dealt[n], true);
            }
            GamesTest.waitScreen(11);
            emu.key(Emulator.FIRE);
            if (n < 2) {
                // continue with the next game
                GamesTest.waitScreen(23);
                emu.key(Emulator.FIRE);
                emu.waitFor(12);
                GamesTest.waitScreen(1);
            }
        }
        // the day's summary, its grade and the three calendars, then the menu
        for (int state : new int[] {21, 22, 16, 17, 18}) {
            GamesTest.waitScreen(state);
            emu.key(Emulator.FIRE);
        }
        emu.waitFor(9);
        assertEquals(null, emu.get("screen"));
        assertEquals(6, ((Number) emu.get("mode")).intValue());
        assertEquals(3, gamesDone(emu, day));
        // Two days share a byte with four bits each, and bit 3 of the day's half marks the day
        // done. Day 5 is byte 2, bit 7.
        assertTrue((((byte[]) emu.get("dayFlagsA"))[day / 2] & 1 << 3 + day % 2 * 4) != 0);
        for (String values : new String[] {"dayValuesA", "dayValuesB", "dayValuesC"}) {
            assertTrue(java.lang.reflect.Array.getInt(emu.get(values), day) > 0);
        }
    }

    /** GameCanvas.countFlagBits(1): the day's three game bits in dayFlagsC. */
    static int gamesDone(Emulator emu, int day) throws Exception {
        // An odd day reads the high half, shifted down by 4. Bits 0-2 are the three games, so
        // 0b011 counts 2.
        int bits = ((byte[]) emu.get("dayFlagsC"))[day / 2] >> day % 2 * 4;
        return (bits & 1) + (bits >> 1 & 1) + (bits >> 2 & 1);
    }
}
