/*
 * Runs the MIDlet lifecycle: construction stores this instance statically and creates the
 * GameWorld controller, start refreshes it, pause requests a repaint, and destroy stops the
 * canvas.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
   /** The instance of this MIDlet object. */
    public static cMIDlet instance;

    /** The application controller. */
    public static GameWorld controller;

    public cMIDlet()
      {
        instance = this;
        controller = new GameWorld();
    }

    public final void startApp()
      {
            controller.refresh();
}

    public final void pauseApp()
      {
            GameWorld.requestRepaint();

    }

    public final void destroyApp(boolean unconditional)
      {
        GameWorld.stopCanvas();
        // Tells the platform the MIDlet has entered the destroyed state, only once the canvas has
        // been stopped.
        notifyDestroyed();
}
}
