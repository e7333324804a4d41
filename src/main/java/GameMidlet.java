import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the one GameCanvas and shows it.
 */
public final class GameMidlet extends MIDlet {

    /** The running MIDlet; GameCanvas reads resources through it and ends the run with it. */
    public static GameMidlet instance;

    private GameCanvas canvas;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
