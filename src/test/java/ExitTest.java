import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEntryEndsTheMidlet() {
        GameDriver.start();
        GameDriver.press(GameDriver.UP);
        MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess().keyPressed(GameDriver.FIVE);
        // the run loop stops and destroyApp ends the MIDlet: the host drops its context
        GameDriver.waitUntil("the MIDlet to end", () -> !GameCanvas.running
                && MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
    }
}
