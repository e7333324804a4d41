import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The map jobs on the shipped levels. A new game starts at cell 5,6 of level 1 facing down, with a
 * pillar at 4,6, an arch at 6,6, the door out at 6,5, the elder sister at 5,8, a junior at 6,7, a
 * monkey at 5,4 and, along row 6, the spot 8,6 where the master at 12,6 calls the hero over.
 */
public class MapTest {

    private static GameCanvas game;

    @BeforeClass
    public static void startGame() {
        game = GameDriver.start();
    }

    /** Every test starts a new game from the title, with random encounters off. */
    @Before
    public void newGame() {
        if (game.screenState == 2) {
            GameDriver.closeDialog();
            GameDriver.waitUntil("the script to end", () -> !game.dialogOpen);
            GameDriver.backToTitle();
        }
        GameDriver.newGame();
        game.encounterSteps = 0;
    }

    @Test
    public void wallStopsTheHeroWhoStillTurnsAndTheCameraFollowsHim() {
        int boardX = game.boardX;
        walk(GameDriver.LEFT);
        assertEquals(5, game.anchorX);
        assertEquals(4, game.facing);
        walk(GameDriver.RIGHT);
        // under the arch, whose overlay is drawn over the hero
        assertEquals(6, game.anchorX);
        assertEquals(2, game.collisionLayer[6][6]);
        assertEquals(boardX + 1, game.boardX);
    }

    @Test
    public void sisterTalksPageByPageSetsHerFlagAndJoins() {
        walk(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIVE);
        assertTrue(game.messageOpen);
        assertEquals("玉英，师父命我随你下山，一路上互相照应。", game.dialogText);
        assertEquals(1, game.messageIcon);
        GameDriver.press(GameDriver.FIVE);
        assertTrue(game.messageOpen);
        assertEquals(1, game.messagePage);
        GameDriver.press(GameDriver.FIVE);
        GameDriver.waitUntil("her second line", () -> game.messageOpen);
        assertEquals("我们这就出发吧！", game.dialogText);
        assertEquals(0, game.partyStats[1][0]);
        GameDriver.closeDialog();
        GameDriver.waitUntil("the script to end", () -> !game.dialogOpen);
        assertEquals(1, game.dataFlags[10]);
        assertEquals(1, game.partyStats[1][0]);
    }

    @Test
    public void juniorIsNoLongerMetOnceTheSisterHasSpoken() {
        walk(GameDriver.DOWN, GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIVE);
        assertEquals("雯莲师姐在找你呢。", game.dialogText);
        GameDriver.closeDialog();
        walk(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIVE);
        GameDriver.closeDialog();
        GameDriver.waitUntil("the sister's script to end", () -> !game.dialogOpen);
        walk(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIVE);
        assertFalse(game.messageOpen);
        assertFalse(game.dialogOpen);
    }

    @Test
    public void doorsLeadLevelByLevelAndTheLastBackToTheTitle() {
        walk(GameDriver.RIGHT, GameDriver.UP);
        for (int level = 2; level <= 9; level++) {
            GameDriver.waitUntil("the curtain", () -> game.nextState == 3 || game.nextState == 4);
            assertEquals(level, game.currentLevel);
            GameDriver.waitUntil("the curtain to open", () -> game.nextState == 0);
            assertEquals(5, game.anchorX);
            assertEquals(6, game.anchorY);
            // the battle background: level 3 paints block 2.cb, the others 1.cb
            assertEquals(11, game.blockWidth);
            assertEquals(level == 3 ? 3 : 2, game.blockMap[10][12]);
            game.encounterSteps = 0;
            GameDriver.step(GameDriver.DOWN);
            GameDriver.step(GameDriver.DOWN);
        }
        // level 9's door leads to level 10, which is the title
        GameDriver.waitUntil("the title", () -> game.screenState == 1 && game.nextState == 0);
    }

    @Test
    public void monkeyFightsAfterItsWarningAndTheWinIsReported() {
        walk(GameDriver.UP);
        GameDriver.press(GameDriver.FIVE);
        assertEquals("一只山猴扑了过来！", game.dialogText);
        GameDriver.closeDialog();
        GameDriver.waitUntil("the command menu", () -> game.screenState == 3 && game.nextState == 1);
        assertEquals(3, game.enemyStats[0][0]);
        assertEquals(0, game.enemyStats[1][0]);
        GameDriver.press(GameDriver.FIVE);
        assertEquals(4, game.nextState);
        GameDriver.press(GameDriver.FIVE);
        GameDriver.waitUntil("the report", () -> game.messageOpen && game.nextState == 7);
        assertTrue(game.dialogText, game.dialogText.startsWith("战斗获胜！"));
        GameDriver.closeDialog();
        GameDriver.waitUntil("the map", () -> game.screenState == 2 && !game.dialogOpen);
    }

    @Test
    public void masterCallsTheHeroWhoIsWalkedUpToHerAndSheTalks() {
        walk(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals("玉英，过来一下。", game.dialogText);
        GameDriver.closeDialog();
        GameDriver.waitUntil("the master's words", () -> game.messageOpen);
        assertEquals("你的身世，是时候告诉你了。", game.dialogText);
        assertEquals(11, game.anchorX);
        assertEquals(6, game.anchorY);
        assertEquals(3, game.facing);
        GameDriver.closeDialog();
    }

    @Test
    public void aStepMeetsTheLevelsEnemies() {
        game.encounterSteps = 1000;
        walk(GameDriver.DOWN);
        assertEquals(3, game.screenState);
        assertEquals(3, game.enemyStats[0][0]);
        // attack with the hero until the report, which brings him back to the map
        for (int i = 0; i < 100 && game.screenState == 3 && !game.messageOpen; i++) {
            GameDriver.press(GameDriver.FIVE);
        }
        GameDriver.closeDialog();
        GameDriver.waitUntil("the map", () -> game.screenState == 2);
    }

    /** Steps, each followed by a frame so that the step's outcome is in place. */
    private static void walk(int... keys) {
        for (int key : keys) {
            GameDriver.step(key);
            GameDriver.frames(1);
        }
    }
}
