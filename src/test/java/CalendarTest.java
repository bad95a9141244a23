import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The results calendar (state 15): its five tabs, the month steps and the way back. */
public class CalendarTest {
    /** Picks item number index on the menu page shown (a page may open on the item used last) and confirms it. */
    static void choose(Emulator emu, int... indexes) throws Exception {
        for (int index : indexes) {
            for (int n = 0; n < 40 && Boolean.TRUE.equals(emu.get("timedScreen.animating")); n++) {
                Thread.sleep(50);
            }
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
        for (int mode : new int[] { 61, 62, 63, 64, 60 }) {
            emu.key(Emulator.RIGHT);
            assertEquals(mode, emu.get("calendarScreen.mode"));
        }
        // levels of all fifteen games: more rows than fit, so down and up scroll
        emu.key(Emulator.LEFT);
        assertEquals(64, emu.get("calendarScreen.mode"));
        emu.key(Emulator.DOWN);
        assertEquals(1, emu.get("calendarScreen.rowOffset"));
        emu.key(Emulator.UP, Emulator.UP);
        assertEquals(0, emu.get("calendarScreen.rowOffset"));
        emu.key(Emulator.LEFT, Emulator.LEFT);
        assertEquals(62, emu.get("calendarScreen.mode"));
        int month = (Integer) emu.get("calendarScreen.month");
        emu.key(Emulator.UP);
        assertEquals((month + 11) % 12, emu.get("calendarScreen.month"));
        emu.key(Emulator.DOWN, Emulator.DOWN);
        assertEquals((month + 1) % 12, emu.get("calendarScreen.month"));
        emu.key(Emulator.SOFT_RIGHT).waitFor(9);
        emu.stop();
    }
}
