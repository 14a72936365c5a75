/*
 * Checks the board rules by calling the canvas's methods directly on one game kept at the main
 * menu for the whole class. Before each case, plainBoard() rebuilds a board with no match and
 * zeroes the flags, counters and score that the rules read. The set() helper writes tiles at
 * column, row pairs, and each case calls a rule method through Game.call and reads the fields it
 * changed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the running game's canvas at the main menu, where the
 * paint loop leaves the board alone. Each case runs on the emulator's event thread.
 */
public class BoardRulesTest {

    /**
     * Shared by every case; each case must leave screenState at 5 so the paint loop does not touch
     * the board.
     */
    static Game game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Game.toMainMenu();
    }

    @AfterClass
    public static void endGame() throws Exception {
        game.exit();
    }

    /** Colour row % 3 everywhere: no three of a colour meet. */
    @Before
    public void plainBoard() throws Exception {
        game.onUiThread(() -> {
            int[][] board = game.board();
            for (int col = 0; col < 7; col++) {
                // Columns are offset: even columns use even rows 0 to 10, odd columns use odd rows
                // 1 to 9, so cell 3,1 touches 2,0 and 2,2.
                for (int row = col % 2; row < 11 - col % 2; row += 2) {
                    board[col][row] = row % 3;
                }
            }
            for (String name : new String[] {"gameOver", "smallTurning", "tilesFalling", "arcadeMode", "matchesSinceCircles",
                    "levelColorCleared", "clearPoints", "comboCount", "currentScore", "hammerDue", "hammerOnBoard",
                    "turnTick", "screenState"}) {
                // Booleans are set to 0 through Game.set, so every listed flag is cleared as well.
                game.set(name, name.equals("screenState") ? 5 : 0);
            }
            game.set("level", 1);
            game.set("colorCount", 4);
            game.set("enemyBarX", 100);
            return true;
        });
    }

    /**
     * Cells come as column, row pairs: set(3, 2, 0, 3, 1, 2, 2) writes colour 3 at 2,0, at 3,1 and
     * at 2,2.
     */
    void set(final int value, final int... cells) throws Exception {
        game.onUiThread(() -> {
            for (int i = 0; i < cells.length; i += 2) {
                game.board()[cells[i]][cells[i + 1]] = value;
            }
            return true;
        });
    }

    void checkMatches() throws Exception {
        // A void method returns null through reflection, so the comparison only gives the
        // Condition its boolean.
        game.onUiThread(() -> game.call("checkMatches") == null);
    }

    @Test
    public void threeOfAColourInATriangleAreClearedAndTheirColourRecorded() throws Exception {
        set(3, 2, 0, 3, 1, 2, 2);
        checkMatches();
        int[][] board = game.board();
        assertEquals("9 9 9", board[2][0] + " " + board[3][1] + " " + board[2][2]);
        // matchedBoard keeps the cleared colour while the board itself shows 9, and cell 3,3 keeps
        // its plain colour 0 (row 3 % 3).
        assertEquals(3, ((int[][]) game.get("matchedBoard"))[3][1]);
        assertTrue(game.flag("tilesFalling"));
        assertEquals(1, game.num("comboCount"));
        assertEquals("story mode keeps no score", 0, game.num("currentScore"));
        assertEquals(0, board[3][3]);

        plainBoard();
        set(3, 2, 0, 3, 1, 2, 2);
        game.set("gameOver", 1);
        checkMatches();
        assertEquals("nothing clears once the game is over", 3, game.board()[3][1]);
    }

    @Test
    public void aTurnKeepsItsNewLayoutOnlyWhenItMakesAMatch() throws Exception {
        set(3, 0, 0, 1, 1, 1, 3);
        game.set("smallTurning", 1);
        game.set("turnTick", 1);
        // With turnTick 1 the turn finishes here: the 2 from 0,2 moves to 0,0 and a 3 lands at
        // 0,2, completing 1,1, 0,2 and 1,3, which clear.
        checkMatches();
        int[][] board = game.board();
        assertEquals("turned and cleared", "2 9 9 9", board[0][0] + " " + board[1][1] + " " + board[0][2] + " " + board[1][3]);
        assertFalse(game.flag("smallTurning"));

        plainBoard();
        set(3, 0, 0, 1, 1);
        String before = Arrays.deepToString(game.board());
        game.set("smallTurning", 1);
        game.set("turnTick", 1);
        checkMatches();
        // With only two 3s the turn makes no match, so the board comes back unchanged.
        assertEquals("turned back", before, Arrays.deepToString(game.board()));
    }

    @Test
    public void threeCirclesMatchWhateverTheirColoursAndClearEveryTileOfThoseColours() throws Exception {
        set(61, 2, 0);
        set(62, 3, 1);
        set(60, 2, 2);
        game.set("matchesSinceCircles", 5);
        checkMatches();
        int[][] board = game.board();
        // The plain board holds only colours 0 to 2, so expecting 9 everywhere means the three
        // circles' colours cover all three.
        for (int col = 0; col < 7; col++) {
            for (int row = col % 2; row < 11 - col % 2; row += 2) {
                assertEquals("cell " + col + "," + row, 9, board[col][row]);
            }
        }
        assertEquals(0, game.num("matchesSinceCircles"));
        // matchesSinceCircles was 5, so at least 5 * 2 + 4 = 14 points are expected.
        assertTrue("the chain's bonus is added", game.num("clearPoints") >= 5 * 2 + 4);
    }

    @Test
    public void threeLevelColourTilesPushTheEnemyBackAndFourStartTheCutIn() throws Exception {
        game.set("level", 4);
        set(3, 2, 0, 3, 1, 2, 2);
        checkMatches();
        // At level 4, colour 3 is the level colour: three of them push enemyBarX from 100 to 110
        // and freeze the enemy.
        assertEquals(110, game.num("enemyBarX"));
        assertTrue(game.flag("enemyFrozen"));

        plainBoard();
        game.set("level", 4);
        game.set("enemyBarX", 115);
        set(3, 2, 0, 3, 1, 2, 2);
        checkMatches();
        // 115 + 10 would give 125, so the push stops at 118.
        assertEquals("capped at its start", 118, game.num("enemyBarX"));

        plainBoard();
        game.set("level", 4);
        set(3, 2, 0, 3, 1, 2, 2, 3, 3);
        checkMatches();
        assertEquals(12, game.num("screenState"));
        // Returns to the main menu state so the next case starts where the paint loop leaves the
        // board alone.
        game.set("screenState", 5);
    }

    @Test
    public void arcadeScoreIsTheCubeOfTheClearedCountDoubledForChainsOfTwoAndThree() throws Exception {
        game.set("arcadeMode", 1);
        set(3, 2, 0, 3, 1, 2, 2);
        checkMatches();
        assertEquals(27, game.num("currentScore"));

        plainBoard();
        game.set("arcadeMode", 1);
        game.set("comboCount", 1);
        set(3, 2, 0, 3, 1, 2, 2);
        checkMatches();
        // comboCount 1 makes this a chain of two, so 27 doubles to 54.
        assertEquals(54, game.num("currentScore"));

        plainBoard();
        game.set("arcadeMode", 1);
        game.set("comboCount", 5);
        game.set("clearPoints", 19);
        set(3, 2, 0, 3, 1, 2, 2);
        checkMatches();
        // clearPoints 19 plus 3 gives 22, over 20, so it counts as 10: 10 cubed is 1000, with no
        // doubling at combo 5.
        assertEquals("more than 20 counts as 10", 1000, game.num("currentScore"));
    }

    @Test
    public void fillingAColumnDropsTheTilesAboveAndRefillsTheTop() throws Exception {
        set(9, 0, 4);
        set(7, 0, 0);
        game.onUiThread(() -> game.call("refillEvenColumn", 0) == null);
        int[][] board = game.board();
        // Cell 0,4 is empty (9), so the 7 at 0,0 and the 2 at 0,2 each drop one place, and the top
        // cell starts refilling.
        assertEquals("the tiles above fell one place", "7 2", board[0][2] + " " + board[0][4]);
        assertTrue("the top is refilling: " + board[0][0], board[0][0] >= 10 && board[0][0] < 14);
        assertEquals(2, ((int[][][]) game.get("refillInfo"))[0][0][2]);

        set(9, 1, 1);
        game.set("hammerDue", 1);
        game.onUiThread(() -> game.call("refillOddColumn", 1) == null);
        // With hammerDue set, the empty top of odd column 1 is refilled with a hammer instead of a
        // tile.
        assertTrue("a hammer comes in: " + game.board()[1][1], game.board()[1][1] >= 50 && game.board()[1][1] < 54);
        assertTrue(game.flag("hammerOnBoard"));
    }

    @Test
    public void aNewBoardHoldsNoMatchAndFromLevel7ACrystalAndABottle() throws Exception {
        assertFalse((Boolean) game.call("hasMatch"));
        set(25, 0, 0);
        set(65, 1, 1);
        set(5, 0, 2);
        assertTrue("marks are ignored", (Boolean) game.call("hasMatch"));
        game.set("level", 7);
        game.set("colorCount", 7);
        game.onUiThread(() -> game.call("generateBoard") == null);
        assertFalse((Boolean) game.call("hasMatch"));
        String cells = Arrays.deepToString(game.board());
        assertTrue(cells, cells.contains("28"));
        // Word boundaries keep values such as 128 or 120 from passing as 28 or 2x.
        assertTrue(cells, cells.matches(".*\\b2[0-7]\\b.*"));
    }

    @Test
    public void aHighScoreIsSortedInAndAnEqualScoreIsNot() throws Exception {
        short[][] table = (short[][]) game.get("highScores");
        short[][] initial = {{0, 0, 80, 0, 119, 119, 119, 32, 32, 32}, {0, 0, 60, 0, 115, 104, 101, 110, 102, 97},
                {0, 0, 40, 0, 115, 111, 102, 116, 32, 32}, {0, 0, 20, 0, 99, 111, 109, 32, 32, 32}};
        for (int i = 0; i < 4; i++) {
            table[i] = initial[i].clone();
        }
        StringBuffer name = (StringBuffer) game.get("nameBuffer");
        name.setLength(0);
        name.append("ZOE   ");
        game.set("characterId", 6);
        game.set("currentScore", 2000);
        // 2000 equals the lowest entry (0, 20, 0 gives 2000), and equal is not enough.
        assertFalse((Boolean) game.call("insertHighScore"));
        game.set("currentScore", 123456);
        assertTrue((Boolean) game.call("insertHighScore"));
        // 123456 goes to the top as digits 12, 34, 56 and the name's six characters. The old rows
        // move down one, and the last is dropped.
        assertArrayEquals(new short[] {21, 12, 34, 56, 'Z', 'O', 'E', ' ', ' ', ' '}, table[0]);
        assertArrayEquals(initial[0], table[1]);
        assertArrayEquals(initial[2], table[3]);

        game.set("level", 5);
        game.onUiThread(() -> {
            game.call("saveRecords");
            table[0][1] = 0;
            game.set("level", 1);
            game.call("loadRecords");
            return true;
        });
        // Level 5 and table[0][1] come back from the store after being changed, so saveRecords
        // keeps both.
        assertEquals(5, game.num("level"));
        assertEquals(12, table[0][1]);
        // nameBuffer belongs to the shared game, so it is emptied for later cases.
        name.setLength(0);
    }

    @Test
    public void theHeroHoldsTheLastFrameOfItsSequenceUntilRestartedAndDrawsNothingOnceStopped() throws Exception {
        final Object hero = game.get("heroSprite");
        final Class type = hero.getClass();
        game.onUiThread(() -> {
            type.getMethod("setSequence", int.class).invoke(hero, 2);
            for (int i = 0; i < 5; i++) {
                type.getMethod("nextFrame").invoke(hero);
            }
            return true;
        });
        // Five steps reach frame 5 and the sprite then stays there with atEnd set.
        assertEquals(5, type.getField("frame").getInt(hero));
        assertTrue(type.getField("atEnd").getBoolean(hero));
        game.onUiThread(() -> {
            type.getMethod("setSequence", int.class).invoke(hero, 2);
            return true;
        });
        assertEquals("asking for the running sequence does not restart it", 5, type.getField("frame").getInt(hero));
        game.onUiThread(() -> {
            type.getMethod("restartIfDone").invoke(hero);
            return true;
        });
        // restartIfDone starts the finished sequence over, at frame 3.
        assertEquals(3, type.getField("frame").getInt(hero));
        game.onUiThread(() -> {
            type.getMethod("setSequence", int.class).invoke(hero, -1);
            type.getMethod("render").invoke(hero);
            return true;
        });
        assertEquals("a stopped sprite draws nothing and stays stopped", -1, type.getField("frame").getInt(hero));
    }
}
