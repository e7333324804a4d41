import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The party screens that the right soft key opens on the map. */
public class PartyTest {

    private static GameCanvas game;

    @BeforeClass
    public static void startGame() {
        game = GameDriver.start();
    }

    @Before
    public void newGame() {
        GameDriver.newGame();
    }

    @After
    public void backToTheTitle() {
        if (game.messageOpen) {
            GameDriver.closeDialog();
        }
        for (int i = 0; i < 4 && game.nextState != 0; i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
        GameDriver.backToTitle();
    }

    @Test
    public void carouselTurnsAndTheStatsTabsOpenTheirScreens() {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, game.nextState);
        assertEquals(0, game.subScreen);
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(2, game.activeUnit);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, game.activeUnit);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(2, game.activeUnit);
        // a member who has not joined shows no stats
        GameDriver.press(GameDriver.FIVE);
        assertEquals(0, game.subScreen);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIVE);
        assertEquals(1, game.subScreen);

        // the tabs turn both ways, and the front one opens its screen
        int[] screenOfTab = {2, 3, 5};
        for (int key : new int[] {GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.LEFT}) {
            int tab = game.tabIndex;
            GameDriver.press(key);
            assertEquals((tab + (key == GameDriver.LEFT ? 1 : 2)) % 3, game.tabIndex);
            GameDriver.press(GameDriver.FIVE);
            assertEquals(screenOfTab[game.tabIndex], game.subScreen);
            GameDriver.press(GameDriver.RIGHT_SOFT);
            assertEquals(1, game.subScreen);
        }
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, game.subScreen);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, game.nextState);
    }

    @Test
    public void equipmentGoesOnWithItsBonusComesOffAndKeepsToItsSlot() {
        openTab(0);
        assertEquals(2, game.subScreen);
        // body slot, second item of the list: the robe (19), defence +1
        GameDriver.press(GameDriver.FIVE, GameDriver.DOWN, GameDriver.FIVE);
        assertTrue(game.dialogText.endsWith("装备上清心禅衣"));
        GameDriver.closeDialog();
        assertEquals(19, game.partyStats[0][20]);
        assertEquals(8, game.partyStats[0][7]);
        assertEquals(0, game.itemCounts[19][0]);

        // the sword, now first in the list, belongs in the hand
        GameDriver.press(GameDriver.FIVE, GameDriver.FIVE);
        assertEquals("凤鸣剑不能装在此位置！", game.dialogText);
        GameDriver.closeDialog();
        assertEquals(19, game.partyStats[0][20]);
        assertEquals(8, game.partyStats[0][6]);
        assertEquals(1, game.itemCounts[12][0]);

        // past the sword and the boots lies the take-off row
        GameDriver.press(GameDriver.FIVE, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIVE);
        assertTrue(game.dialogText.endsWith("卸下清心禅衣\n"));
        GameDriver.closeDialog();
        assertEquals(0, game.partyStats[0][20]);
        assertEquals(7, game.partyStats[0][7]);
        assertEquals(1, game.itemCounts[19][0]);
    }

    @Test
    public void herbHealsUpToTheMaximumAndQuestItemsFollowTheUsableOnes() {
        // a wound to heal, and a quest item as an event would give
        game.partyStats[0][2] = 25;
        game.itemCounts[35][0] = 1;
        openTab(1);
        assertEquals(3, game.subScreen);
        GameDriver.press(GameDriver.FIVE);
        assertEquals("李玉英使用了一个馒头", game.dialogText);
        GameDriver.closeDialog();
        assertEquals(30, game.partyStats[0][2]);
        assertEquals(9, game.itemCounts[0][0]);

        // below the herb and the liquorice the list scrolls on to the quest item, which is not used
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(1, game.itemCursor);
        assertEquals(1, game.itemScroll);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, game.itemScroll);
        GameDriver.press(GameDriver.FIVE);
        assertFalse(game.messageOpen);
        assertEquals(1, game.itemCounts[35][0]);
        assertEquals(3, game.subScreen);
    }

    @Test
    public void skillsListOnlyTheLearnedOnes() {
        // the first two skills, learned at levels 5 and 14
        game.partyStats[0][23] = 1;
        game.partyStats[0][24] = 1;
        openTab(2);
        assertEquals(5, game.subScreen);
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(1, game.skillCursor);
        GameDriver.press(GameDriver.UP);
        assertEquals(0, game.skillCursor);
        // on the map a skill is only shown, not used
        GameDriver.press(GameDriver.FIVE);
        assertFalse(game.messageOpen);
        assertEquals(5, game.subScreen);
    }

    /** From the map, through the hero's stats screen to the screen of the given tab. */
    private static void openTab(int tab) {
        GameDriver.press(GameDriver.RIGHT_SOFT, GameDriver.FIVE);
        for (int i = 0; i < 3 && game.tabIndex != tab; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIVE);
    }
}
