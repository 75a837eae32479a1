/*
 * Starts the MIDlet and checks that, after the splash, both GameCanvas verify calls and
 * isSuspended return false, then that state 1002 comes with its background image loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void seedShowsTheSplashThenTheLogoThenTheSoundPrompt() {
        Level game = GameDriver.start();
        assertFalse("integrity checks pass once the splash has run", GameCanvas.verifyKey0());
        assertFalse(GameCanvas.verifyKey1());
        assertFalse(GameCanvas.isSuspended());
        GameDriver.waitForState(1002, 15000);
        assertEquals(1002, game.state);
        assertNotNull("the sound prompt has its background", game.backgroundImage);
    }
}
