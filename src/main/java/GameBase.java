/*
 * Runs the game's frame loop on its own thread: each pass calls tick under the canvas lock, clears
 * the keys pressed during that tick, repaints and waits for the paint to finish, then sleeps 40
 * ms. Key presses set bits under the same lock, so a tick sees a stable set of keys, and paint
 * shares that lock so a frame is never drawn halfway through a tick. Static helpers serve the
 * texts of one language, resources read from the jar (optionally held in a cache a pack at a
 * time), images kept by handle, one-record stores and MIDI players in five slots. Subclasses
 * supply tick and render.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas under GameCanvas: frame loop, key bits, texts, resources, images,
 * record stores and sound.
 */
public abstract class GameBase extends Canvas implements Runnable
{
    // Id of the text that holds the language code
    public static final int stringKey = 0;
    public static String appVersion;
    public static String dataVersion;
    // Raw key bits: pressedKeys holds the keys pressed since the last tick, downKeys the keys
    // that are down now.
    public static int pressedKeys;
    public static int downKeys;
    // Key layout mode of GameUtils.readKeyFlags; 6 reads every key.
    public static int mode;
    public String recordPrefix = "";
    /**
     * One player per track number; a slot that was never prepared stays null, and stopping or
     * starting it throws an exception that is caught and ignored.
     */
    public Player[] soundPlayers = new Player[5];
    public int[] slotIndexMap = { 0, 1, 2, 3, 4 };
    /**
     * The loop in run keeps going while this is true; GameApp sets it before starting the thread
     * and clears it on pause and destroy.
     */
    public boolean running;
    /**
     * Starts empty, so getString returns an empty string until a language is loaded.
     */
    private static String[] texts = new String[0];
    /**
     * Keys are resource ids as the words of packs.txt, values the bytes read for them.
     */
    private static Hashtable cache = new Hashtable();
    /**
     * A released image leaves a null in its place, so indexes never shift and other handles stay
     * valid.
     */
    private static Vector images = new Vector();

    public abstract void tick();

    public abstract void render(Graphics g);

    /**
     * Synchronized on the same object as the tick block in run, so render never sees a
     * half-finished tick.
     */
    public final synchronized void paint(Graphics g)
    {
        render(g);
    }

    public final void run()
    {
        while (running)
        {
            synchronized (this)
            {
                tick();
                // A press that arrives during tick waits for the lock and lands after this clear,
                // so it is seen by the next tick, not lost.
                pressedKeys = 0;
            }
            // serviceRepaints blocks until paint has run, so each tick's frame is drawn before the
            // sleep.
            repaintAll();
            try
            {
                // The sleep comes on top of tick and paint time, giving at most 25 frames a
                // second.
                Thread.sleep(40);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public final void initialize()
    {
        setFullScreenMode(true);
        mode = 6;
    }

    public final void onStateChange(byte state)
    {
        // Both key sets are cleared so a key pressed or held in the old state does not act in the
        // new one.
        resetKeys();
    }

    public final void resetKeys()
    {
        pressedKeys = 0;
        downKeys = 0;
    }

    public final void repaintAll()
    {
        repaint();
        serviceRepaints();
    }

    public final void exitApp()
    {
        // destroyApp stops the loop and the sound before the platform is told the MIDlet is done.
        GameApp app = (GameApp) GameCanvas.appMidlet;
        app.destroyApp(true);
        app.notifyDestroyed();
    }

    public final void setStrings(String left, String right)
    {
        setTitle(left + right);
    }

    protected void hideNotify()
    {
        // Sound stops whenever the canvas is hidden.
        stopSound();
    }

    // Device key code to raw key bit, in the layout that GameUtils reads
    private int keyBit(int code)
    {
        if (code >= '0' && code <= '9')
        {
            // Digit keys take bits 0-9, e.g. '5' gives 1 << 5 = 32.
            return 1 << (code - '0');
        }
        switch (code)
        {
            case '#':
                return 1024;
            case '*':
                return 2048;
            // Codes -8 and 8 share the same bit.
            case -8:
            case 8:
                return 4096;
            case -6:
                return 16777216;
            case -7:
                return 33554432;
        }
        // Codes not matched above are looked up by game action (bits 16-20); a code with none
        // gives 0, which leaves both key sets unchanged.
        switch (getGameAction(code))
        {
            case LEFT:
                return 65536;
            case RIGHT:
                return 131072;
            case UP:
                return 262144;
            case DOWN:
                return 524288;
            case FIRE:
                return 1048576;
        }
        return 0;
    }

    protected synchronized void keyPressed(int code)
    {
        // The pressed bit stays until the end of the next tick even if the key is released first,
        // so a quick tap is not missed.
        pressedKeys |= keyBit(code);
        downKeys |= keyBit(code);
    }

    protected void keyReleased(int code)
    {
        // Release clears only the held bit; pressedKeys keeps the press for the tick.
        downKeys &= ~keyBit(code);
    }

    // Words of text between separators
    static Vector split(String text, char separator)
    {
        Vector parts = new Vector();
        // Empty text gives no parts; two separators in a row give an empty part, and a trailing
        // separator adds none, e.g. "a,,b," gives "a", "", "b".
        for (int start = 0, end; start < text.length(); start = end + 1)
        {
            if ((end = text.indexOf(separator, start)) < 0)
            {
                end = text.length();
            }
            parts.addElement(text.substring(start, end));
        }
        return parts;
    }

    // Texts: one line "id text" per text id, "\n" marking a line break
    public final void loadLanguage(int language)
    {
        Vector lines = split(new String(readFile("/res/text" + language + ".txt")), '\n');
        // Text ids must be below 1000.
        texts = new String[1000];
        for (int n = 0; n < lines.size(); n++)
        {
            String line = (String) lines.elementAt(n);
            int space = line.indexOf(' ');
            // Lines with no space, or starting with one, are skipped.
            if (space > 0)
            {
                StringBuffer text = new StringBuffer(line.substring(space + 1));
                // Each two-character backslash-n becomes one newline; the buffer shrinks by one,
                // so "a\nb" written with a backslash becomes three characters.
                for (int c = 0; c < text.length() - 1; c++)
                {
                    if (text.charAt(c) == '\\' && text.charAt(c + 1) == 'n')
                    {
                        text.deleteCharAt(c + 1);
                        text.setCharAt(c, '\n');
                    }
                }
                // A later line with the same id replaces the earlier text.
                texts[Integer.parseInt(line.substring(0, space))] = text.toString();
            }
        }
    }

    public static String getString(int id)
    {
        // Out-of-range or unset ids give an empty string.
        if (id < 0 || id >= texts.length || texts[id] == null)
        {
            return "";
        }
        return texts[id];
    }

    // Resources: one file per id. A pack is a line of packs.txt: its number, then its ids.
    private static byte[] readFile(String name)
    {
        try
        {
            // A missing resource makes the stream null; the resulting exception is caught and null
            // is returned, as for any read error.
            InputStream in = GameBase.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;)
            {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static Vector packIds(int pack)
    {
        // packs.txt is read and split again on every call.
        Vector lines = split(new String(readFile("/res/packs.txt")), '\n');
        for (int n = 0; n < lines.size(); n++)
        {
            Vector ids = split((String) lines.elementAt(n), ' ');
            // The first word is the pack number, compared as text.
            if (ids.elementAt(0).equals(String.valueOf(pack)))
            {
                ids.removeElementAt(0);
                return ids;
            }
        }
        return new Vector();
    }

    public static void loadSet(int pack)
    {
        Vector ids = packIds(pack);
        for (int n = 0; n < ids.size(); n++)
        {
            // The cache key is the id word as written in packs.txt; loadResource looks it up as
            // String.valueOf(id), so only ids written in that form are found.
            cache.put(ids.elementAt(n), readFile("/res/" + ids.elementAt(n)));
        }
    }

    public static void releaseSet(int pack)
    {
        Vector ids = packIds(pack);
        for (int n = 0; n < ids.size(); n++)
        {
            // An id in two loaded packs leaves the cache when either is released.
            cache.remove(ids.elementAt(n));
        }
    }

    public static void clearCache()
    {
        cache.clear();
    }

    // The pack that holds resource id, or -1 when it stands alone
    public static int packOf(int id)
    {
        Vector lines = split(new String(readFile("/res/packs.txt")), '\n');
        for (int n = 0; n < lines.size(); n++)
        {
            Vector ids = split((String) lines.elementAt(n), ' ');
            // The search starts after the first word, so a pack whose own number equals id does
            // not match.
            if (ids.indexOf(String.valueOf(id), 1) > 0)
            {
                return Integer.parseInt((String) ids.elementAt(0));
            }
        }
        return -1;
    }

    public static byte[] loadResource(int id)
    {
        byte[] data = (byte[]) cache.get(String.valueOf(id));
        // Uncached resources are read from the jar again on every call.
        return data != null ? data : readFile("/res/" + id);
    }

    public static int readInt(byte[] data, int offset)
    {
        // Big-endian; the first byte keeps its sign, so bytes 00 FF 00 00 give 0xFF0000 and a
        // first byte of FF gives a negative value.
        return data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    // Images: a handle is an index into the image list
    public static Image loadImage(int id)
    {
        byte[] data = loadResource(id);
        return Image.createImage(data, 0, data.length);
    }

    public static int createImage(int id, int unused, int palette, int count, boolean mutable)
    {
        // Only id is used; each call adds a new image, even for an id already loaded.
        images.addElement(loadImage(id));
        return images.size() - 1;
    }

    public static int allocId(int id, int unused, int count, boolean mutable)
    {
        return createImage(id, unused, -1, count, mutable);
    }

    public static int imageSize(int handle, int unused, int frame, int axis)
    {
        Image image = (Image) images.elementAt(handle);
        // Axis 0 gives the width, any other axis the height; frame is not used.
        return axis == 0 ? image.getWidth() : image.getHeight();
    }

    public static void drawImage(Graphics g, int handle, int unused, int x, int y, int anchor)
    {
        g.drawImage((Image) images.elementAt(handle), x, y, anchor);
    }

    public static void releaseImage(int handle)
    {
        images.setElementAt(null, handle);
    }

    // Record stores: one record in store recordPrefix + (index + 1)
    public final byte[] loadBytes(int index)
    {
        try
        {
            // Index 0 opens store recordPrefix + "1"; the store is not created, so a missing one
            // ends in the catch and gives null.
            RecordStore store = RecordStore.openRecordStore(recordPrefix + (index + 1), false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public final boolean saveBytes(byte[] data, int index)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(recordPrefix + (index + 1), true);
            // A new store gets its first record, which takes id 1; after that record 1 is
            // overwritten.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // Sound: track n plays /res/snd<n>.mid
    public final void preparePlayer(int track)
    {
        try
        {
            // realize loads the track ahead of play; on failure the slot keeps what it held.
            soundPlayers[track] = Manager.createPlayer(GameBase.class.getResourceAsStream("/res/snd" + track + ".mid"), "audio/midi");
            soundPlayers[track].realize();
        }
        catch (Exception e)
        {
        }
    }

    public final void playSlot(int slot, int unused, int loop)
    {
        // Every slot is stopped first, so only one track plays at a time.
        stopSound();
        try
        {
            // loop 1 repeats without end (-1); any other value plays once.
            soundPlayers[slot].setLoopCount(loop == 1 ? -1 : 1);
            soundPlayers[slot].start();
        }
        catch (Exception e)
        {
        }
    }

    public final void stopSound()
    {
        for (int n = 0; n < soundPlayers.length; n++)
        {
            try
            {
                soundPlayers[n].stop();
            }
            catch (Exception e)
            {
            }
        }
    }
}
