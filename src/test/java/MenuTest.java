import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The in-game menu that the left soft key opens on the map. */
public class MenuTest {

    private static GameCanvas game;

    @BeforeClass
    public static void startGame() {
        game = GameDriver.start();
    }

    @Test
    public void returnHelpAndBackToTheTitleAfterOneQuestion() {
        GameDriver.newGame();
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, game.nextState);
        pick(0);
        assertEquals(0, game.nextState);

        GameDriver.press(GameDriver.LEFT_SOFT);
        pick(3);
        assertEquals(5, game.nextState);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, game.textPage);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, game.nextState);
        assertEquals(0, game.textPage);

        // the first press only asks; the right soft key takes the question back
        pick(4);
        assertTrue(game.confirmQuit);
        assertEquals(2, game.screenState);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(game.confirmQuit);
        assertEquals(2, game.nextState);
        pick(4);
        GameDriver.press(GameDriver.FIVE);
        assertEquals(1, game.screenState);
        assertEquals(0, game.nextState);
    }

    @Test
    public void savedLevelCellAndPartyComeBackFromTheMenuAndFromTheTitle() {
        GameDriver.newGame();
        GameDriver.press(GameDriver.LEFT_SOFT);
        // nothing is saved yet in this run's in-memory store
        pickAndSee(2, "the no-progress notice", () -> game.hasProgress == 0);
        assertEquals(2, game.nextState);

        pickAndSee(1, "the saved notice", () -> game.saveNoticeOn);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, game.nextState);
        // play after the save, which loading has to undo: a step, a wound, experience, a herb eaten
        stepAside();
        game.partyStats[0][2] = 20;
        game.partyExp[0] = 12;
        game.itemCounts[0][0] = 9;

        GameDriver.press(GameDriver.LEFT_SOFT);
        pick(2);
        GameDriver.waitUntil("the saved map", () -> game.screenState == 2 && game.nextState == 0);
        assertSaved();

        stepAside();
        GameDriver.press(GameDriver.LEFT_SOFT);
        pick(4);
        GameDriver.press(GameDriver.FIVE);
        assertEquals(1, game.screenState);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("继续游戏", game.titleMenuItems[game.menuCursor]);
        GameDriver.press(GameDriver.FIVE);
        GameDriver.waitUntil("the saved map", () -> game.screenState == 2 && game.nextState == 0);
        assertSaved();

        // a map may be up to 255 cells wide and high, so a saved cell can run past a signed byte
        game.anchorX = 130;
        game.anchorY = 200;
        GameDriver.press(GameDriver.LEFT_SOFT);
        pickAndSee(1, "the saved notice", () -> game.saveNoticeOn);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        game.anchorX = 5;
        game.anchorY = 6;
        GameDriver.press(GameDriver.LEFT_SOFT);
        pick(2);
        GameDriver.waitUntil("the saved map", () -> game.screenState == 2 && game.nextState == 0);
        assertEquals(130, game.anchorX);
        assertEquals(200, game.anchorY);

        GameDriver.press(GameDriver.LEFT_SOFT);
        pick(4);
        GameDriver.press(GameDriver.FIVE);
    }

    private static void assertSaved() {
        assertEquals(1, game.currentLevel);
        assertEquals(5, game.anchorX);
        assertEquals(6, game.anchorY);
        assertEquals(0, game.partyExp[0]);
        assertEquals(10, game.itemCounts[0][0]);
        assertEquals(30, game.partyStats[0][2]);
    }

    /** Moves the menu cursor to the entry and confirms it. */
    private static void pick(int entry) {
        for (int i = 0; i < 5 && game.gameMenuCursor != entry; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(entry, game.gameMenuCursor);
        GameDriver.press(GameDriver.FIVE);
    }

    /** Confirms the entry and watches for a notice that stays up only three frames. */
    private static void pickAndSee(int entry, String what, BooleanSupplier notice) {
        for (int i = 0; i < 5 && game.gameMenuCursor != entry; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.pressAndWatch(GameDriver.FIVE, what, notice);
        GameDriver.frames(3);
    }

    /** One step, with no random battle, onto a neighbouring cell that is open and holds no object. */
    private static void stepAside() {
        game.encounterSteps = 0;
        int x = game.anchorX;
        int y = game.anchorY;
        GameDriver.stepAside();
        assertTrue(game.anchorX != x || game.anchorY != y);
    }
}
