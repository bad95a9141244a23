import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet under GameMidlet: creates the game once, shows its canvas and runs the frame loop
 * until the game exits.
 */
public abstract class GameApp extends MIDlet
{
    public GameCanvas canvas;

    public abstract void init();

    protected void startApp()
    {
        // init() must set canvas. It runs only on the first start, so a resume keeps the game as
        // it was.
        if (canvas == null)
        {
            init();
        }
        Display.getDisplay(this).setCurrent(canvas);
        // After pauseApp the old frame thread leaves its loop, so a resume starts a new one.
        if (!canvas.running)
        {
            canvas.running = true;
            new Thread(canvas).start();
        }
    }

    protected void pauseApp()
    {
        canvas.running = false;
        canvas.stopSound();
    }

    protected void destroyApp(boolean unconditional)
    {
        canvas.running = false;
        canvas.stopSound();
    }
}
