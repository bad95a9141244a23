import javax.microedition.lcdui.Display;

/**
 * Stand-in for the host portal library's listener interface: the calls the host makes into the
 * game. Not part of this program.
 */
public interface AppListener
{
    String getLanguage();

    String getProperty(String name);

    Display getDisplay();

    void refresh();

    void openUrl(String url);
}
