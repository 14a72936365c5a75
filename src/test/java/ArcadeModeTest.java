/*
 * Drives arcade rounds end to end through Game. arcade() walks from the main menu into a round,
 * and endRound() forces the time bar out so a test can jump straight to the final score. The
 * high-score test then restarts with the record stores kept, to see the saved table come back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArcadeModeTest {

    /** Main menu, Start, Arcade, the third character: the round begins. */
    static Game arcade() throws Exception {
        Game game = Game.toMainMenu();
        // From the main menu, -6 opens the mode menu (state 17), -4 moves its cursor from 0 to 1,
        // and -6 picks that item, giving state 18.
        game.keys(-6, -4, -6);
        assertEquals(18, game.num("screenState"));
        // Two -4 presses reach the third character and -6 starts the round; that character shows
        // up as characterId 11.
        game.keys(-4, -4, -6);
        assertEquals(1, game.num("screenState"));
        game.waitFor("the columns to land", () -> !game.flag("inputLocked"));
        return game;
    }

    /** Lets the time bar run out with the given score and waits for the final score screen. */
    static void endRound(Game game, int score) throws Exception {
        game.set("currentScore", score);
        game.set("timeBarX", 6);
        game.waitFor("the final score", () -> game.num("screenState") == 19);
        game.frames(2);
    }

    static int score(short[] entry) {
        // Entries hold the score as base-100 digits at indices 1 to 3: 12, 34, 56 give 12*10000 +
        // 34*100 + 56 = 123456.
        return entry[1] * 10000 + entry[2] * 100 + entry[3];
    }

    /**
     * -3 at cursor 0 leaves it at 0 and three -4 presses stop at 2, so the cursor clamps instead
     * of wrapping.
     */
    @Test
    public void theModeMenuMovesWithLeftAndRightWithinItsThreeItems() throws Exception {
        Game game = Game.toMainMenu();
        game.key(-6);
        assertEquals(17, game.num("screenState"));
        game.key(-3);
        assertEquals(0, game.num("modeCursor"));
        game.keys(-4, -4, -4);
        assertEquals(2, game.num("modeCursor"));
        game.key(-3);
        assertEquals(1, game.num("modeCursor"));
        game.key(-7);
        assertEquals(5, game.num("screenState"));
        game.exit();
    }

    @Test
    public void anArcadeRoundRunsOnTheTimeBarAndEndsWithTheFinalScore() throws Exception {
        Game game = arcade();
        assertTrue(game.flag("arcadeMode"));
        assertEquals(11, game.num("characterId"));
        int[][] sprites = (int[][]) game.get("smallFramePositions");
        assertArrayEquals("the chosen character's tiles come first", new int[] {66, 0}, sprites[0]);
        assertArrayEquals(new int[] {66, 20}, sprites[7]);
        assertArrayEquals(new int[] {93, 0}, ((int[][]) game.get("framePositions"))[0]);
        assertEquals(5, game.num("colorCount"));
        // With timeBarX at 105 the game adds a sixth colour and places the crystal, value 28, at
        // cell 3,5; at 42 it goes to seven colours.
        game.set("timeBarX", 105);
        game.waitFor("the crystal", () -> game.board()[3][5] == 28);
        assertEquals(6, game.num("colorCount"));
        assertTrue(game.flag("hasCrystal"));
        StoryModeTest.arrangeMatchAfterOneTurn(game, 3);
        game.key(-5);
        // Three tiles cleared outside a chain score 3 cubed, 27, so reaching 27 shows the arranged
        // match was cleared.
        game.waitFor("the score", () -> game.num("currentScore") >= 27);
        game.set("timeBarX", 42);
        game.waitFor("seven colours", () -> game.num("colorCount") == 7);
        game.waitFor("the board to settle", () -> StoryModeTest.idle(game));
        final Object hero = game.get("heroSprite");
        final Class player = hero.getClass();
        // Playing sequence 2 from frame 0 and stepping twice leaves the hero on frame 5, the state
        // a finished round leaves behind.
        game.onUiThread(() -> {
            player.getMethod("playSequence", int.class, int.class).invoke(hero, 2, 0);
            player.getMethod("nextFrame").invoke(hero);
            return player.getMethod("nextFrame").invoke(hero) != null;
        });
        assertEquals("as an earlier round leaves it", 5, player.getField("frame").getInt(hero));
        game.set("extraDelay", 100);
        game.set("currentScore", 1500);
        game.set("timeBarX", 6);
        final boolean[] played = new boolean[1];
        game.waitFor("the final score", () -> {
            // Checked on every poll, so a restart of the held sequence during levelCleared is
            // caught before the frame climbs back to 5.
            played[0] |= game.flag("levelCleared") && player.getField("frame").getInt(hero) < 5;
            return game.num("screenState") == 19;
        });
        assertTrue("the hero plays its sequence again", played[0]);
        game.frames(2);
        assertEquals("the hero held its last frame", 5, player.getField("frame").getInt(hero));
        assertFalse("1500 does not beat the lowest entry", game.flag("enteringName"));
        game.exit();
    }

    @Test
    public void aHighScoreIsNamedFiledSavedAndShownAndSurvivesARestart() throws Exception {
        Game game = arcade();
        game.waitFor("the board to settle", () -> StoryModeTest.idle(game));
        endRound(game, 2500);
        assertTrue(game.flag("enteringName"));
        game.keys(-5, -4, -5, -4, -5);
        assertEquals("ABC", game.get("nameBuffer").toString());
        // Six -4 presses put the cursor on the last cell, where -5 removes a letter instead of
        // adding one.
        game.keys(-2, -2, -4, -4, -4, -4, -4, -4, -5);
        assertEquals("the last cell deletes", "AB", game.get("nameBuffer").toString());
        game.key(-6);
        assertEquals(21, game.num("screenState"));
        short[][] table = (short[][]) game.get("highScores");
        assertEquals(2500, score(table[3]));
        assertEquals('A', table[3][4]);
        assertEquals('B', table[3][5]);
        assertEquals(4000, score(table[2]));
        // Rows are 23 pixels apart from y 50, so row 3 starts at 119; either blink colour is
        // accepted because the frame may catch either.
        assertTrue("the new entry blinks", game.shows(0xFF0000, 1, 3 * 23 + 50, 60, 20)
                || game.shows(0xFFFF00, 1, 3 * 23 + 50, 60, 20));
        assertFalse("the others do not", game.shows(0xFF0000, 1, 50, 60, 20) || game.shows(0xFFFF00, 1, 50, 60, 20));
        game.key(-6);
        assertEquals(5, game.num("screenState"));
        game.exit();

        // keepRecords leaves the stores; -6, -4, -4, -6 opens the third mode item, the table,
        // state 21.
        Game again = Game.toMainMenu(true);
        again.keys(-6, -4, -4, -6);
        assertEquals(21, again.num("screenState"));
        short[][] saved = (short[][]) again.get("highScores");
        assertEquals(2500, score(saved[3]));
        assertEquals('A', saved[3][4]);
        again.exit();
    }
}
