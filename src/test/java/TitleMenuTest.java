import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class TitleMenuTest {

    private static GameCanvas game;

    @BeforeClass
    public static void startGame() {
        game = GameDriver.start();
    }

    @Test
    public void splashGivesWayToTheTitleMenu() {
        // the splash loaded the sprites on its way and the title menu is up, its cursor on the first entry
        assertNotNull(game.backgroundImage);
        assertNotNull(game.arrowImage);
        assertNotNull(game.borderImage);
        assertEquals(1, game.screenState);
        assertEquals(0, game.nextState);
        assertEquals("开始游戏", game.itemNames2[game.menuCursor]);
    }
}
