/*
 * MIDlet entry point whose constructor publishes itself and one GameScreen through static fields;
 * each lifecycle callback forwards to GameScreen.
 */
import javax.microedition.midlet.MIDlet;

public class GloftMI3 extends MIDlet {

	public GloftMI3() {
		GloftMI3.instance = this;
		game = new GameScreen();
	}

	public final void startApp() {
		GloftMI3.game.flushRepaint();
	}

	public final void pauseApp() {
		GameScreen.requestRepaint();
	}

	public final void destroyApp(boolean unconditional) {
		GameScreen.pauseGame();
		// Tells the application manager the MIDlet is destroyed, after the game call returns.
		notifyDestroyed();
	}

	public static GloftMI3 instance = null;

	public static GameScreen game = null;

}
