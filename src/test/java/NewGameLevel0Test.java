import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game of level 0 (no save): level select's default level starts on stage 11, the station square. */
public class NewGameLevel0Test {

    @Test
    public void level0StartsOnStage11WithItsPeopleAndAvatar() {
        // The save flag is cleared before the menu, so fire opens level select at once with no
        // overwrite confirm.
        Level game = NewGameTest.toMenuWithoutASave();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(60, 10000);
        // Fire without moving the selection starts the default level 0.
        GameDriver.press(GameDriver.FIRE);
        NewGameTest.waitForMap(game);
        assertEquals(0, game.selectedLevel);
        assertEquals(11, game.currentStage);
        // Stage 11's map is resource 12, one past the stage number.
        assertSame(game.sceneManager.getResource(12), game.board.map);
        assertSame(game.units[2], game.board.map.cells[1][4][4]);
        assertSame(game.units[7], game.board.map.cells[1][7][10]);
        for (int facing = 0; facing < 4; facing++) {
            // the first part of each facing's block of 13 (519-570) walks
            assertTrue("facing " + facing, game.sceneManager.getFrameLength(519 + 13 * facing, 1) > 0);
        }
        NewGameTest.assertCellsResolve(game);
    }
}
