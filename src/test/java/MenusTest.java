/*
 * Plays through the title, intro, main menu, help, about, volume and in-game menus by key presses
 * and checks the resulting screen states, cursors, scroll offsets and music tracks. Most tests
 * start from Game.toMainMenu(), which leaves music off. The music tests start from the title with
 * Game.start() so they can answer the music prompt themselves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class MenusTest {

    /**
     * musicPlayers is indexed by track number, the same number currentMusic reports.
     */
    static Player track(Game game, int number) throws Exception {
        return ((Player[]) game.get("musicPlayers"))[number];
    }

    @Test
    public void theTitleTurnsMusicOnWithMinus6AndEachScreenPlaysItsTrack() throws Exception {
        Game game = Game.start(false);
        game.waitFor("the title", () -> game.num("screenState") == 10);
        // The first -6 answers the music prompt with music on but keeps the title; the second goes
        // on to the intro, state 11.
        game.key(-6);
        assertTrue(game.flag("musicEnabled"));
        assertFalse(game.flag("musicPromptOpen"));
        assertEquals("the prompt stays until -6", 10, game.num("screenState"));
        game.key(-6);
        assertEquals(11, game.num("screenState"));
        game.waitFor("the intro's track", () -> game.num("currentMusic") == 8);
        game.keys(-7, -7);
        game.waitFor("the menu's track", () -> game.num("currentMusic") == 6);
        assertEquals(Player.STARTED, track(game, 6).getState());
        // From the main menu, -6 opens the mode menu and -6 picks its first item, which starts a
        // level with track 9.
        game.keys(-6, -6);
        game.waitFor("the level start's track", () -> game.num("currentMusic") == 9);
        game.exit();
        assertEquals("the music stops with the MIDlet", -1, game.num("currentMusic"));
    }

    @Test
    public void theIntroRunsCurtainsTextScenesAndTilesThenTheMainMenu() throws Exception {
        Game game = Game.start(false);
        game.waitFor("the title", () -> game.num("screenState") == 10);
        // -7 answers the prompt with music off and -6 starts the intro.
        game.keys(-7, -6);
        game.waitFor("the curtains to open", () -> game.num("screenFrame") == 60);
        game.waitFor("the text", () -> game.flag("showingIntroText") && game.num("textTop") < 0);
        game.waitFor("the picture scenes", () -> game.flag("showingIntroScenes"));
        game.waitFor("the eight tiles", () -> game.num("screenFrame") > 64);
        assertEquals(11, game.num("screenState"));
        game.waitFor("the main menu", () -> game.num("screenState") == 5);
        game.exit();
    }

    @Test
    public void theMainMenuRingWrapsAndOpensEachItemAndExitEndsTheMidlet() throws Exception {
        Game game = Game.toMainMenu();
        // At index 0, -3 wraps to 5 and -4 wraps back to 0, so the menu is a ring of six.
        game.key(-3);
        assertEquals(5, game.num("mainMenuIndex"));
        game.key(-4);
        assertEquals(0, game.num("mainMenuIndex"));
        // Screen state expected for each main menu index. Index 3 is exit, so the loop skips it
        // and exits at the end. Even indices are opened with -5 and odd ones with -6, to show both
        // keys open items.
        int[] items = {17, 16, 8, -1, 9, 7};
        for (int item = 0; item < 6; item++) {
            if (items[item] < 0) {
                continue;
            }
            game.set("mainMenuIndex", item);
            game.key(item % 2 == 0 ? -5 : -6);
            assertEquals("item " + item, items[item], game.num("screenState"));
            game.key(-7);
            assertEquals(5, game.num("screenState"));
        }
        game.set("mainMenuIndex", 3);
        // At the exit item, key code 53 selects as well and ends the MIDlet.
        game.key(53);
        game.waitFor("the MIDlet to end", () -> game.ended());
        Object clock = game.get("clock");
        Thread.sleep(200);
        // clock is unchanged 200 ms later, so the run loop no longer advances it.
        assertEquals("the run loop stopped", clock, game.get("clock"));
    }

    @Test
    public void helpAndAboutScrollWithinTheirBoundsAndMinus7GoesBack() throws Exception {
        Game game = Game.toMainMenu();
        game.set("mainMenuIndex", 2);
        game.key(-6);
        assertEquals(8, game.num("screenState"));
        game.key(-1);
        assertEquals("the top holds", 0, game.num("helpScroll"));
        for (int i = 0; i < 40; i++) {
            game.key(-2);
        }
        // Each -2 scrolls 18 pixels up to a floor of -612, reached after 34 of the 40 presses; two
        // -1 presses give -612 + 36 = -576.
        assertEquals(-612, game.num("helpScroll"));
        game.keys(-1, -1);
        assertEquals(-576, game.num("helpScroll"));
        game.key(-7);
        assertEquals(5, game.num("screenState"));
        assertEquals(0, game.num("helpScroll"));
        game.set("mainMenuIndex", 4);
        game.key(-6);
        assertEquals(9, game.num("screenState"));
        for (int i = 0; i < 15; i++) {
            game.key(-2);
        }
        // 15 presses would give -270, but about stops at -198, 11 steps of 18.
        assertEquals(-198, game.num("aboutScroll"));
        game.key(-7);
        assertEquals(5, game.num("screenState"));
        game.exit();
    }

    @Test
    public void theVolumeScreenMovesTheKnobAndStopsTheMusicAtTheBottom() throws Exception {
        Game game = Game.start(false);
        game.waitFor("the title", () -> game.num("screenState") == 10);
        game.keys(-6, -6, -7, -7);
        game.waitFor("the menu's track", () -> game.num("currentMusic") == 6);
        game.set("mainMenuIndex", 5);
        game.key(-6);
        assertEquals(7, game.num("screenState"));
        // The knob moves in steps of 11 between 0 and 44: five -2 presses from 0 stop at 44, and
        // music is switched off there.
        assertEquals(11, game.num("volumeKnobOffset"));
        game.key(-1);
        assertEquals(0, game.num("volumeKnobOffset"));
        game.keys(-2, -2, -2, -2, -2);
        assertEquals(44, game.num("volumeKnobOffset"));
        game.waitFor("the music to stop", () -> game.num("currentMusic") == -1 && !game.flag("musicEnabled"));
        assertFalse(track(game, 6).getState() == Player.STARTED);
        game.key(-1);
        // One step up from the bottom, to 33, turns the music back on, and the menu track resumes.
        assertEquals(33, game.num("volumeKnobOffset"));
        assertTrue(game.flag("musicEnabled"));
        game.waitFor("the music again", () -> game.num("currentMusic") == 6);
        game.key(-7);
        assertEquals(5, game.num("screenState"));
        game.exit();
    }

    @Test
    public void inGameMinus6OpensTheGameMenuAndMinus7OrHidingPausesWithTheClockHeld() throws Exception {
        Game game = StoryModeTest.play();
        game.key(-6);
        assertEquals(20, game.num("screenState"));
        game.key(-4);
        // The game menu cursor skips items 1 and 4: -4 goes 0, 2, 3, 5, then wraps to 0, and -3
        // wraps from 0 to 5.
        assertEquals("item 1 is skipped", 2, game.num("pauseMenuIndex"));
        game.keys(-4, -4);
        assertEquals("item 4 is skipped", 5, game.num("pauseMenuIndex"));
        game.key(-4);
        assertEquals(0, game.num("pauseMenuIndex"));
        game.key(-3);
        assertEquals(5, game.num("pauseMenuIndex"));
        game.key(-5);
        // Volume and help opened from here return to the game menu (20), not the main menu.
        assertEquals(7, game.num("screenState"));
        game.key(-7);
        assertEquals("back to the game menu", 20, game.num("screenState"));
        game.set("pauseMenuIndex", 2);
        game.key(-5);
        assertEquals(8, game.num("screenState"));
        game.key(-7);
        assertEquals(20, game.num("screenState"));
        game.set("pauseMenuIndex", 0);
        game.key(-5);
        assertEquals(1, game.num("screenState"));

        game.key(-7);
        assertEquals(50, game.num("screenState"));
        // The clock is read during the pause; after 20 frames and a resume it has moved by less
        // than 5, so it did not run while paused.
        long held = (Long) game.get("clock");
        game.frames(20);
        game.key(-7);
        assertEquals(1, game.num("screenState"));
        assertTrue("the clock goes on from where it was held", (Long) game.get("clock") - held < 5);

        // Showing another Displayable hides the canvas, which pauses the game and records state 1
        // as previousState.
        Display.getDisplay(game.midlet).setCurrent(new Form("other"));
        game.waitFor("the pause", () -> game.num("screenState") == 50);
        assertEquals(1, game.num("previousState"));
        Display.getDisplay(game.midlet).setCurrent((javax.microedition.lcdui.Displayable) game.canvas);
        game.key(-7);
        assertEquals(1, game.num("screenState"));

        game.key(-6);
        game.set("pauseMenuIndex", 3);
        // Item 3 with -6 leaves to the main menu and closes the game menu.
        game.key(-6);
        assertEquals(5, game.num("screenState"));
        assertFalse(game.flag("pauseMenuOpen"));
        game.exit();
        assertTrue(game.ended());
    }
}
