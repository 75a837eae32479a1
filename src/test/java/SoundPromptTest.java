/*
 * At the sound prompt (state 1002), the left soft key must turn audio on and move to state 1000,
 * whose loading animation and exit text are resources 3 and 2. Once loadingTicks passes 2, FIRE
 * must skip ahead, and state 1003 must follow within 30 s.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundPromptTest {

    @Test
    public void leftSoftKeyTurnsSoundOnThenLoadingRunsAndAKeySkipsIt() {
        final Level game = GameDriver.start();
        GameDriver.waitForState(1002, 15000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(game.isAudioEnabled());
        assertEquals(1000, game.state);
        // the loading animation and the exit text come from the logo pack
        assertTrue(game.sceneManager.getResource(3) instanceof AnimationSet);
        assertTrue(game.sceneManager.getResource(2) instanceof TextResource);
        GameDriver.waitFor("the loading animation to run", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.intField(game, "loadingTicks") > 2;
            }
        }, 5000);
        GameDriver.press(GameDriver.FIRE);
        // Checked straight after the press, so the skip must raise loadingTicks to at least 35 at
        // once, not over later ticks.
        assertTrue("a key skips to the second part", GameDriver.intField(game, "loadingTicks") >= 35);
        GameDriver.waitForState(1003, 30000);
    }
}
