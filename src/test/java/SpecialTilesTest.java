/*
 * Checks three kinds of special tile through the same Game harness and board helpers that
 * StoryModeTest uses. The first test turns a bottle into a stone, then makes a hammer appear, then
 * matches it to clear the stones. The second turns the ring around a crystal. The third checks
 * that a falling stone stays drawn. Board cells are set directly, and each step either waits for
 * the game's flags and frame counters to settle or polls them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpecialTilesTest {

    @Test
    public void aBottleAtZeroTurnsToStoneAndAMatchedHammerClearsTheStones() throws Exception {
        final Game game = StoryModeTest.play();
        StoryModeTest.arrangeMatchAfterOneTurn(game, 0);
        game.onUiThread(() -> {
            // With (1,3) no longer colour 0, the turn forms no match, so the only effect checked
            // is the bottle counting down.
            game.board()[1][3] = 1;
            game.board()[4][4] = 23;
            // With one move left, the single turn below brings movesLeft to exactly 0.
            game.set("movesLeft", 1);
            return true;
        });
        game.key(-5);
        assertEquals("each turn counts the bottle down", 0, game.num("movesLeft"));
        game.waitFor("the stone", () -> game.board()[4][4] == 38);
        assertTrue("a hammer is due", game.flag("hammerDue"));

        StoryModeTest.arrangeMatchAfterOneTurn(game, 3);
        game.onUiThread(() -> {
            // Colours 4 to 6 around the match: the refill (colours 0 to 3) meets none of them, so
            // no further match takes the hammer away again.
            int[][] board = game.board();
            for (int col = 0; col < 7; col++) {
                // Cells sit on alternate rows: even columns use rows 0, 2 … 10 and odd columns use
                // rows 1, 3 … 9, so column 1 visits 1, 3, 5, 7, 9.
                for (int row = col % 2; row < 11 - col % 2; row += 2) {
                    // Only the fill colours 0 to 2 are raised, to 4 to 6. The three arranged
                    // colour-3 cells stay 3, so they alone still match.
                    board[col][row] += board[col][row] < 3 ? 4 : 0;
                }
            }
            // The stones are placed after the shift, away from the match, so an ordinary match
            // must leave them in place.
            board[4][4] = 38;
            board[6][6] = 38;
            return true;
        });
        game.key(-5);
        game.waitFor("the refill", () -> StoryModeTest.idle(game) && game.num("clearEffectFrame") == 0
                && game.flag("hammerOnBoard"));
        // (1,1) is the top cell of odd column 1 and one of the three cleared cells, so the hammer
        // is expected there.
        assertTrue("the hammer came in at the top of the odd column", game.board()[1][1] >= 40 && game.board()[1][1] < 48);
        assertEquals(38, game.board()[4][4]);

        StoryModeTest.arrangeMatchAfterOneTurn(game, 3);
        game.onUiThread(() -> {
            // (0,0) is the cell the turn moves to (1,1), so the hammer value 43 ends up in the
            // line that the test expects to clear.
            game.board()[0][0] = 43;
            game.board()[4][4] = 38;
            game.board()[6][6] = 38;
            return true;
        });
        game.key(-5);
        // hammerDue going false marks the hammer match as resolved. Only then are the stones
        // checked.
        game.waitFor("the refill", () -> StoryModeTest.idle(game) && game.num("clearEffectFrame") == 0
                && !game.flag("hammerDue"));
        assertTrue("the stones are gone", game.board()[4][4] != 38 && game.board()[6][6] != 38);
        assertFalse(game.flag("hammerDue"));
        game.exit();
    }

    @Test
    public void key0TurnsTheSixTilesAroundASelectedCrystalUnderTheBigRing() throws Exception {
        final Game game = StoryModeTest.play();
        StoryModeTest.arrangeMatchAfterOneTurn(game, 0);
        game.onUiThread(() -> {
            int[][] board = game.board();
            board[1][3] = 28;
            // These six cells ring (1,3) on the alternate-row grid. They get the colours 4, 5, 6,
            // 7, 4, 5 so that the turn can be traced.
            board[1][1] = 4;
            board[0][2] = 5;
            board[0][4] = 6;
            board[1][5] = 7;
            board[2][4] = 4;
            board[2][2] = 5;
            return true;
        });
        // 48 is the key code of the 0 key (Canvas.KEY_NUM0). Pressing it before the crystal is
        // selected must not start a ring turn.
        game.key(48);
        assertFalse("no crystal selected", game.flag("ringTurning"));
        game.key(-2);
        game.frames(3);
        assertTrue(game.flag("canTurnRing"));
        Object frame = game.get("cursorFrame");
        // The cursor's frame object is read by reflection, and its public sequence field must be
        // 2.
        assertEquals("the big ring frame", 2, frame.getClass().getField("sequence").getInt(frame));
        game.key(48);
        game.waitFor("the ring turn", () -> !game.flag("ringTurning") && game.board()[2][2] == 4);
        int[][] board = game.board();
        // Each cell takes the colour of the next one in the order listed: (1,1) gets (0,2)'s 5,
        // and (2,2) gets (1,1)'s 4.
        assertEquals("5 6 7 4 5 4", board[1][1] + " " + board[0][2] + " " + board[0][4] + " " + board[1][5] + " "
                + board[2][4] + " " + board[2][2]);
        assertEquals(28, board[1][3]);
        game.exit();
    }

    @Test
    public void aStoneFallingInAnOddColumnStaysInSight() throws Exception {
        final Game game = StoryModeTest.play();
        game.set("extraDelay", 60);
        StoryModeTest.arrangeMatchAfterOneTurn(game, 1);
        game.onUiThread(() -> {
            int[][] board = game.board();
            board[1][1] = 38;
            // Colour 3 at (1,3), (0,4) and (1,5) is a match that is already on the board, so no
            // key is pressed. Clearing it drops the stone at (1,1) down column 1 to (1,5).
            board[1][3] = 3;
            board[0][4] = 3;
            board[1][5] = 3;
            return true;
        });
        game.waitFor("the drop", () -> game.flag("tilesFalling"));
        while (game.flag("tilesFalling")) {
            // The stone's grey 0x6E6E6E is checked on every poll for as long as tiles are falling.
            assertTrue("the stone is drawn while it falls", game.shows(0x6E6E6E, 23, 16, 11, 110));
        }
        game.waitFor("the stone to land", () -> game.board()[1][5] == 38);
        game.exit();
    }
}
