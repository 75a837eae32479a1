/*
 * Starts the game, presses clear once state 1002 is reached, and checks that the MIDlet ends while
 * the state is still 1002.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuitAtPromptTest {

    @Test
    public void clearAtTheSoundPromptEndsTheMidlet() {
        Level game = GameDriver.start();
        GameDriver.waitForState(1002, 15000);
        GameDriver.press(GameDriver.CLEAR);
        GameDriver.waitFor("the MIDlet to end", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.midletEnded();
            }
        }, 10000);
        assertEquals(1002, game.state);
    }
}
