import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the game in MicroEmulator without a window, once for each test class (every class runs in
 * a JVM of its own), and plays it through the canvas's own key handlers.
 */
final class GameDriver {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIVE = 53;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private static GameCanvas game;

    private GameDriver() {
    }

    /** The running game, started on the first call and then left at the title menu. */
    static synchronized GameCanvas start() {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            waitUntil("the canvas is shown", 20000, () -> GameMidlet.instance != null
                    && Display.getDisplay(GameMidlet.instance).getCurrent() instanceof GameCanvas);
            game = (GameCanvas) Display.getDisplay(GameMidlet.instance).getCurrent();
            waitUntil("the title menu", 20000, () -> game.screenState == 1 && game.nextState == 0);
            frames(1);
        }
        return game;
    }

    static void waitUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, 10000, condition);
    }

    /** Waits until the run loop has drawn the given number of whole frames. */
    static void frames(int count) {
        for (int i = 0; i <= count; i++) {
            long seen = game.lastFrameTime;
            waitUntil("a frame", () -> game.lastFrameTime != seen);
        }
    }

    /**
     * Presses a key and releases it once a whole frame has taken it. Keys go through the host's
     * event queue, as the phone's keys do, so they never land in the middle of a frame.
     */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
        display.keyPressed(key);
        frames(1);
        display.keyReleased(key);
        frames(1);
    }

    /** Presses a key and watches for what it shows, such as a notice that stays up three frames. */
    static void pressAndWatch(int key, String what, BooleanSupplier shown) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
        display.keyPressed(key);
        waitUntil(what, shown);
        display.keyReleased(key);
        frames(1);
    }

    static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /** Pages through the text dialog until it closes. */
    static void closeDialog() {
        for (int i = 0; i < 40 && game.messageOpen; i++) {
            press(FIVE);
        }
        waitUntil("the dialog to close", () -> !game.messageOpen);
    }

    /** From the title menu: a new game, through the story page to the first level's map. */
    static void newGame() {
        waitUntil("the title menu", () -> game.screenState == 1 && game.nextState == 0);
        while (game.menuCursor != 0) {
            press(UP);
        }
        press(FIVE);
        waitUntil("the story page", () -> game.nextState == 6);
        press(RIGHT_SOFT);
        waitUntil("the first level's map", () -> game.screenState == 2 && game.nextState == 0);
    }

    /** On the map: one step (or a turn, where the way is shut); returns once the hero stands. */
    static void step(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
        display.keyPressed(key);
        frames(1);
        display.keyReleased(key);
        waitUntil("the step to end", () -> game.walkState == 1 && game.walkStep == 0);
    }

    /** On the map: one step onto a neighbouring cell that is open and holds no object. */
    static void stepAside() {
        int x = game.anchorX;
        int y = game.anchorY;
        for (int key : new int[] {DOWN, UP, RIGHT, LEFT}) {
            int tx = x + (key == RIGHT ? 1 : key == LEFT ? -1 : 0);
            int ty = y + (key == DOWN ? 1 : key == UP ? -1 : 0);
            if (open(tx, ty)) {
                step(key);
                return;
            }
        }
        fail("no open cell beside " + x + "," + y);
    }

    private static boolean open(int x, int y) {
        if (x < 0 || y < 0 || x >= game.mapWidth || y >= game.mapHeight || game.collisionLayer[x][y] == 1) {
            return false;
        }
        for (BattleUnit unit : game.objects) {
            if (unit != null && unit.x == x && unit.y == y) {
                return false;
            }
        }
        return true;
    }

    /** From the map, through the in-game menu's last entry, asked and confirmed, to the title. */
    static void backToTitle() {
        press(LEFT_SOFT);
        while (game.gameMenuCursor != 4) {
            press(DOWN);
        }
        press(FIVE, FIVE);
        waitUntil("the title menu", () -> game.screenState == 1 && game.nextState == 0);
    }
}
