import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;

/** Profiles: the name entry and its checks, the avatar, the profile list, switching, deleting, the saved day. */
public class ProfileTest {
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, RIGHT = Emulator.RIGHT, FIRE = Emulator.FIRE;
    static final int BACK = Emulator.CLEAR, SOFT_LEFT = Emulator.SOFT_LEFT, SOFT_RIGHT = Emulator.SOFT_RIGHT;

    static String typed(Emulator emu) throws Exception {
        return emu.get("inputField.text").toString();
    }

    /** The program started again on a stopped one's record stores, through the sound question to the profile list. */
    static Emulator toProfileList(Emulator stopped) throws Exception {
        // Reusing the stopped emulator's home keeps its record stores, so the program starts again
        // on the saved profiles.
        Emulator emu = new Emulator(stopped.home);
        // Same key path as StartTest's first run from state 4 on; state 19 is the profile list.
        return emu.waitFor(4).key(DOWN, FIRE).waitFor(8).key(FIRE).waitFor(19);
    }

    /**
     * The record store of a slot's part, as MicroEmulator keeps it: the record's bytes are its
     * last ones, after their length.
     */
    static File store(Emulator emu, int slot, int part) {
        // Four stores per slot, numbered from 1: slot 0 part 0 is BC3_1.rs, and slot 1 part 3 is
        // BC3_8.rs.
        return new File(emu.home, ".microemulator/suite-null/BC3_" + (slot * 4 + part + 1) + ".rs");
    }

    static ByteBuffer record(byte[] file) {
        // Takes the first offset whose preceding big-endian int equals the number of bytes left;
        // starting at 4 leaves room for that int.
        for (int at = 4; at < file.length; at++) {
            if (ByteBuffer.wrap(file).getInt(at - 4) == file.length - at) {
                // The slice shares the file's array, so put and putInt on it change the bytes that
                // are later written back.
                return ByteBuffer.wrap(file, at, file.length - at).slice();
            }
        }
        throw new AssertionError("no record");
    }

    @Test
    public void newProfileTurnsAwayBadNamesAndIsListedAfterRestart() throws Exception {
        Emulator emu = Emulator.newPlayer("Ann", false);
        // Settings, Player, Switch player, Yes
        emu.key(DOWN, DOWN, FIRE);
        MenuTest.page(emu, 500).key(DOWN, DOWN, FIRE);
        MenuTest.page(emu, 1300).key(FIRE);
        MenuTest.page(emu, 1500).key(DOWN, FIRE).waitFor(19);
        emu.key(DOWN, FIRE).waitFor(22).key(FIRE).waitFor(23);
        // no name, a name slot 1 has, a refused name
        emu.key(FIRE);
        // An empty name is not accepted: the entry stays in state 23.
        assertEquals(23, emu.state());
        // A name another slot holds leads to state 41, and back returns to the entry.
        emu.typeName("Ann").key(FIRE).waitFor(41).key(BACK).waitFor(23);
        emu.typeName("admin").key(FIRE).waitFor(24);
        assertEquals(false, emu.get("nameAvailable"));
        emu.key(FIRE);
        // On a refused name, FIRE does not go on.
        assertEquals(24, emu.state());
        emu.key(BACK).waitFor(23);
        // letters by multi-tap, one by one; Backspace takes the last one away
        emu.key('2', '2');
        assertEquals("b", typed(emu));
        emu.key('6');
        assertEquals("bm", typed(emu));
        emu.key(BACK);
        assertEquals("b", typed(emu));
        emu.key('6', '6', '6');
        assertEquals("bo", typed(emu));
        // An available name passes from state 24 to the avatar, state 46.
        emu.key(FIRE).waitFor(24).key(FIRE).waitFor(46);
        // avatar: type 1, hair 1
        emu.key(RIGHT, DOWN, RIGHT, FIRE).waitFor(9);
        assertEquals(0x11, ((int[]) emu.get("packedFields"))[1]);
        emu.stop();
        emu = toProfileList(emu);
        // The new player took the first empty slot, 1; slot 2 stays null.
        assertArrayEquals(new String[] {"Ann", "bo", null}, (String[]) emu.get("playerNames"));
        assertEquals(0x11, ((int[]) emu.get("packedFields"))[1]);
        // The second entry is bo, so choosing it makes slot 1 current.
        emu.key(DOWN, FIRE).waitFor(27).key(FIRE).waitFor(9);
        assertEquals(1, emu.get("currentSlot"));
        emu.stop();
    }

    @Test
    public void deletingEmptiesTheSlotAndForgetsTheMenuPath() throws Exception {
        Emulator emu = Emulator.newPlayer("Ann", false);
        // a menu path is kept: Train, Free training, a game's level page
        emu.key(FIRE);
        MenuTest.page(emu, 300).key(DOWN, DOWN, FIRE);
        MenuTest.page(emu, 400).key(RIGHT, FIRE);
        MenuTest.page(emu, 600).key(BACK);
        MenuTest.page(emu, 400).key(BACK);
        MenuTest.page(emu, 300).key(BACK);
        // Settings, Player, Delete player: No, then Yes
        MenuTest.page(emu, 200).key(DOWN, DOWN, FIRE);
        MenuTest.page(emu, 500).key(DOWN, DOWN, FIRE);
        MenuTest.page(emu, 1300).key(DOWN, FIRE);
        // The first choice on page 1400 is No, which goes back to page 1300.
        MenuTest.page(emu, 1400).key(FIRE);
        MenuTest.page(emu, 1300).key(FIRE);
        MenuTest.page(emu, 1400).key(DOWN, FIRE).waitFor(19);
        assertNull(((String[]) emu.get("playerNames"))[0]);
        // Deleting also removes the slot's first record store file.
        assertFalse(store(emu, 0, 0).exists());
        // a new player starts at the top of the menu
        emu.key(FIRE).waitFor(22).key(FIRE).waitFor(23).typeName("Bo").key(FIRE).waitFor(24).key(FIRE).waitFor(46);
        emu.key(FIRE).waitFor(9);
        MenuTest.page(emu, 200);
        emu.stop();
    }

    @Test
    public void aSavedDayLaterThanTheClockAsksForAReset() throws Exception {
        Emulator emu = Emulator.newPlayer("Ann", false);
        emu.stop();
        // the saved hour (int 4 of part 0) two days ahead of the clock
        byte[] file = Files.readAllBytes(store(emu, 0, 0).toPath());
        ByteBuffer part0 = record(file);
        // Int 4 starts at byte 16; adding 48 to the hour count puts it two days ahead.
        int now = part0.getInt(16);
        part0.putInt(16, now + 48);
        Files.write(store(emu, 0, 0).toPath(), file);
        emu = toProfileList(emu);
        emu.key(FIRE).waitFor(17);
        // OK does nothing here; the left soft key resets the slot
        emu.key(FIRE);
        assertEquals(17, emu.state());
        emu.key(SOFT_LEFT).waitFor(27);
        // The double overload with delta 1 lets the clock pass into the next hour between the two
        // reads.
        assertEquals(now, record(Files.readAllBytes(store(emu, 0, 0).toPath())).getInt(16), 1);
        assertEquals("Ann", ((String[]) emu.get("playerNames"))[0]);
        emu.key(FIRE).waitFor(9);
        emu.stop();
    }

    @Test
    public void ninetyTwoDaysLaterTheHistoryMovesByThreeDays() throws Exception {
        Emulator emu = Emulator.newPlayer("Ann", false);
        emu.stop();
        // part 0: started and saved 92 days ago, with 5 memory points already dropped
        byte[] file = Files.readAllBytes(store(emu, 0, 0).toPath());
        ByteBuffer part0 = record(file);
        // Ints 0 and 16 both move back by 92 * 24 = 2208 hours, so the gap between start and save
        // is unchanged.
        part0.putInt(0, part0.getInt(0) - 92 * 24);
        part0.putInt(16, part0.getInt(16) - 92 * 24);
        part0.putInt(35, 5);
        Files.write(store(emu, 0, 0).toPath(), file);
        // part 1: day 5 played (flags in the high nibble of byte 2); part 2: memory values of days 0 and 5
        file = Files.readAllBytes(store(emu, 0, 1).toPath());
        record(file).put(2, (byte) 0x30);
        Files.write(store(emu, 0, 1).toPath(), file);
        file = Files.readAllBytes(store(emu, 0, 2).toPath());
        record(file).put(0, (byte) 26).put(5, (byte) 39);
        Files.write(store(emu, 0, 2).toPath(), file);
        // part 3: the story board's first piece three steps on
        file = Files.readAllBytes(store(emu, 0, 3).toPath());
        record(file).put(4, (byte) 3);
        Files.write(store(emu, 0, 3).toPath(), file);
        emu = toProfileList(emu);
        emu.key(FIRE).waitFor(27);
        // 92 days on, the history moves by 3 days: day index 92 becomes 89.
        assertEquals(89, emu.get("dayIndex"));
        byte[] values = (byte[]) emu.get("dayValuesA");
        // Day 5's value moves to index 2, and index 5 is emptied.
        assertEquals(39, values[2]);
        assertEquals(0, values[5]);
        byte[] flags = (byte[]) emu.get("dayFlagsC");
        // Two days per byte: day 5's flags, in the high nibble of byte 2, land as day 2 in the low
        // nibble of byte 1.
        assertEquals(0x03, flags[1]);
        assertEquals(0, flags[2]);
        // day 0's 2 points join the 5 already dropped
        assertEquals(7, emu.get("sumA"));
        assertEquals(3, ((int[]) emu.get("dayScores"))[0]);
        // the shift saves every part again: the story's progress is kept
        assertEquals(3, record(Files.readAllBytes(store(emu, 0, 3).toPath())).get(4));
        emu.stop();
    }
}
