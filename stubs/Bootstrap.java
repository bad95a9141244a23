import javax.microedition.lcdui.Alert;

/**
 * Stand-in for the host portal library's bootstrap: the host's alert (none here), its ready flag
 * and its navigator. The navigator has no portal pages, so entering a screen returns to the game
 * at once, from the host's own thread as a real host does when its page closes.
 * Not part of this program.
 */
public final class Bootstrap
{
    public static final Bootstrap app = new Bootstrap();
    public static final Bootstrap navigator = app;
    public static boolean ready;

    public Alert alert;

    public void enterScreen(int screen, Object argument)
    {
        new Thread()
        {
            public void run()
            {
                AppHost.instance.listener.refresh();
            }
        }.start();
    }
}
