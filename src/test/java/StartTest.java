/*
 * Starts the MIDlet with stdout and stderr redirected into one buffer. It counts frames and drives
 * the title, the music prompt and the intro down to the main menu, state 5. Afterwards it fails if
 * anything printed contains "Exception".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StartTest {

    @Test
    public void gMIDletStartsPaintsFramesAndRunsThroughTheTitleAndIntroToTheMainMenu() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        // Both streams go to one autoflushing buffer, so stack traces printed by the game are
        // caught whichever stream they use.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try {
            Game game = Game.start(false);
            int before = Game.frames;
            game.frames(10);
            // The check uses >= because the static frame counter can keep advancing past the
            // frames waited for.
            assertTrue(Game.frames >= before + 10);
            game.waitFor("the title", () -> game.num("screenState") == 10);
            assertTrue("the loading screen built the sprites", game.flag("animationsReady"));
            game.key(-7);
            assertFalse("music question answered", game.flag("musicPromptOpen"));
            game.key(-6);
            assertEquals(11, game.num("screenState"));
            game.waitFor("the story text", () -> game.num("textTop") < 100);
            game.key(-7);
            game.waitFor("the picture scenes", () -> game.num("screenFrame") > 64);
            game.key(-7);
            assertEquals(5, game.num("screenState"));
            game.frames(5);
            game.exit();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String log = printed.toString("UTF-8");
        // The captured text is printed again so it still shows in the test output.
        System.out.print(log);
        assertFalse("an exception was printed:\n" + log, log.contains("Exception"));
    }
}
