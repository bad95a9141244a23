import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;

/**
 * MIDlet entry point. Wires the game canvas to the midlet and exposes the
 * platform services through {@link AppListener}.
 */
public class GameMidlet extends GameApp implements AppListener {

    /** Registers as listener, then creates the canvas and hooks it to the midlet. */
    @Override
    public final void init() {
        // The listener is registered before the canvas exists, so platform callbacks may arrive
        // while canvas is still null.
        AppHost.instance.setListener(this);
        
		try {
            // The static instance is assigned before the constructor runs so code reached from
            // GameCanvas() can already find this midlet.
            GameCanvas.appMidlet = this;
            canvas = new GameCanvas();
            canvas.midlet = this;
        } catch (Exception ignored) {
        }
    }

    @Override
    public final String getLanguage() {
        // The code "sap" is reported as "pt"; any other value is returned unchanged.
        return GameBase.getString(GameCanvas.stringKey).equals("sap") ? "pt" : 
			GameBase.getString(GameCanvas.stringKey);
    }
    
    @Override
    public final String getProperty(String propName) {
        return this.getAppProperty(propName);
    }
    
    @Override
    public final Display getDisplay() {
        return Display.getDisplay(this);
    }
    
    @Override
    public final void refresh() {
		canvas.repaintAll();
    }
	
    @Override
    public final void openUrl(String url) {
        try {
			// If the device cannot open the URL, nothing happens and no error is reported.
			this.platformRequest(url);
        } catch (ConnectionNotFoundException ignored) {
        }
    }

}
