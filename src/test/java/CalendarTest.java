import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;

/** The results calendar (state 15): its five tabs, the month steps and the way back. */
public class CalendarTest {
    /** Picks item number index on the menu page shown (a page may open on the item used last) and confirms it. */
    static void choose(Emulator emu, int... indexes) throws Exception {
        for (int index : indexes) {
            // The cursor is read only after the page has stopped animating, or after two seconds.
            for (int n = 0; n < 40 && Boolean.TRUE.equals(emu.get("timedScreen.animating")); n++) {
                Thread.sleep(50);
            }
            // Each key moves the cursor one item toward index, from either side. The loop ends
            // only when the cursor reaches index.
            while (((Number) emu.get("timedScreen.cursor")).intValue() != index) {
                emu.key(((Number) emu.get("timedScreen.cursor")).intValue() < index ? Emulator.DOWN : Emulator.UP);
            }
            emu.key(Emulator.FIRE);
        }
    }

    @Test
    public void tabsSwitchScrollAndStepMonths() throws Exception {
        Emulator emu = Emulator.newPlayer("Cal", true);
        choose(emu, 1, 0);
        emu.waitFor(15);
        assertEquals(60, emu.get("calendarScreen.mode"));
        // Right cycles through the five tabs and wraps from 64 back to 60.
        for (int mode : new int[] { 61, 62, 63, 64, 60 }) {
            emu.key(Emulator.RIGHT);
            assertEquals(mode, emu.get("calendarScreen.mode"));
        }
        // levels of all fifteen games: more rows than fit, so down and up scroll
        emu.key(Emulator.LEFT);
        assertEquals(64, emu.get("calendarScreen.mode"));
        emu.key(Emulator.DOWN);
        assertEquals(1, emu.get("calendarScreen.rowOffset"));
        // The offset stops at 0, so the second up leaves it there.
        emu.key(Emulator.UP, Emulator.UP);
        assertEquals(0, emu.get("calendarScreen.rowOffset"));
        emu.key(Emulator.LEFT, Emulator.LEFT);
        assertEquals(62, emu.get("calendarScreen.mode"));
        int month = (Integer) emu.get("calendarScreen.month");
        emu.key(Emulator.UP);
        // Months run from 0 to 11 and up steps back one with wrap-around, so month 0 becomes 11.
        assertEquals((month + 11) % 12, emu.get("calendarScreen.month"));
        emu.key(Emulator.DOWN, Emulator.DOWN);
        assertEquals((month + 1) % 12, emu.get("calendarScreen.month"));
        // February 2028 has 29 days: a cell for each after the blank cells before the 1st
        for (int steps = 2028 * 12 + 1 - (Integer) emu.get("calendarScreen.year") * 12 - (Integer) emu.get("calendarScreen.month"); steps != 0; steps -= Integer.signum(steps)) {
            emu.key(steps > 0 ? Emulator.DOWN : Emulator.UP);
        }
        // Blank cells are framed too, so they count on top of the 29.
        assertEquals(29 + (Integer) emu.get("weekdayOffset"), dayCells(emu.pixels()));
        emu.key(Emulator.SOFT_RIGHT).waitFor(9);
        emu.stop();
    }

    /**
     * The day cells drawn: grey frames (0xBCBCBC) round white, found by their top-left corners
     * with the frame's right side in reach along their first white row.
     */
    static int dayCells(int[] pixels) {
        int cells = 0;
        // Rows are 352 pixels wide. k + 352 is the pixel below k, and k + 353 is the one below and
        // to the right, which must be white inside the frame. The bound keeps k + 353 inside the
        // array.
        for (int k = 0; k < pixels.length - 353; k++) {
            // The frame's right side is searched on the row below, from column 2 to column 60 past
            // k.
            int right = k + 354;
            while (right < k + 413 && right < pixels.length - 1 && pixels[right] == 0xFFFFFF) {
                right++;
            }
            if (pixels[k] == 0xBCBCBC && pixels[k + 1] == 0xBCBCBC && pixels[k + 352] == 0xBCBCBC && pixels[k + 353] == 0xFFFFFF
                && pixels[right] == 0xBCBCBC) {
                cells++;
            }
        }
        return cells;
    }

    @Test
    public void theGraphScalesEachPageFromItsFirstPoint() throws Exception {
        // four days (fewer than seven): one page, whose floor comes from its first point, 50
        Emulator emu = daysEarlier(Emulator.newPlayer("Cal", false), 3);
        choose(emu, 1, 0);
        emu.waitFor(15).key(Emulator.RIGHT);
        assertEquals(20, emu.get("calendarScreen.graphFloor"));
        // ten days: the graph opens on the second page (points 7-10, from 120); back on the first, 50 again
        emu = daysEarlier(emu, 6);
        choose(emu, 1, 0);
        emu.waitFor(15).key(Emulator.RIGHT);
        assertEquals(7, emu.get("calendarScreen.pageOffset"));
        assertEquals(90, emu.get("calendarScreen.graphFloor"));
        emu.key(Emulator.UP);
        assertEquals(0, emu.get("calendarScreen.pageOffset"));
        assertEquals(20, emu.get("calendarScreen.graphFloor"));
        emu.stop();
    }

    /**
     * Stops the program and moves its profile's start and saved hour (ints 0 and 4 of part 0)
     * back by days, with 50 memory points from before the start (the int at byte 35) and a
     * memory value of 127 (10 points) on each of its first ten days (part 2); then chooses the
     * profile in the program started again.
     */
    static Emulator daysEarlier(Emulator emu, int days) throws Exception {
        // The program is stopped first, so the stores are edited while it is not running and read
        // again when it starts.
        emu.stop();
        File store = ProfileTest.store(emu, 0, 0);
        byte[] file = Files.readAllBytes(store.toPath());
        ByteBuffer part0 = ProfileTest.record(file);
        // Each day takes 24 off both ints, so three days take 72 off each.
        part0.putInt(0, part0.getInt(0) - days * 24).putInt(16, part0.getInt(16) - days * 24).putInt(35, 50);
        Files.write(store.toPath(), file);
        store = ProfileTest.store(emu, 0, 2);
        file = Files.readAllBytes(store.toPath());
        for (int day = 0; day < 10; day++) {
            ProfileTest.record(file).put(day, (byte) 127);
        }
        Files.write(store.toPath(), file);
        // This goes to the profile list, confirms the profile, then confirms once more to reach
        // the main menu (state 9).
        return ProfileTest.toProfileList(emu).key(Emulator.FIRE).waitFor(27).key(Emulator.FIRE).waitFor(9);
    }
}
