import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameCanvas. _instance is set before GameCanvas is first touched, since
 * its class initializer reads the SiteURL property through it; _bTerminated ends the canvas thread.
 */
public final class M extends MIDlet {

	public static M _instance;
	public static boolean _bTerminated;
	private GameCanvas canvas;

	public M() {
		_instance = this;
	}

	protected void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp() {
	}

	/**
	 * Declared without a throws clause: GameCanvas calls it directly to quit.
	 */
	protected void destroyApp(boolean unconditional) {
		_bTerminated = true;
		notifyDestroyed();
	}
}
