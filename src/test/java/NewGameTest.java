/*
 * Drives a new game of level 1 through the running game with GameDriver key presses and checks the
 * Level fields it leaves behind. The four tests run in name order and share the static game, so
 * each starts where the last stopped: a reaches level select with no save and then sets the save
 * flag, b starts the new game over that save, and c and d walk on the map that b loaded.
 * NewGameLevel0Test reuses toMenuWithoutASave, waitForMap and assertCellsResolve to follow the
 * same path for level 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game of level 1 from the main menu: level select, the overwrite confirm once a save exists,
 * stage 0 (Xiaoyu's home: a wall at x 7 with a doorway at y 3-5, Meiqi at cell (2, 9)), walking.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    /**
     * Key code of the digit 9, held in test c to walk the avatar towards larger x, into the wall
     * at x 7.
     */
    private static final int KEY_9 = '9';

    /**
     * Set by test a and then used by b, c and d without the game restarting.
     */
    private static Level game;

    /**
     * The cast fails with a ClassCastException if the id holds any resource other than a
     * TextResource.
     */
    private static String[] texts(int id) {
        return ((TextResource) game.sceneManager.getResource(id)).getTexts();
    }

    /**
     * Read by reflection; callers compare with startsWith, so the box only needs to show the
     * beginning of a text entry.
     */
    private static String levelSelectLine() {
        TextBox box = (TextBox) GameDriver.field(game, "levelSelectDialog");
        return ((String[]) GameDriver.field(box, "lines"))[0];
    }

    /** The save flag (SaveState slot 1, byte 0) as the game holds it. */
    private static byte[] saveSlot(Level level) {
        // The returned array is the profile's own buffer, so a write to it changes the flag the
        // game reads without going through the record store.
        return ((byte[][]) GameDriver.field(level.profile, "buffers"))[1];
    }

    /** To the main menu as GameDriver.toMainMenu, with no save whatever the record store holds. */
    static Level toMenuWithoutASave() {
        final Level level = GameDriver.start();
        GameDriver.waitForState(1002, 15000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(1003, 30000);
        // Cleared once state 1003 is reached and before fire leads on, so whatever the record
        // store loaded earlier is overridden.
        saveSlot(level)[0] = 0;
        // Fire is repeated until state 8 holds and fullLoad is false; waiting on the state alone
        // could return while a load is still running.
        GameDriver.pressUntil(GameDriver.FIRE, "the main menu", new GameDriver.Condition() {
            public boolean holds() {
                return level.state == 8 && !level.sceneManager.fullLoad;
            }
        });
        return level;
    }

    /** Waits for the map of a new game: loaded, built, past the story's opening pages, and ticking. */
    static void waitForMap(final Level level) {
        StoryTest.waitForMap(level);
        // the story's first section places the avatar and opens its pages; fire closes them
        StoryTest.waitForOpcode(level, 7);
        // Fire is pressed until StoryTest.runner returns null, so every page that opened is
        // closed, however many there are.
        GameDriver.pressUntil(GameDriver.FIRE, "the opening pages to close", new GameDriver.Condition() {
            public boolean holds() {
                return StoryTest.runner(level) == null;
            }
        });
        // More than two ticks past this value means at least three avatar updates have run since
        // the pages closed.
        final int tick = level.player.tick;
        GameDriver.waitFor("the avatar's update to run", new GameDriver.Condition() {
            public boolean holds() {
                return level.player.tick > tick + 2;
            }
        }, 5000);
    }

    /** Every cell of both layers resolves through the root ObjectGroup to a loaded sheet's motion. */
    static void assertCellsResolve(Level level) {
        PropertyBag[][][] cells = level.board.map.cells;
        // Only layers 0 and 1 are checked, and null cells are skipped.
        for (int layer = 0; layer < 2; layer++) {
            for (int x = 0; x < cells[layer].length; x++) {
                for (int y = 0; y < cells[layer][x].length; y++) {
                    if (cells[layer][x][y] != null) {
                        // The code holds the resource id in its high 16 bits and the motion in its
                        // low 8; for example (419 << 16) | 2 gives resource 419, motion 2, and
                        // bits 8 to 15 are not looked at.
                        int code = level.sceneManager.evaluate(cells[layer][x][y]);
                        String at = "layer " + layer + " cell " + x + "," + y;
                        assertTrue(at, level.sceneManager.getResource(code >>> 16) instanceof AnimationSet);
                        assertTrue(at, level.sceneManager.getFrameLength(code >>> 16, code & 255) > 0);
                    }
                }
            }
        }
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // Masking off the top byte drops alpha, so the result compares with a plain 0xRRGGBB
        // constant.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void a_startGameOpensLevelSelectWhereLeftAndRightSwitchAndBackReturns() {
        game = toMenuWithoutASave();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(60, 10000);
        assertEquals(0, game.selectedLevel);
        // Level 0 shows entry 0 of text 57, and after right level 1 shows entry 1, so the dialog
        // follows selectedLevel.
        assertTrue(texts(57)[0].startsWith(levelSelectLine()));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, game.selectedLevel);
        assertTrue(texts(57)[1].startsWith(levelSelectLine()));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, game.selectedLevel);
        // From here on a save is present (saving itself is not part of a new game).
        saveSlot(game)[0] = 1;
        // Right soft leaves level select for the main menu, state 8, which is now built with the
        // save flag at 1.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(8, 10000);
        assertEquals("with a save the menu offers continue / new game", 4, GameDriver.intField(game, "subState"));
    }

    @Test
    public void b_aNewGameOverASaveAsksFirstThenLevel1StartsOnStage0() {
        // Down and fire pick the second item of the subState 4 menu, which leads back to level
        // select, state 60.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(60, 10000);
        GameDriver.press(GameDriver.RIGHT);
        // Fire on level 1 with a save present shows the confirm, entry 10 of text 55, in the same
        // dialog.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(texts(55)[10].startsWith(levelSelectLine()));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(60, game.state);
        assertTrue("back shows the level again", texts(57)[1].startsWith(levelSelectLine()));
        GameDriver.press(GameDriver.FIRE);
        // Fire reopens the confirm and left soft accepts it, so the load of stage 0 begins.
        GameDriver.press(GameDriver.LEFT_SOFT);
        waitForMap(game);
        assertEquals(1, game.selectedLevel);
        assertEquals(0, game.currentStage);
        // getEnabled at 0 shows that accepting the confirm cleared the save flag.
        assertEquals("the save is given up", 0, game.profile.getEnabled());
        // Compared by identity, so board.map must be the loaded resource 1 itself.
        assertSame(game.sceneManager.getResource(1), game.board.map);
        assertSame(game.units[3], game.board.map.cells[1][2][9]);
        assertSame(game.units[6], game.board.map.cells[1][9][3]);
        assertEquals(0, game.actionStage);
        assertCellsResolve(game);
    }

    @Test
    public void c_aWallStopsTheAvatarWhereTheDoorwayLetsItThroughAndTheCameraFollows() {
        // setPlayerPosition takes cell coordinates; cells are 16 pixels wide, as the expected 7 *
        // 16 - 9 shows.
        game.setPlayerPosition(6, 8);
        GameDriver.hold(KEY_9, 1000);
        // Worked number: the stop at 103 plus 9 reaches 112, which is 7 * 16, the wall cell's
        // edge.
        assertEquals("the box stops flush against the wall at (7, 8)", 7 * 16 - 9, game.player.position[0]);
        game.setPlayerPosition(6, 4);
        // One frame lets the camera take the new position before its x is recorded.
        GameDriver.frames(1);
        int cameraX = game.board.cameraPos[0];
        GameDriver.hold(KEY_9, 1000);
        // Getting through means reaching cell 8, that is x of at least 128.
        assertTrue("through the doorway at (7, 4)", game.player.position[0] >= 8 * 16);
        assertTrue("the camera follows", game.board.cameraPos[0] > cameraX);
        int x = game.player.position[0];
        int y = game.player.position[1];
        GameDriver.hold(GameDriver.DOWN, 500);
        assertTrue("down moves along both map axes", game.player.position[0] > x && game.player.position[1] > y);
    }

    @Test
    public void d_personsAreDrawnAndTheMarkerShowsOnlyNextToOne() {
        Image image = Image.createImage(240, 320);
        // Cell (6, 1) is taken to be next to nobody, so actionPending must be 0 after three
        // frames.
        game.setPlayerPosition(6, 1);
        GameDriver.frames(3);
        assertEquals(0, game.player.actionPending);
        game.setPlayerPosition(2, 8);
        GameDriver.waitFor("the marker next to Meiqi at (2, 9)", new GameDriver.Condition() {
            public boolean holds() {
                return game.player.actionPending == 1;
            }
        }, 3000);
        game.board.paintWorld(image.getGraphics());
        int[] camera = game.board.cameraPos;
        int[] avatar = game.player.renderPos;
        // The marker is sampled 9 pixels right of and 56 pixels above (4 - 60) the avatar's render
        // position, less the camera.
        assertEquals("the marker above the avatar's head", 0xfaf078,
            pixel(image, avatar[0] - camera[0] + 9, avatar[1] - camera[1] + 4 - 60));
        int[] cell = new int[2];
        // isoToScreen writes cell (2, 9)'s screen position into cell, with 16 as its last
        // argument; adding 16 and 8 samples inside the sprite drawn there.
        Level.isoToScreen(cell, 2, 9, 16);
        assertEquals("Meiqi's sheet (403 + 3) at her cell", 0xb478dc,
            pixel(image, cell[0] - camera[0] + 16, cell[1] - camera[1] + 8));
    }
}
