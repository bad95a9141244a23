import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The online jobs (register a nickname, send scores, re-validate, rankings) against the stand-in
 * server started in-process, and their error path with no server.
 */
public class OnlineTest {
    /**
     * One server serves every test in the class, so each test registers its own nickname (ann,
     * bea, cid, dan, eve).
     */
    private static HttpServer server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        server = OnlineServer.start(port);
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server at once, without a grace period for open exchanges.
        server.stop(0);
    }

    @Test
    public void registersANicknameAfterRefusingATooShortOne() throws Exception {
        // on a later start, where no name entry has come before
        Emulator emu = restarted(player(port));
        emu.key(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE).waitFor(28);
        // Two letters are too short. The refusal text is entry 321 of text0.txt.
        emu.typeName("ab").key(Emulator.FIRE).waitFor(29);
        assertEquals(text(321), shown(emu));
        emu.key(Emulator.SOFT_RIGHT).waitFor(28);
        register(emu, "ann");
        assertEquals("ann", emu.get("playerName"));
        assertTrue(shown(emu).contains(emu.get("answerText") + "."));
        emu.stop();
    }

    @Test
    public void sendsScoresWithTheCodeAfterRefusingAWrongOne() throws Exception {
        Emulator emu = player(port);
        emu.key(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE).waitFor(28);
        register(emu, "bea");
        String code = (String) emu.get("answerText");
        // A wrong code first, which must leave codeMatched false before the real code is typed.
        emu.key(Emulator.FIRE).waitFor(35).type("0000").key(Emulator.FIRE).waitFor(37);
        assertEquals(false, emu.get("codeMatched"));
        emu.key(Emulator.SOFT_RIGHT).waitFor(35).type(code).key(Emulator.FIRE).waitFor(37);
        assertEquals(true, emu.get("codeMatched"));
        assertTrue(shown(emu).contains(code));
        emu.key(Emulator.FIRE).waitFor(9);
        emu.stop();
    }

    @Test
    public void revalidationAfterARestartAnswersWithTheCode() throws Exception {
        Emulator emu = player(port);
        emu.key(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE).waitFor(28);
        register(emu, "cid");
        String code = (String) emu.get("answerText");
        emu.key(Emulator.SOFT_RIGHT).waitFor(9);
        emu = restarted(emu);
        // Two DOWNs here and one in the error test: the count depends on where the menu cursor
        // sits after the restart.
        revalidate(emu, 2);
        assertEquals(true, emu.get("codeMatched"));
        assertTrue(shown(emu).contains(code));
        emu.key(Emulator.FIRE).waitFor(9);
        emu.stop();
    }

    @Test
    public void rankingShowsTheSentScoresInOrder() throws Exception {
        // Twelve other players send their scores as their own programs would
        for (int n = 1; n <= 12; n++) {
            // The second line of the reply is the code the server issued for that name.
            String code = request("f=other" + n + "&f=secret&c=10,13,1").split("\n")[1];
            // Values vary with n. For n = 12 the fields are 6, 2, 12, 12, 1, 1, 128, 120, 128,
            // 240. other6 gets the highest first value, 1 + 6 % 7 = 7.
            request("f=other" + n + "&f=" + code + "&f=" + (1 + n % 7) + "&f=" + n % 5 + "&f=" + n + "&f=" + n
                + "&f=1&f=1&f=" + (128 + n % 3) + "&f=" + 10 * n + "&f=" + (128 + n % 4) + "&f=" + 20 * n + "&c=11,3,1");
        }
        Emulator emu = player(port);
        emu.key(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE).waitFor(28);
        register(emu, "dan");
        emu.key(Emulator.FIRE).waitFor(35).type((String) emu.get("answerText")).key(Emulator.FIRE).waitFor(37);
        emu.key(Emulator.FIRE).waitFor(9);
        openRanking(emu);
        emu.key(Emulator.FIRE);
        // Tab 0, top list: rows of name and 4 values after the own rank, own values and count
        assertEquals(0, emu.get("quizScreen.stage"));
        // Tab 0 has 5 cells per row, and the other tabs have 3.
        assertTopList(emu, 5);
        emu.paint();
        // With count 5, items[5] holds the row count and items[6] the name of the top row.
        assertEquals("other6", ((String[]) emu.get("quizScreen.items"))[6]);
        // The ten rows scroll down to the last one and no further
        emu.key(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        // However many DOWNs are pressed, the offset stops at 11 minus the visible rows.
        assertEquals(11 - (int) emu.get("quizScreen.pageRows"), emu.get("quizScreen.offset"));
        // Around me: the own rank (last, with no scores) and the ranks above it
        emu.key(Emulator.FIRE);
        String[] items = (String[]) emu.get("quizScreen.items");
        // Twelve others plus dan, who sent no scores, puts dan last at rank 13.
        assertEquals("13", items[0]);
        // 56 = 6 + 10 rows of 5 cells. dan's name follows at 56 + 26 = 82.
        int near = 6 + 5 * 10;
        assertEquals("5", items[near]);
        assertEquals("9", items[near + 1]);
        assertEquals("dan", items[near + 6 * 4 + 2]);
        for (int tab = 1; tab <= 3; tab++) {
            emu.key(Emulator.RIGHT);
            assertEquals(tab, emu.get("quizScreen.stage"));
            assertTopList(emu, 3);
            emu.paint();
        }
        // Tab 3 pages: 1 the normal, 3 the advanced levels
        emu.key('3');
        assertEquals(1, emu.get("quizScreen.kind"));
        assertTopList(emu, 3);
        emu.paint();
        emu.key(Emulator.SOFT_RIGHT).waitFor(9);
        emu.stop();
    }

    @Test
    public void withTheServerStoppedEachJobShowsTheErrorAndReturnsToTheMenu() throws Exception {
        // Nothing listens on this port, so every job fails with text 334.
        int down = freePort();
        Emulator emu = player(down);
        emu.key(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE).waitFor(28);
        emu.typeName("eve").key(Emulator.FIRE).waitFor(31);
        assertEquals(text(334), shown(emu));
        emu.key(Emulator.SOFT_RIGHT).waitFor(28).key(Emulator.SOFT_RIGHT).waitFor(9);
        openRanking(emu);
        assertEquals(text(334), shown(emu));
        emu.key(Emulator.SOFT_RIGHT).waitFor(9);
        // Registered while a server runs there, then the server stops
        HttpServer running = OnlineServer.start(down);
        emu.key(Emulator.DOWN, Emulator.FIRE).waitFor(28);
        register(emu, "eve");
        running.stop(0);
        emu.key(Emulator.FIRE).waitFor(35).type((String) emu.get("answerText")).key(Emulator.FIRE).waitFor(37);
        assertEquals(text(334), shown(emu));
        emu.key(Emulator.SOFT_RIGHT).waitFor(35).key(Emulator.SOFT_RIGHT).waitFor(9);
        emu.key(Emulator.SOFT_RIGHT);
        revalidate(emu, 1);
        assertEquals(text(334), shown(emu));
        emu.key(Emulator.SOFT_RIGHT).waitFor(9);
        emu.stop();
    }

    private static Emulator player(int port) throws Exception {
        return Emulator.newPlayer("Pat", false, url(port));
    }

    /** The program started again on the same records, through the sound question and the greeting to the menu. */
    private static Emulator restarted(Emulator before) throws Exception {
        Emulator emu = before.restart();
        emu.waitFor(4).key(Emulator.DOWN, Emulator.FIRE).waitFor(8).key(Emulator.FIRE).waitFor(19);
        return emu.key(Emulator.FIRE).waitFor(27).key(Emulator.FIRE).waitFor(9);
    }

    private static String url(int port) {
        return "Online-Url: http://localhost:" + port + "/online";
    }

    /** From the nickname entry: types the nickname and waits for the answer. */
    private static void register(Emulator emu, String nick) throws Exception {
        emu.typeName(nick).key(Emulator.FIRE).waitFor(31);
        assertEquals(true, emu.get("codeMatched"));
    }

    /** From the main menu, downs lines above settings: settings, player page, item 1302. */
    private static void revalidate(Emulator emu, int downs) throws Exception {
        for (int n = 0; n < downs; n++) {
            emu.key(Emulator.DOWN);
        }
        emu.key(Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        emu.key(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE).waitFor(34);
    }

    /** From the results page with the cursor on the send item: the ranking screen, its answer shown. */
    private static void openRanking(Emulator emu) throws Exception {
        emu.key(Emulator.UP, Emulator.FIRE).waitFor(49);
        // Waits up to 5 s for stage 6 and returns without failing. The assertions that follow
        // catch a screen that never arrived.
        for (int n = 0; n < 100 && !Integer.valueOf(6).equals(emu.get("quizScreen.stage")); n++) {
            Thread.sleep(50);
        }
    }

    /**
     * The top list of the shown table: after the own rank and values, at index count, the number
     * of rows, then rows of a name and the values (count cells), ten of them, ordered by the first.
     */
    private static void assertTopList(Emulator emu, int count) throws Exception {
        String[] items = (String[]) emu.get("quizScreen.items");
        assertEquals("10", items[count]);
        for (int r = 1; r < 10; r++) {
            // Each row's first value may not exceed the one above. For count 5 and r = 1,
            // items[12] is compared with items[7].
            assertTrue(Integer.parseInt(items[count + r * count + 2]) <= Integer.parseInt(items[count + r * count + 2 - count]));
        }
    }

    /** The text the screen shows, once it has been painted. */
    private static String shown(Emulator emu) throws Exception {
        emu.paint();
        // Whitespace runs collapse to single spaces, so wrapped screen lines compare equal to the
        // one-line text.
        return String.join(" ", (String[]) emu.get("menuView.lines")).replaceAll("\\s+", " ").trim();
    }

    private static String text(int id) throws Exception {
        // A relative path, so tests must run from the project root.
        for (String line : Files.readAllLines(Paths.get("src/main/resources/res/text0.txt"))) {
            // The trailing space keeps id 32 from matching a line for 321.
            if (line.startsWith(id + " ")) {
                return line.substring(line.indexOf(' ') + 1);
            }
        }
        throw new AssertionError("no text " + id);
    }

    private static String request(String query) throws Exception {
        try (InputStream in = new URL("http://localhost:" + port + "/online?" + query).openStream()) {
            // The "\A" delimiter makes next() return the whole body. An empty body throws
            // NoSuchElementException.
            return new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes before the server binds to
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
