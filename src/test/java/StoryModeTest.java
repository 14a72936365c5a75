/*
 * Holds the story-mode helpers that SpecialTilesTest also uses: story and play reach a playable
 * level 1, arrangeMatchAfterOneTurn sets up a board, idle checks that no animation is running, and
 * clearLevel wins a level. The tests cover the level intro, cursor moves, a match with its refill,
 * game over and retry, the level-clear dialogue with saving, level select, and the ending. Every
 * step sends keys or board writes, then waits on named fields of the game until the expected state
 * is reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryModeTest {

    /** Main menu, Start, Story mode: level 1 begins. */
    static Game story() throws Exception {
        Game game = Game.toMainMenu();
        // Each -6 is followed by a state check: 17 after the first press, 1 once story mode
        // starts.
        game.key(-6);
        assertEquals(17, game.num("screenState"));
        game.key(-6);
        assertEquals(1, game.num("screenState"));
        return game;
    }

    /** Story mode from level 1, through the level start, to a board that takes keys. */
    static Game play() throws Exception {
        Game game = story();
        game.waitFor("the story text", () -> game.flag("showingStory"));
        game.key(-7);
        // The array is fetched once and polled, so the wait relies on the game updating this same
        // array.
        final int[] offsets = (int[]) game.get("columnIntroOffsets");
        game.waitFor("the columns to land", () -> !game.flag("inputLocked") && offsets[6] == 0);
        game.frames(3);
        return game;
    }

    /**
     * Fills the board so that no three of a colour meet (colour = row % 3), then sets (0,0),
     * (1,1) and (1,3) to colour: the first turn of the cursor's starting group moves (0,0) to
     * (1,1) and (1,1) to (0,2), which lines up (1,1), (0,2) and (1,3).
     */
    static void arrangeMatchAfterOneTurn(final Game game, final int colour) throws Exception {
        game.onUiThread(() -> {
            int[][] board = game.board();
            for (int col = 0; col < 7; col++) {
                for (int row = col % 2; row < 11 - col % 2; row += 2) {
                    // On the alternate-row grid, column 1's rows 1, 3, 5, 7, 9 get colours 1, 0,
                    // 2, 1, 0.
                    board[col][row] = row % 3;
                }
            }
            // With colour 0, (0,0) and (1,3) already hold 0, so only (1,1) changes. A colour of 3
            // or more differs from every fill colour.
            board[0][0] = colour;
            board[1][1] = colour;
            board[1][3] = colour;
            return true;
        });
    }

    static boolean idle(Game game) throws Exception {
        // These four animation flags are combined with clearEffectFrame == 0 in the refill waits.
        return !game.flag("smallTurning") && !game.flag("tilesFalling") && !game.flag("refilling")
                && !game.flag("ringTurning");
    }

    @Test
    public void levelStartShowsBannerThenStoryThenColumnsDropIn() throws Exception {
        Game game = story();
        assertTrue(game.flag("inLevelIntro"));
        game.waitFor("the level banner", () -> game.num("screenFrame") > 26);
        assertEquals(1, game.num("level"));
        assertEquals(6, game.num("characterId"));
        assertEquals(4, game.num("colorCount"));
        game.waitFor("the story text", () -> game.flag("showingStory"));
        game.waitFor("the story box", () -> game.num("screenFrame") > 8);
        assertEquals("三个头像的组合将让时间变慢", ((StringBuffer) game.get("textBuffer")).toString());
        game.key(-7);
        assertFalse("-7 skips the story", game.flag("showingStory"));
        // Input stays locked while the columns drop in. The last column's offset starts at -170
        // and counts to 0.
        assertTrue(game.flag("inputLocked"));
        final int[] offsets = (int[]) game.get("columnIntroOffsets");
        assertEquals(-170, offsets[6]);
        game.waitFor("the columns to land", () -> !game.flag("inputLocked") && offsets[6] == 0);
        game.exit();
    }

    @Test
    public void cursorMovesOverTheGridFlipsAndATurnWithoutMatchLeavesTheBoard() throws Exception {
        Game game = play();
        arrangeMatchAfterOneTurn(game, 0);
        game.onUiThread(() -> {
            game.board()[1][3] = 1;
            return true;
        });
        // The assertions read this one array after each key, so they rely on the game updating it
        // in place.
        int[][] cells = (int[][]) game.get("cursorPositions");
        game.key(-4);
        assertTrue(game.flag("cursorFlipped"));
        assertEquals(10, game.num("cursorOffsetX"));
        assertEquals("1,1 2,0 2,2", cells[0][0] + "," + cells[0][1] + " " + cells[1][0] + "," + cells[1][1] + " "
                + cells[2][0] + "," + cells[2][1]);
        game.key(-2);
        assertFalse(game.flag("cursorFlipped"));
        assertEquals("1,1 2,2 1,3", cells[0][0] + "," + cells[0][1] + " " + cells[1][0] + "," + cells[1][1] + " "
                + cells[2][0] + "," + cells[2][1]);
        // -3 and then -1 bring the cursor back to (0,0), (1,1), (0,2), the group
        // arrangeMatchAfterOneTurn is built for.
        game.key(-3);
        game.key(-1);
        assertEquals("0,0 1,1 0,2", cells[0][0] + "," + cells[0][1] + " " + cells[1][0] + "," + cells[1][1] + " "
                + cells[2][0] + "," + cells[2][1]);
        String before = java.util.Arrays.deepToString(game.board());
        game.key(-5);
        game.waitFor("the turn to end", () -> game.num("turnTick") == 0 && !game.flag("smallTurning"));
        // A turn without a match must end with every cell exactly as it was.
        assertEquals(before, java.util.Arrays.deepToString(game.board()));
        assertEquals(5, game.num("movesLeft"));
        game.exit();
    }

    @Test
    public void aTurnThatLinesUpAColourClearsItRefillsAndPushesTheProgressBar() throws Exception {
        Game game = play();
        arrangeMatchAfterOneTurn(game, 3);
        game.key(-5);
        game.waitFor("the clear", () -> game.flag("tilesFalling"));
        assertEquals(1, game.num("comboCount"));
        assertEquals(3, ((int[][]) game.get("matchedBoard"))[1][1]);
        game.waitFor("the refill", () -> idle(game) && game.num("clearEffectFrame") == 0);
        // With integer division the first clear adds 3 / 2 + 1 = 2, so this check is only a lower
        // bound.
        assertTrue("pushed by 3 / 2 + 1 for the first clear", game.num("progressX") >= 10);
        int[][] board = game.board();
        for (int col = 0; col < 7; col++) {
            // Level 1 has colorCount 4, so every cell, refilled or left over, must hold a colour
            // from 0 to 3.
            for (int row = col % 2; row < 11 - col % 2; row += 2) {
                assertTrue("cell " + col + "," + row + " = " + board[col][row], board[col][row] >= 0 && board[col][row] < 4);
            }
        }
        game.exit();
    }

    @Test
    public void theEnemyBarArrivingEndsTheGameMinus7RetriesMinus6GoesToTheMenu() throws Exception {
        Game game = play();
        int start = game.num("enemyBarX");
        // The test first waits for the enemy bar to move, then jumps it to 70 to force game over.
        game.waitFor("the enemy to advance", () -> game.num("enemyBarX") < start);
        game.set("enemyBarX", 70);
        game.waitFor("game over", () -> game.flag("gameOver"));
        game.waitFor("the menu and retry labels", () -> game.num("screenFrame") > 16);
        game.key(-7);
        assertFalse(game.flag("gameOver"));
        assertTrue("the level starts again", game.flag("inLevelIntro"));
        // A restart puts the enemy bar back at 118.
        game.waitFor("the restart", () -> game.num("enemyBarX") == 118 && game.num("screenFrame") > 1);
        game.set("enemyBarX", 67);
        // Keys are sent only once screenFrame passes 16, when the menu and retry labels are shown.
        game.waitFor("game over", () -> game.flag("gameOver") && game.num("screenFrame") > 16);
        game.key(-6);
        assertEquals(5, game.num("screenState"));
        game.exit();
    }

    /** Pushes the progress bar to its end with one clear; the level ends once the board is idle. */
    static void clearLevel(Game game) throws Exception {
        arrangeMatchAfterOneTurn(game, 3);
        // 59 plus the push of one clear is meant to reach the bar's end.
        game.set("progressX", 59);
        game.key(-5);
        game.waitFor("the level to be cleared", () -> game.flag("levelCleared"));
    }

    @Test
    public void aClearedLevelShowsTheDialogueGoesOnWithMinus6AndIsSavedAcrossARestart() throws Exception {
        Game game = play();
        clearLevel(game);
        game.waitFor("the hero's last frame", () -> game.num("screenState") == 12);
        game.key(-6);
        assertEquals("-6 waits for the dialogue", 12, game.num("screenState"));
        // -6 is ignored until screenFrame reaches dialogLength.
        game.waitFor("the dialogue", () -> game.num("screenFrame") >= game.num("dialogLength"));
        game.key(-6);
        assertEquals(1, game.num("screenState"));
        assertEquals(2, game.num("level"));
        assertTrue(game.flag("inLevelIntro"));
        game.waitFor("level 2's board", () -> game.num("colorCount") == 5);
        game.exit();

        // The second start reads the saved records: loadRecords must restore level 2 from the
        // first run.
        Game again = Game.start(true);
        again.waitFor("the title", () -> again.num("screenState") == 10);
        assertTrue(again.flag("musicPromptOpen"));
        again.call("loadRecords");
        assertEquals(2, again.num("level"));
        again.exit();
    }

    @Test
    public void levelSelectOpensTheLevelsUpToTheSavedOneAndPlaysTheChosenLevel() throws Exception {
        Game game = Game.toMainMenu();
        game.set("level", 3);
        // Level 3 is saved while the in-memory level goes back to 1, so the level-select screen
        // has to take its limit from the saved record.
        game.call("saveRecords");
        game.set("level", 1);
        game.key(-4);
        game.key(-6);
        assertEquals(16, game.num("screenState"));
        // levelCursor counts from 0, so index 2 is level 3, and after -3 index 1 plays level 2.
        assertEquals("index of the highest open level", 2, game.num("levelCursor"));
        game.key(-4);
        assertEquals("level 4 stays closed", 2, game.num("levelCursor"));
        game.key(-2);
        assertEquals(2, game.num("levelCursor"));
        game.key(-3);
        game.key(-5);
        assertEquals(1, game.num("screenState"));
        assertEquals(2, game.num("level"));
        game.waitFor("level 2's board", () -> game.num("colorCount") == 5);
        game.exit();
    }

    @Test
    public void afterLevel9TheEndingAndCreditsLeadBackToTheMainMenu() throws Exception {
        Game game = play();
        // Clearing level 9 leads to the ending, state 11, instead of the next level.
        game.set("level", 9);
        clearLevel(game);
        game.waitFor("the ending", () -> game.num("screenState") == 11);
        game.waitFor("the ending text", () -> String.valueOf(game.get("textBuffer")).startsWith("噩梦结束了"));
        game.key(-7);
        assertTrue(game.flag("showingCredits"));
        game.waitFor("the credits", () -> String.valueOf(game.get("textBuffer")).startsWith("企划"));
        game.key(-7);
        assertEquals(5, game.num("screenState"));
        // Returning to the menu resets levelCleared.
        assertFalse(game.flag("levelCleared"));
        game.exit();
    }
}
