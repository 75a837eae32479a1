/*
 * Plays the first map of a new level-1 game through key presses, one map action per test in the a_
 * to f_ order the names fix. toMap reaches the map and pauses every event, so only the player's
 * own actions change state. Each test stands the avatar beside Meiqi or the desk, presses keys,
 * and checks actionStage (0 map, 1 looks, 2 pages, 3 a person's menu, 4 result panel, 5 animation,
 * 6 paused), the avatar's values, the clock, and that the view paints without an exception. State
 * carries from one test to the next, so each one ends back at stage 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map's own actions in a new game of level 1 (stage 0, Xiaoyu's home: Meiqi, person 3, at cell
 * (2, 9); a desk, activity object kind 0 giving stat 0 +3 and stat 2 +2, at (0, 9)), one step per
 * job: talking, an activity, the log/items/stats pages, the cheats, the looks panel, the day's end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapActionsTest {

    /**
     * Digit keys are pressed by their character codes, the values MIDP gives KEY_NUM0 and
     * KEY_NUM5.
     */
    static final int KEY_0 = '0', KEY_5 = '5';
    /**
     * Meiqi's person index into scores, units, rowTable and visitGrid.
     */
    static final int MEIQI = 3;

    private static Level game;

    /** A new game of level 1 on its first map, its story's opening played and the story stilled. */
    static Level toMap() {
        Level level = StoryTest.newGame(1);
        // The story (its section sets) may open with pages; fire turns them. Then every event of
        // the stage is paused, so only the map's own actions run in these tests.
        for (int i = 0; i < 60 && !idle(level); i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        // Sixty presses bound the wait; if the story still has pages or a pending action, the
        // class fails here and not in a later test.
        assertTrue("the map is idle", idle(level));
        // The cursor group and every actor slot are stilled; a null slot is passed over by the
        // null check in still.
        still(level.board.cursor);
        for (int i = 0; i < level.actorSlots.length; i++) {
            still(level.actorSlots[i]);
        }
        return level;
    }

    /**
     * Idle means state 20 with a cursor that has nothing selected, an empty pending list, action
     * stage 0 and no pending action.
     */
    private static boolean idle(Level level) {
        return level.state == 20 && level.board.cursor != null && level.board.cursor.selectedIndex == -1
            && level.pendingList.size() == 0 && level.actionStage == 0 && !level.actionPending;
    }

    /**
     * Turns off looping and pauses every event of the group, so none of them advances or starts
     * again.
     */
    private static void still(EventGroup group) {
        for (int i = 0; group != null && i < group.events.size(); i++) {
            group.getEvent(i).looping = false;
            group.getEvent(i).paused = true;
        }
    }

    /** Puts the avatar on a cell and waits for the marker that something is next to it. */
    static void standAt(final Level level, int x, int y) {
        // Polls until player.actionPending is 1; the tests press keys only once this marker shows.
        level.setPlayerPosition(x, y);
        GameDriver.waitFor("the marker", new GameDriver.Condition() {
            public boolean holds() {
                return level.player.actionPending == 1;
            }
        }, 3000);
    }

    /**
     * For stages that are reached a few frames after a key, such as the result panel after a
     * skipped animation.
     */
    static void waitForStage(final Level level, final int stage) {
        GameDriver.waitFor("map sub-state " + stage, new GameDriver.Condition() {
            public boolean holds() {
                return level.actionStage == stage;
            }
        }, 5000);
    }

    /**
     * gaugeDone marks the result panel as filled; fire pressed after it closes the panel.
     */
    static void waitForGauge(final Level level) {
        GameDriver.waitFor("the result panel to fill", new GameDriver.Condition() {
            public boolean holds() {
                return level.gaugeDone;
            }
        }, 8000);
    }

    /** The map view as it paints now (fails on an exception in the paint path). */
    static Image paint(Level level) {
        // Paints the world into an off-screen 240x320 image with the text font set; only the
        // absence of an exception is tested, and the pixels are never read.
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setFont(TextRenderer.font);
        level.board.paintWorld(g);
        return image;
    }

    /**
     * A row of the private gaugeTable, read at index 0: row 1 is the value shown, row 2 the
     * change, row 3 the maximum, as the tests below assert.
     */
    private static short[] gaugeRow(int row) {
        return ((short[][]) GameDriver.field(game, "gaugeTable"))[row];
    }

    /**
     * The board keeps its open menus on a stack; the last element is the menu in front.
     */
    private static MenuSelection menu() {
        java.util.Vector stack = (java.util.Vector) GameDriver.field(game.board, "menuStack");
        return (MenuSelection) stack.lastElement();
    }

    @Test
    public void a_fireOr5NextToAPersonOpensHerMenuAndAnEntryChangesHerAffectionAndTheClock() {
        game = toMap();
        standAt(game, 2, 8);
        int affection = game.player.scores[MEIQI];
        int clock = game.frameCounter;
        // Key 5 opens her menu just as fire does.
        GameDriver.press(KEY_5);
        assertEquals("her menu", 3, game.actionStage);
        assertEquals("she talks", 1, game.units[MEIQI].stateD);
        // With no items only the actions entry is enabled; fire opens the actions list at offset
        // 1.
        assertEquals("no items: only the actions entry", 1, menu().countEnabled());
        paint(game);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the actions of 62[1]", 1, menu().getOffset());
        // The second action adds rowTable[3][1] to her affection at once, moves the clock one
        // quarter hour, and puts that change in row 2; row 1 holds the new affection once the
        // gauge is done.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the result panel", 4, game.actionStage);
        assertEquals(affection + game.rowTable[MEIQI][1], game.player.scores[MEIQI]);
        assertEquals("a quarter hour", clock + 1, game.frameCounter);
        assertEquals("the panel shows her change", game.rowTable[MEIQI][1], gaugeRow(2)[0]);
        waitForGauge(game);
        assertEquals(affection + game.rowTable[MEIQI][1], gaugeRow(1)[0]);
        paint(game);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("fire closes the filled panel", 0, game.actionStage);
        assertEquals(0, game.units[MEIQI].stateD);

        // with an item (62[2] entry 2) the items entry opens and lists only what the avatar has
        game.player.counters[2] = 1;
        affection = game.player.scores[MEIQI];
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, menu().countEnabled());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the items of 62[2]", 2, menu().getOffset());
        // In the items list only item 2 is enabled, being the one owned, so the cursor lands on
        // it.
        assertEquals(1, menu().countEnabled());
        assertEquals(2, menu().getCurrent());
        paint(game);
        GameDriver.press(GameDriver.FIRE);
        // Giving the item adds rowTable[3][menuItemCount + 2] and uses the item up.
        assertEquals(affection + game.rowTable[MEIQI][game.menuItemCount + 2], game.player.scores[MEIQI]);
        assertEquals("the item is given", 0, game.player.counters[2]);
        // Back closes the panel even before the gauge fills.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("back closes the panel at once", 0, game.actionStage);
    }

    @Test
    public void b_fireNextToAnActivityPlaysItsAnimationWhichPausesAndSkipsThenRaisesTheStats() {
        // The fields are read as first stat attackBonus with gain defenseBonus, and second stat
        // speedBonus with gain luckBonus.
        StatBlock desk = (StatBlock) game.board.map.cells[1][0][9];
        short[] levels = (short[]) game.player.levels.clone();
        int clock = game.frameCounter;
        standAt(game, 0, 8);
        GameDriver.press(GameDriver.FIRE);
        // stateD is 1 while the animation plays and stateE is its frame; in pause (stage 6) stateE
        // stays the same across three frames.
        assertEquals("the animation plays", 5, game.actionStage);
        assertEquals(1, desk.stateD);
        paint(game);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("the right soft key pauses", 6, game.actionStage);
        int frame = desk.stateE;
        GameDriver.frames(3);
        assertEquals("paused", frame, desk.stateE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("and back", 5, game.actionStage);
        // Left soft skips to the end: the panel follows, the desk's stateD drops to 0, and the
        // clock gains two quarter hours, against one for talking.
        GameDriver.press(GameDriver.LEFT_SOFT);
        waitForStage(game, 4);
        assertEquals("the left soft key skips to the end", 0, desk.stateD);
        assertEquals(clock + 2, game.frameCounter);
        assertEquals(levels[desk.attackBonus] + desk.defenseBonus, game.player.levels[desk.attackBonus]);
        assertEquals(levels[desk.speedBonus] + desk.luckBonus, game.player.levels[desk.speedBonus]);
        // The panel's maximum is the stat's colTable[3] cap, the same row that addLevel clamps to.
        assertEquals("the panel's maximum is the cap", game.colTable[3][desk.attackBonus], gaugeRow(3)[0]);
        paint(game);
        waitForGauge(game);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, game.actionStage);
    }

    @Test
    public void c_theLeftSoftKeyOpensTheLogItemsAndStatsPagesWhichSwitchScrollAndClose() {
        // Element 9 of resource 55 holds the page titles separated by '#', and menuPage indexes
        // them.
        String[] titles = ((TextResource) game.sceneManager.getResource(55)).getTexts()[9].split("#");
        // Seeds one log entry, shown as hintTexts[0] with '#' between title and text, together
        // with one item (counters[1]) and one key item (auxBytes[0]).
        game.pendingEffects.addElement(new short[] {0, 0});
        game.player.counters[1] = 3;
        game.player.auxBytes[0] = 1;
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, game.actionStage);
        assertEquals("日誌", titles[GameDriver.intField(game.board, "menuPage")]);
        java.util.Vector lines = (java.util.Vector) GameDriver.field(game.board, "menuLines");
        assertEquals("the entry's title and text (366[0])", game.hintTexts[0].replace('#', '/'),
            lines.elementAt(0) + "/" + lines.elementAt(1));
        paint(game);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("物品", titles[GameDriver.intField(game.board, "menuPage")]);
        assertEquals("one item, one key item", 1, GameDriver.intField(game.board, "statCount"));
        assertEquals(1, GameDriver.intField(game.board, "statPage"));
        paint(game);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("狀態", titles[GameDriver.intField(game.board, "menuPage")]);
        paint(game);
        // Each DOWN or UP moves menuScroll by one line on the stats page.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, GameDriver.intField(game.board, "menuScroll"));
        GameDriver.press(GameDriver.UP);
        assertEquals(1, GameDriver.intField(game.board, "menuScroll"));
        paint(game);
        // RIGHT from the last page wraps to the first.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("the pages wrap to the log", "日誌", titles[GameDriver.intField(game.board, "menuPage")]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, game.actionStage);
    }

    @Test
    public void d_key0TogglesTheHalvingAndFourPressesOnTheStatsPageFillStatsAndHealth() {
        // firstFrame is the halving switch: while it is true, repeated actions halve, and key 0 on
        // the map flips it.
        assertTrue(game.firstFrame);
        GameDriver.press(KEY_0);
        assertFalse("repeats no longer halve", game.firstFrame);
        GameDriver.press(KEY_0);
        assertTrue(game.firstFrame);
        // Left soft opens the pages on the log, and LEFT wraps back to the stats page, where the
        // cheat is typed.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.LEFT);
        // Presses made while cheatEnabled is false do not count: after the flag is set, three more
        // presses leave stat 0 below its cap, and the fourth fills every stat to colTable[3] and
        // every score to 100.
        game.cheatEnabled = false;
        for (int i = 0; i < 4; i++) {
            GameDriver.press(KEY_0);
        }
        assertTrue("no cheat with Game-Cheat off", game.player.levels[0] < game.colTable[3][0]);
        game.cheatEnabled = true;
        GameDriver.press(KEY_0);
        GameDriver.press(KEY_0);
        GameDriver.press(KEY_0);
        assertTrue(game.player.levels[0] < game.colTable[3][0]);
        GameDriver.press(KEY_0);
        for (int i = 0; i < game.player.levels.length; i++) {
            assertEquals(game.colTable[3][i], game.player.levels[i]);
        }
        for (int i = 0; i < game.player.scores.length; i++) {
            assertEquals(100, game.player.scores[i]);
        }
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, game.actionStage);
    }

    @Test
    public void e_theStorysLooksStepOpensThePanelWhereUnlockedPoseFaceAndBodyAreChosen() {
        int clock = game.frameCounter;
        // Runs story opcode 23 on its own, which opens the looks panel (stage 1); closing the
        // panel costs one quarter hour.
        new ScriptRunner(new short[] {23}, null).execute();
        waitForStage(game, 1);
        paint(game);
        // RIGHT steps through poses 0, 1 and 2; with 3 and 4 locked the next RIGHT wraps to 0, and
        // once flagsTable[0][4] unlocks pose 4, LEFT from 0 wraps to it.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, game.player.poseIndex);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("poses 3 and 4 are locked", 0, game.player.poseIndex);
        game.flagsTable[0][4] = 1;
        GameDriver.press(GameDriver.LEFT);
        assertEquals("an unlocked pose", 4, game.player.poseIndex);
        // Each DOWN selects the next row: RIGHT then sets face 1, and LEFT leaves the body at 2.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(1, game.player.faceIndex);
        assertEquals(2, game.player.bodyIndex);
        paint(game);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("back to the map", 0, game.actionStage);
        assertEquals("a quarter hour", clock + 1, game.frameCounter);
        assertEquals(4, game.player.poseIndex);
    }

    @Test
    public void f_leaving0700To2300EndsTheDayWithTheNoticeAndASaveFireContinuesLeftSoftSkips() {
        ((byte[][]) GameDriver.field(game.profile, "buffers"))[1][0] = 0;
        // 91 quarter hours is 22:45; talking adds one, giving 92, which is 23:00 and the end of
        // the 07:00 to 23:00 day, so closing the panel starts the day's end.
        game.frameCounter = 91;
        standAt(game, 2, 8);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(92, game.frameCounter);
        // visitGrid[3][0] counts today's uses of her action 0; the night below resets it.
        assertTrue(game.visitGrid[MEIQI][0] > 0);
        waitForGauge(game);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the day's end", new GameDriver.Condition() {
            public boolean holds() {
                return game.actionPending;
            }
        }, 3000);
        // animState 3 is the notice, whose first line is a prefix of 55[17]; fire moves it on to
        // the night, animState 2.
        assertEquals("the notice", 3, game.animState);
        String notice = ((TextResource) game.sceneManager.getResource(55)).getTexts()[17];
        assertTrue(notice.startsWith(((String[]) GameDriver.field(game.rightDialog, "lines"))[0]));
        assertEquals("saved", 1, game.profile.getEnabled());
        paint(game);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the night", new GameDriver.Condition() {
            public boolean holds() {
                return game.animState == 2;
            }
        }, 5000);
        paint(game);
        GameDriver.press(GameDriver.LEFT_SOFT);
        // Left soft skips the night to 07:00, quarter hour 28 (7 * 4), and play returns to stage 0
        // of stage 0.
        assertEquals("skipped to 07:00", 28, game.frameCounter);
        assertEquals("the day's counters are reset", 0, game.visitGrid[MEIQI][0]);
        GameDriver.waitFor("the map again", new GameDriver.Condition() {
            public boolean holds() {
                return !game.actionPending;
            }
        }, 5000);
        assertEquals(0, game.actionStage);
        assertEquals(0, game.currentStage);
    }
}
