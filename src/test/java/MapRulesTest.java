/*
 * Checks the numbers under the map's actions on one shared level-1 game, in the a_ to e_ order:
 * which menu entries the cursor can reach, how gains shrink on repeats, how addLevel and addScore
 * clamp, and how advanceTurn wraps the clock. talk and useDesk run a whole action through keys and
 * return the change it made, so a test can compare that change with the table value. Items and the
 * halving switch are set back because later tests depend on them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules under the map's actions, in a new game of level 1 (see MapActionsTest.toMap): disabled
 * menu entries, diminishing repeats, the stat caps, and the quarter-hour clock with its day.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapRulesTest {

    private static final int MEIQI = MapActionsTest.MEIQI;

    private static Level game;

    private static MenuSelection menu() {
        java.util.Vector stack = (java.util.Vector) GameDriver.field(game.board, "menuStack");
        return (MenuSelection) stack.lastElement();
    }

    /** Meiqi's action (62[1]) at the index, through her menu; gives her affection's change. */
    private static int talk(int action) {
        // Opens her menu, enters the actions list, moves down action times and confirms, then
        // closes the filled panel; the difference it returns shows a clamp at 0 or 100 as a
        // smaller change.
        int before = game.player.scores[MEIQI];
        MapActionsTest.standAt(game, 2, 8);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < action; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        MapActionsTest.waitForGauge(game);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, game.actionStage);
        return game.player.scores[MEIQI] - before;
    }

    /** The desk next to cell (0, 8), skipped to its end; gives the change of its first stat. */
    private static int useDesk(StatBlock desk) {
        // The same for the desk: fire starts it, left soft skips to the panel, and the first
        // stat's change is returned.
        int before = game.player.levels[desk.attackBonus];
        MapActionsTest.standAt(game, 0, 8);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT_SOFT);
        MapActionsTest.waitForStage(game, 4);
        MapActionsTest.waitForGauge(game);
        GameDriver.press(GameDriver.FIRE);
        return game.player.levels[desk.attackBonus] - before;
    }

    @Test
    public void a_disabledEntriesAreSkippedAndOnlyOwnedItemsCanBeChosen() {
        game = MapActionsTest.toMap();
        MapActionsTest.standAt(game, 2, 8);
        GameDriver.press(GameDriver.FIRE);
        // With no items the cursor cannot reach the items entry, so DOWN stays on 0.
        assertEquals("no items: the items entry is disabled", 1, menu().countEnabled());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, menu().getCurrent());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, game.actionStage);

        // Owning items 1 and 3 enables only those two: DOWN goes from 1 to 3 and wraps to 1, and
        // UP goes from 1 to 3.
        game.player.counters[1] = 1;
        game.player.counters[3] = 1;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the items list", 2, menu().getOffset());
        assertEquals(2, menu().countEnabled());
        assertEquals("the first owned item", 1, menu().getCurrent());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(3, menu().getCurrent());
        GameDriver.press(GameDriver.DOWN);
        assertEquals("round past the ones not owned", 1, menu().getCurrent());
        GameDriver.press(GameDriver.UP);
        assertEquals(3, menu().getCurrent());
        // The first back closes the items list, the second her menu.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, game.actionStage);
        game.player.counters[1] = 0;
        game.player.counters[3] = 0;
    }

    @Test
    public void b_aRepeatHalvesThenGivesNothingUnlessKey0TurnsHalvingOff() {
        // Three uses of one action: the full rowTable[3][3], then half by integer division (5
        // would give 2), then 0; visitGrid stops counting at 2.
        int value = game.rowTable[MEIQI][3];
        assertEquals(value, talk(3));
        assertEquals(value / 2, talk(3));
        assertEquals(0, talk(3));
        assertEquals("the day's uses stop counting at 2", 2, game.visitGrid[MEIQI][3]);
        // Uses are counted per action, so action 0 still gives its full value.
        assertEquals("another action counts apart", game.rowTable[MEIQI][0], talk(0));

        StatBlock desk = (StatBlock) game.board.map.cells[1][0][9];
        assertEquals(desk.defenseBonus, useDesk(desk));
        assertEquals("an activity halves too", desk.defenseBonus / 2, useDesk(desk));

        // Key 0 turns halving off, so action 3 gives its full value after two uses; the second
        // press turns halving back on.
        GameDriver.press('0');
        assertEquals("halving off", value, talk(3));
        GameDriver.press('0');
    }

    @Test
    public void c_statsStayWithinZeroAndTheLevelsOwnCapAndAffectionWithin100() {
        // Stat 0 clamps to row 3 of colTable at this level (70, not the 50 of row 1) and never
        // goes below 0; affection stays within 0 to 100.
        game.colTable[1][0] = 50;
        game.colTable[3][0] = 70;
        game.player.addLevel(0, 1000);
        assertEquals("level 1's cap row", 70, game.player.levels[0]);
        game.player.addLevel(0, -1000);
        assertEquals(0, game.player.levels[0]);
        game.player.addScore(MEIQI, 1000);
        assertEquals(100, game.player.scores[MEIQI]);
        game.player.addScore(MEIQI, -1000);
        assertEquals(0, game.player.scores[MEIQI]);
    }

    @Test
    public void d_theClockWrapsAtMidnightClearingTheDaysUsesAndTheDayEndsBefore0700() {
        // paused, so that the map does not end the day while the clock is set
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(6, game.actionStage);
        // 95 is 23:45: one more quarter hour wraps to 0, clears visitGrid and empties eventQueue.
        game.frameCounter = 95;
        game.eventQueue.addElement(new byte[] {0, 0, 9, 1});
        game.advanceTurn(1);
        assertEquals("a quarter hour past 23:45 is 00:00", 0, game.frameCounter);
        assertEquals("the day's uses are cleared", 0, game.visitGrid[MEIQI][3]);
        assertEquals(0, game.eventQueue.size());
        // 27 is 06:45, before the day starts at 07:00, so on resuming the day ends at once and the
        // night runs one quarter hour (animLimit 1) to 28.
        game.advanceTurn(27);
        assertEquals(27, game.frameCounter);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the day's end at 06:45", new GameDriver.Condition() {
            public boolean holds() {
                return game.actionPending;
            }
        }, 3000);
        assertEquals("the night runs to 07:00", 1, game.animLimit);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the map again", new GameDriver.Condition() {
            public boolean holds() {
                return !game.actionPending && game.actionStage == 0;
            }
        }, 10000);
        assertEquals(28, game.frameCounter);

        // 91 is 22:45, still inside the day, so three frames pass with no day's end.
        game.frameCounter = 91;
        GameDriver.frames(3);
        assertFalse("22:45 is still the day", game.actionPending);
    }

    @Test
    public void e_theScreenPointOfACellAboveTheFirstRowMapsBackToThatCell() {
        int[] point = new int[2];
        // Cell (1, -1) goes to its screen point (with 16 passed as given) and back through
        // convertCoords, and must come out as (1, -1) again, negative row kept.
        Level.isoToScreen(point, 1, -1, 16);
        int[] cell = new int[2];
        Level.convertCoords(cell, point[0], point[1]);
        assertEquals(1, cell[0]);
        assertEquals(-1, cell[1]);
    }
}
