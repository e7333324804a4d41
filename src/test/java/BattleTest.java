import java.util.Arrays;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Random battles on the first map. Each one is started by a step with encounterSteps at 1000, so
 * the step always meets enemies, and with GameCanvas.random seeded, so the number of enemies and
 * every later roll (escape, an enemy's second strike, drops) come out the same on every run.
 */
public class BattleTest {

    private static GameCanvas game;

    @BeforeClass
    public static void startGame() {
        game = GameDriver.start();
    }

    @After
    public void backToTheTitle() {
        // a test that failed midway leaves its battle or dialog open: fight it out for the next test
        for (int i = 0; i < 30 && (game.screenState == 3 || game.messageOpen); i++) {
            if (game.messageOpen) {
                GameDriver.closeDialog();
            } else if (game.nextState == 1) {
                attack();
            } else if (game.nextState >= 2 && game.nextState <= 4) {
                GameDriver.press(GameDriver.RIGHT_SOFT);
            } else {
                GameDriver.frames(1);
            }
        }
        if (game.screenState == 2) {
            GameDriver.waitUntil("the map", () -> game.nextState == 0);
            GameDriver.backToTitle();
        }
    }

    @Test
    public void victoryGivesExperienceOnceADropAndTheThirdSkillAtLevel23() {
        GameDriver.newGame();
        // a long-played hero: level 22, three points (one enemy's worth) short of level 23
        game.partyStats[0][1] = 22;
        game.partyExp[0] = game.expTable[21] - 3;
        // seed 2: one enemy, and its first drop (a herb) is rolled
        stepIntoBattle(2);
        attack();
        GameDriver.waitUntil("the victory message", () -> game.messageOpen);
        assertEquals("战斗获胜！获得馒头,得到3点经验值！李玉英等级上升至23级！李玉英学会圣火咆哮！", game.dialogText);
        assertEquals(game.expTable[21], game.partyExp[0]);
        assertEquals(23, game.partyStats[0][1]);
        assertEquals(1, game.partyStats[0][25]);
        // ten herbs from the start, and the one dropped
        assertEquals(11, game.itemCounts[0][0]);
        GameDriver.closeDialog();
        // settled once: no second helping of experience on the way back to the map
        GameDriver.waitUntil("the map", () -> game.screenState == 2 && game.nextState == 0);
        assertEquals(game.expTable[21], game.partyExp[0]);
    }

    @Test
    public void herbAndSkillInBattleWhileTheEnemiesHitBack() {
        GameDriver.newGame();
        // wounded, with energy left for one use of the first skill (its cost, partyStats[0][26], is 6)
        game.partyStats[0][2] = 5;
        game.partyStats[0][3] = 6;
        game.partyStats[0][23] = 1;
        // seed 12: two enemies, neither strikes twice in a turn
        stepIntoBattle(12);

        // a herb, the first item of the list, on the hero, the only member
        choose(1);
        assertEquals(2, game.nextState);
        GameDriver.press(GameDriver.FIVE);
        assertEquals(4, game.nextState);
        assertEquals(0, game.targetCursor);
        GameDriver.press(GameDriver.FIVE);
        assertEquals(9, game.itemCounts[0][0]);
        waitForTheRound();
        // +10 from the herb, then 1 from each enemy (attack 3 on defence 7 still hurts 1)
        assertEquals(13, game.partyStats[0][2]);

        // the first skill on the first enemy: 25 * 4 / 20 = 5 fells it (3), and takes all 6 energy
        choose(2);
        assertEquals(3, game.nextState);
        GameDriver.press(GameDriver.FIVE, GameDriver.FIVE);
        waitForTheRound();
        assertEquals(0, game.partyStats[0][3]);
        assertEquals(0, game.enemyStats[0][1]);
        assertEquals(12, game.partyStats[0][2]);

        // no energy left for it: refused, and the hero attacks instead
        choose(2);
        GameDriver.press(GameDriver.FIVE);
        assertEquals("精力不足", game.dialogText);
        GameDriver.closeDialog();
        assertEquals(3, game.nextState);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        attack();
        GameDriver.waitUntil("the victory message", () -> game.messageOpen);
        assertTrue(game.dialogText.startsWith("战斗获胜！"));
        GameDriver.closeDialog();
    }

    @Test
    public void escapeFailsOnceAndLeavesTheMenuThenSucceedsInTheNextBattle() {
        GameDriver.newGame();
        // seed 2: one enemy, and the escape roll misses
        stepIntoBattle(2);
        choose(3);
        assertEquals(3, game.screenState);
        assertEquals(1, game.nextState);
        assertFalse(game.escaped);
        // one try a battle: up from the top now wraps to 武功, the escape entry is gone
        GameDriver.press(GameDriver.UP);
        assertEquals(2, game.battleMenuCursor);
        attack();
        GameDriver.waitUntil("the victory message", () -> game.messageOpen);
        GameDriver.closeDialog();
        GameDriver.waitUntil("the map", () -> game.screenState == 2 && game.nextState == 0);

        // seed 21: one enemy, and the escape roll hits
        stepIntoBattle(21);
        choose(3);
        GameDriver.waitUntil("the map", () -> game.screenState == 2 && game.nextState == 0);
        assertTrue(game.escaped);
    }

    @Test
    public void turnsFollowSpeedAndResetGivesBackAnItemButNotASkill() {
        GameDriver.newGame();
        // the second member has joined, faster than the hero (speed 5); the hero knows her first skill
        game.partyStats[1][0] = 1;
        game.partyStats[1][8] = 9;
        game.partyStats[0][23] = 1;
        // seed 2: one enemy (speed 2)
        stepIntoBattle(2);
        assertArrayEquals(new byte[] {1, 0, 10}, Arrays.copyOf(game.turnOrder, game.turnCount));

        // the hero reserves her skill (action 23); the second member steps back to her with 重置
        choose(2);
        GameDriver.press(GameDriver.FIVE, GameDriver.FIVE);
        assertEquals(1, game.activeUnit);
        choose(4);
        assertEquals(0, game.activeUnit);
        assertEquals(0, game.itemCounts[23][0]);

        // a herb reserved instead is given back by 重置
        choose(1);
        GameDriver.press(GameDriver.FIVE, GameDriver.FIVE);
        assertEquals(1, game.activeUnit);
        assertEquals(9, game.itemCounts[0][0]);
        choose(4);
        assertEquals(0, game.activeUnit);
        assertEquals(10, game.itemCounts[0][0]);

        attack();
        attack();
        GameDriver.waitUntil("the victory message", () -> game.messageOpen);
        GameDriver.closeDialog();
    }

    @Test
    public void resetInTheMonkeysFixedBattleStepsBackToTheHeroAndRollsNoEscape() {
        GameDriver.newGame();
        game.encounterSteps = 0;
        // the second member has joined, at level 20, where an escape roll always succeeds
        game.partyStats[1][0] = 1;
        game.partyStats[1][1] = 20;
        // the monkey stands just above the start, and its battle is fixed: no 逃跑 in the menu
        GameDriver.step(GameDriver.UP);
        GameDriver.press(GameDriver.FIVE);
        GameDriver.closeDialog();
        GameDriver.waitUntil("the command menu", () -> game.screenState == 3 && game.nextState == 1);
        attack();
        assertEquals(1, game.activeUnit);
        // the fourth entry, 重置
        choose(3);
        assertEquals(0, game.activeUnit);
        assertFalse(game.escaped);
        assertEquals(3, game.screenState);
        assertEquals(1, game.nextState);
        attack();
        attack();
        GameDriver.waitUntil("the victory message", () -> game.messageOpen);
        GameDriver.closeDialog();
        GameDriver.waitUntil("the script to end", () -> game.screenState == 2 && !game.dialogOpen);
    }

    @Test
    public void defeatReturnsToTheTitle() {
        GameDriver.newGame();
        // one point of health left
        game.partyStats[0][2] = 1;
        // seed 12: two enemies; the hero, faster, fells one and the other fells her
        stepIntoBattle(12);
        attack();
        GameDriver.waitUntil("the defeat message", () -> game.messageOpen);
        assertEquals("一切都结束了。", game.dialogText);
        assertEquals(0, game.partyStats[0][2]);
        assertEquals(0, game.enemyStats[0][1]);
        assertTrue(game.enemyStats[1][1] > 0);
        GameDriver.closeDialog();
        GameDriver.waitUntil("the title", () -> game.screenState == 1 && game.nextState == 0);
    }

    /** A step to an open neighbouring cell that meets enemies, up to the battle's command menu. */
    private static void stepIntoBattle(long seed) {
        game.encounterSteps = 1000;
        GameCanvas.random.setSeed(seed);
        GameDriver.stepAside();
        GameDriver.waitUntil("the command menu", () -> game.screenState == 3 && game.nextState == 1);
    }

    /** Moves the battle menu cursor to the entry and confirms it. */
    private static void choose(int entry) {
        for (int i = 0; i < 5 && game.battleMenuCursor != entry; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(entry, game.battleMenuCursor);
        GameDriver.press(GameDriver.FIVE);
    }

    /** Attacks the first enemy still standing. */
    private static void attack() {
        choose(0);
        GameDriver.press(GameDriver.FIVE);
    }

    private static void waitForTheRound() {
        GameDriver.waitUntil("the next round", () -> game.nextState == 1 && !game.messageOpen);
    }
}
