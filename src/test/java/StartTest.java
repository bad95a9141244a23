import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start: notice, intro, then the first run's language and sound questions, title and profile list. */
public class StartTest {
    @Test
    public void firstRunReachesTheProfileList() throws Exception {
        Emulator emu = Emulator.start();
        emu.waitFor(1).waitFor(50).waitFor(2);
        emu.key(Emulator.FIRE).waitFor(4);
        emu.key(Emulator.DOWN, Emulator.FIRE).waitFor(6, 7, 8).waitFor(8);
        assertEquals(false, emu.get("soundOn"));
        // State 19 is the profile list, the state where toProfileList in ProfileTest also ends.
        emu.key(Emulator.FIRE).waitFor(19);
        emu.stop();
    }

    @Test
    public void newPlayerReachesTheMainMenu() throws Exception {
        Emulator emu = Emulator.newPlayer("Ann", false);
        assertEquals("Ann", ((String[]) emu.get("playerNames"))[0]);
        emu.stop();
    }
}
