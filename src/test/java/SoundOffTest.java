/*
 * Starts the game, waits for the sound prompt (state 1002), and checks that the right soft key
 * turns audio off and moves to state 1000.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundOffTest {

    @Test
    public void rightSoftKeyTurnsSoundOffAndGoesOnToLoading() {
        Level game = GameDriver.start();
        GameDriver.waitForState(1002, 15000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(game.isAudioEnabled());
        assertEquals(1000, game.state);
    }
}
