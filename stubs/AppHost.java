/**
 * Stand-in for the host portal library's host: it keeps the game's listener. Not part of this
 * program.
 */
public final class AppHost
{
    public static final AppHost instance = new AppHost();

    public AppListener listener;

    public void setListener(AppListener listener)
    {
        this.listener = listener;
    }
}
