import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts GameMidlet the way the README does, in a headless MicroEmulator loaded by a class loader
 * of its own, so that a test can start the program again on the same record stores. Keys go in
 * as MicroEmulator key codes; the game's fields are read by name.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    /**
     * It is filled from the game's threads and read from the test thread, so it is synchronized.
     */
    static final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());

    static {
        // This is set before any program starts, so waitFor fails on the first error from any
        // thread instead of timing out.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
    }

    final File home;
    private final String[] descriptorLines;
    private final ClassLoader loader;
    private final Object display;

    /** A fresh player: empty record stores. */
    static Emulator start(String... descriptorLines) throws Exception {
        return new Emulator(Files.createTempDirectory("emuhome").toFile(), descriptorLines);
    }

    Emulator(File home, String... descriptorLines) throws Exception {
        this.home = home;
        this.descriptorLines = descriptorLines;
        // This is set before the emulator starts. restart reuses home, and that is how the same
        // record stores are found again.
        System.setProperty("user.home", home.getPath());
        File jad = new File(home, "GameMidlet.jad");
        List<String> lines = new ArrayList<>(Files.readAllLines(new File("src/main/resources/GameMidlet.jad").toPath()));
        for (String line : descriptorLines) {
            // A given line replaces every line with the same key, which is the text up to and
            // including the colon. A line without a colon has an empty key and removes every
            // earlier line.
            lines.removeIf(old -> old.startsWith(line.substring(0, line.indexOf(':') + 1)));
            lines.add(line);
        }
        Files.write(jad.toPath(), lines);
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // The parent skips the class path, so this loader loads the game and MicroEmulator afresh,
        // with their own static state for each Emulator.
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        // The screen size here matches the 352 × 416 image that paint and pixels use.
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) new String[] {
            "--rms", "file", "--usesystemclassloader", "--resizableDevice", "352", "416",
            "--propertiesjad", jad.getAbsolutePath(), "GameMidlet"});
        Object access = loader.loadClass("org.microemu.MIDletBridge").getMethod("getMIDletAccess").invoke(null);
        display = loader.loadClass("org.microemu.MIDletAccess").getMethod("getDisplayAccess").invoke(access);
        // Waits up to five seconds for the first displayable, which canvas, get and set go
        // through.
        for (int n = 0; n < 100 && canvas() == null; n++) {
            Thread.sleep(50);
        }
    }

    /**
     * A fresh program taken as a player does through the first run (English, no sound, with the
     * notice screen's 4-6-8-2 unlocking every game when asked) to a new profile at the main menu.
     */
    static Emulator newPlayer(String name, boolean unlockAll, String... descriptorLines) throws Exception {
        Emulator emu = start(descriptorLines);
        emu.waitFor(1);
        if (unlockAll) {
            emu.type("4682");
        }
        emu.waitFor(2).key(FIRE).waitFor(4).key(DOWN, FIRE).waitFor(8).key(FIRE).waitFor(19);
        emu.key(FIRE).waitFor(22).key(FIRE).waitFor(23).typeName(name).key(FIRE).waitFor(24);
        emu.key(FIRE).waitFor(46).key(FIRE).waitFor(9);
        return emu;
    }

    /** Types letters by multi-tap on the digit keys, waiting out the tap time between letters of one key. */
    Emulator typeName(String name) throws Exception {
        // Position 0 in each string is one tap, so 'A' on key 2 takes four taps. Characters on no
        // key are skipped.
        String[] keys = { " ", ".-", "abcABC", "defDEF", "ghiGHI", "jklJKL", "mnoMNO", "pqrsPQRS", "tuvTUV", "wxyzWXYZ" };
        char last = 0;
        for (char c : name.toCharArray()) {
            for (int digit = 0; digit < keys.length; digit++) {
                int taps = keys[digit].indexOf(c) + 1;
                if (taps > 0) {
                    // Two letters on the same key in a row need the pause, else their taps run
                    // into one letter. "Ann" waits before its second n.
                    if (last == '0' + digit) {
                        Thread.sleep(1100);
                    }
                    for (int n = 0; n < taps; n++) {
                        key('0' + digit);
                    }
                    last = (char) ('0' + digit);
                }
            }
        }
        return this;
    }

    /** The same record stores, the program started again. */
    Emulator restart() throws Exception {
        stop();
        return new Emulator(home, descriptorLines);
    }

    void stop() throws Exception {
        set("running", false);
        // The program gets 200 ms after running is cleared before destroyApp is called.
        Thread.sleep(200);
        Object access = loader.loadClass("org.microemu.MIDletBridge").getMethod("getMIDletAccess").invoke(null);
        loader.loadClass("org.microemu.MIDletAccess").getMethod("destroyApp", boolean.class).invoke(access, true);
    }

    Object canvas() throws Exception {
        return loader.loadClass("org.microemu.DisplayAccess").getMethod("getCurrent").invoke(display);
    }

    /**
     * Presses and releases a key once a menu has stopped moving, lets a few frames run, then
     * paints the screen, failing when painting does.
     */
    Emulator key(int... codes) throws Exception {
        for (int code : codes) {
            // timedScreen is checked first, because a path through a null field reads an instance
            // field with no object and fails.
            for (int n = 0; n < 40 && get("timedScreen") != null && Boolean.TRUE.equals(get("timedScreen.animating")); n++) {
                Thread.sleep(50);
            }
            call(display, "keyPressed", code);
            // The key is held for 60 ms, and the 140 ms after release let frames run before the
            // paint.
            Thread.sleep(60);
            call(display, "keyReleased", code);
            Thread.sleep(140);
            paint();
        }
        return this;
    }

    Object paint() throws Exception {
        Object canvas = canvas();
        Class<?> image = loader.loadClass("javax.microedition.lcdui.Image");
        Object screen = image.getMethod("createImage", int.class, int.class).invoke(null, 352, 416);
        Object graphics = image.getMethod("getGraphics").invoke(screen);
        try {
            // The game's exception arrives wrapped; its cause is rethrown with the state, so a
            // drawing error fails the test that caused it.
            canvas.getClass().getMethod("paint", loader.loadClass("javax.microedition.lcdui.Graphics")).invoke(canvas, graphics);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new AssertionError("painting failed in state " + state(), e.getCause());
        }
        return screen;
    }

    /** Paints the screen and returns its colours (0xRRGGBB), row by row. */
    int[] pixels() throws Exception {
        int[] rgb = new int[352 * 416];
        loader.loadClass("javax.microedition.lcdui.Image").getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
            .invoke(paint(), rgb, 0, 352, 0, 0, 352, 416);
        for (int k = 0; k < rgb.length; k++) {
            // getRGB puts alpha in the top byte, which is masked off so pixels compare with
            // 0xRRGGBB.
            rgb[k] &= 0xFFFFFF;
        }
        return rgb;
    }

    Emulator type(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            // Digits go in as character codes, so '4' is key code 52.
            key(c);
        }
        return this;
    }

    private void call(Object target, String name, int code) throws Exception {
        loader.loadClass("org.microemu.DisplayAccess").getMethod(name, int.class).invoke(target, code);
    }

    int state() throws Exception {
        return ((Number) get("screenState")).intValue();
    }

    /** Waits until the game is in one of the states, or fails after ten seconds. */
    Emulator waitFor(int... states) throws Exception {
        for (int n = 0; n < 200; n++) {
            // The state is checked before the errors, so a state that has already been reached
            // still passes.
            int now = state();
            for (int s : states) {
                if (s == now) {
                    return this;
                }
            }
            if (!errors.isEmpty()) {
                throw new AssertionError("game thread failed", errors.get(0));
            }
            Thread.sleep(50);
        }
        throw new AssertionError("state " + state() + ", waited for " + java.util.Arrays.toString(states));
    }

    Object get(String path) throws Exception {
        Object target = canvas();
        Class<?> type = loader.loadClass("GameCanvas");
        for (String name : path.split("\\.")) {
            // A null value on the path falls back to its declared type, so only static fields can
            // be read past it.
            Field field = field(target == null ? type : target.getClass(), name);
            target = field.get(target);
            type = field.getType();
        }
        return target;
    }

    void set(String name, Object value) throws Exception {
        field(loader.loadClass("GameCanvas"), name).set(canvas(), value);
    }

    Object call(String name) throws Exception {
        return loader.loadClass("GameCanvas").getMethod(name).invoke(canvas());
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees one class only, so each superclass is tried in turn, and private
        // fields are opened too.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
