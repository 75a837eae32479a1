/*
 * Drives the title and main menu with real key presses in one emulated game. JUnit runs the a_ to
 * e_ names in order, and each test starts where the previous one left the menu. Assertions read
 * private fields such as subState, stageNames and helpDialog by reflection through
 * GameDriver.field, so a renamed field makes these tests fail at run time, not at compile time.
 * The exit test destroys the MIDlet, and no test can run after it in this JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Title, main menu and its pages, in the order a user meets them; the exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    /**
     * Set by the first test; the rest assume a_ has already reached the menu.
     */
    private static Level game;

    /**
     * subState is private; the values asserted below are 0 for the entry list, 1 sound, 2 help and
     * 3 about.
     */
    private static int subState() {
        return GameDriver.intField(game, "subState");
    }

    /**
     * Resource 55 supplies the menu's entries (element 0) and the exit prompt (element 11).
     */
    private static String[] texts(int id) {
        return ((TextResource) game.sceneManager.getResource(id)).getTexts();
    }

    @Test
    public void a_titleLoadsItsDataAndAnimatesThenAKeyOpensTheMenu() {
        game = GameDriver.start();
        GameDriver.waitForState(1002, 15000);
        // At the sound prompt (state 1002) the right soft key gives the answer; the title, state
        // 1003, is given a longer wait.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(1003, 30000);
        assertTrue(game.colTable.length >= 2);
        assertTrue(game.rowCount > 0 && game.maxCols >= game.rowCount);
        // The array itself is captured, so the condition sees the title animation move the first
        // drop's y without reading the field again.
        final short[][] drops = (short[][]) GameDriver.field(game, "sliderValues");
        final int startY = drops[0][1];
        GameDriver.waitFor("the title animation", new GameDriver.Condition() {
            public boolean holds() {
                return drops[0][1] != startY;
            }
        }, 10000);
        // Fire leaves the title for the main menu, state 8, which opens on the entry list
        // (subState 0).
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(8, 10000);
        assertEquals(0, subState());
    }

    @Test
    public void b_upAndDownSkipTheHiddenEntries() {
        String[] entries = (String[]) GameDriver.field(game, "stageNames");
        assertEquals(Level.countDelimited(texts(55)[0]), entries.length);
        // Only entries 0, 2, 5, 6 and 7 are reachable here, so DOWN passes over 1, 3 and 4.
        int[] expected = {0, 2, 5, 6, 7};
        for (int i = 1; i < expected.length; i++) {
            GameDriver.press(GameDriver.DOWN);
            assertEquals(expected[i], GameDriver.menu().getCurrent());
        }
        // DOWN on the last entry does not wrap to the first.
        GameDriver.press(GameDriver.DOWN);
        assertEquals("the last entry stays", 7, GameDriver.menu().getCurrent());
        // Walks back up from the fourth expected entry to entry 0.
        for (int i = expected.length - 2; i >= 0; i--) {
            GameDriver.press(GameDriver.UP);
            assertEquals(expected[i], GameDriver.menu().getCurrent());
        }
    }

    @Test
    public void c_soundOptionTogglesWithLeftAndRightAndBackReturns() {
        // Entry 2 is the sound page; LEFT and RIGHT each flip the audio flag, so the two presses
        // restore it whatever it started as.
        GameDriver.openMainMenuEntry(2);
        assertEquals(1, subState());
        boolean before = game.isAudioEnabled();
        GameDriver.press(GameDriver.LEFT);
        assertEquals(!before, game.isAudioEnabled());
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(before, game.isAudioEnabled());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, subState());
    }

    @Test
    public void d_helpPagesTurnAndAboutShowsTheVersion() {
        // Entry 5 is help: DOWN turns to page 1, UP back to 0, and CLEAR returns to the list.
        GameDriver.openMainMenuEntry(5);
        assertEquals(2, subState());
        TextBox help = (TextBox) GameDriver.field(game, "helpDialog");
        assertTrue("help has pages to turn", GameDriver.intField(help, "pageCount") > 1);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.intField(help, "pageIndex"));
        GameDriver.press(GameDriver.UP);
        assertEquals(0, GameDriver.intField(help, "pageIndex"));
        GameDriver.press(GameDriver.CLEAR);
        assertEquals(0, subState());
        // Entry 6 is about; its text must end with the game's version string.
        GameDriver.openMainMenuEntry(6);
        assertEquals(3, subState());
        String about = (String) GameDriver.field(game, "helpText");
        assertTrue(about, about.endsWith(game.version));
        assertTrue(game.version.indexOf("1.0") >= 0);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, subState());
    }

    @Test
    public void d_textEndingInASpaceAfterABreakWrapsAndNoTextGivesTheSmallestBox() {
        // With '/' as the break, a space after it, or a space and one more break, still gives a
        // single line.
        assertEquals(1, DataUtils.splitLines("ab/ ", 200, 445).length);
        assertEquals(1, DataUtils.splitLines("ab/ /", 200, 445).length);
        // A null text still sizes the box, to its smallest height of 60.
        TextBox box = new TextBox(0, 0, 240, 100);
        box.setText(null, 1, 449);
        assertEquals(60, GameDriver.intField(box, "height"));
    }

    @Test
    public void e_exitAsksFirstBackReturnsAndTheLeftSoftKeyEndsTheMidlet() {
        // Entry 7 does not exit at once: it sets confirmPending and shows a prompt whose first
        // line is a prefix of 55[11].
        GameDriver.openMainMenuEntry(7);
        assertTrue(((Boolean) GameDriver.field(game, "confirmPending")).booleanValue());
        TextBox confirm = (TextBox) GameDriver.field(game, "confirmDialog");
        String[] lines = (String[]) GameDriver.field(confirm, "lines");
        assertTrue(texts(55)[11].startsWith(lines[0]));
        // Right soft declines and the game stays on the menu, state 8.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(((Boolean) GameDriver.field(game, "confirmPending")).booleanValue());
        assertEquals(8, game.state);
        GameDriver.openMainMenuEntry(7);
        // Left soft confirms and the MIDlet is destroyed, which is why this test runs last.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the MIDlet to end", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.midletEnded();
            }
        }, 10000);
    }
}
