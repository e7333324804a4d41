/*
 * Drives the title menu through GameDriver key presses and reads the canvas fields to check the
 * splash outcome, cursor wrapping, the continue notice and help paging. One GameCanvas is started
 * once and shared by every test with no reset between them, so each test that moves the cursor
 * brings it back to the first entry before ending.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class TitleMenuTest {

    private static GameCanvas game;

    @BeforeClass
    public static void startGame() {
        game = GameDriver.start();
    }

    @Test
    public void splashGivesWayToTheTitleMenu() {
        // the splash loaded the sprites on its way and the title menu is up, its cursor on the first entry
        assertNotNull(game.roleImage);
        assertNotNull(game.fightBackImage);
        assertNotNull(game.titleImage);
        assertEquals(1, game.screenState);
        assertEquals(0, game.nextState);
        assertEquals("开始游戏", game.titleMenuItems[game.menuCursor]);
    }

    @Test
    public void cursorWrapsOverTheFiveEntriesBothWays() {
        // From the first entry, UP wraps to the last entry and DOWN wraps back.
        GameDriver.press(GameDriver.UP);
        assertEquals("退出游戏", game.titleMenuItems[game.menuCursor]);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("开始游戏", game.titleMenuItems[game.menuCursor]);
    }

    @Test
    public void continueWithNoSavedGameShowsTheNoticeAndStays() {
        GameDriver.press(GameDriver.DOWN);
        // hasProgress reads 0 while the notice is shown, and the wait below expects it back at 1
        // once it passes.
        GameDriver.pressAndWatch(GameDriver.FIVE, "the no-progress notice", () -> game.hasProgress == 0);
        GameDriver.waitUntil("the notice to pass", () -> game.hasProgress == 1);
        assertEquals(1, game.screenState);
        assertEquals(0, game.nextState);
        GameDriver.press(GameDriver.UP);
    }

    @Test
    public void helpPagesForwardAndBackAndTheRightSoftKeyReturns() {
        // Two DOWNs reach the third entry, which opens help as state 3.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIVE);
        assertEquals(3, game.nextState);
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
        // the help text stops at its third page
        assertEquals(2, game.textPage);
        GameDriver.press(GameDriver.UP);
        assertEquals(1, game.textPage);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, game.nextState);
        assertEquals(0, game.textPage);
        // Returns the cursor from the third entry to the first for the tests that follow.
        GameDriver.press(GameDriver.UP, GameDriver.UP);
    }
}
