/*
 * Checks EventCondition rows against a live level-1 map. Each test sets a piece of game state (a
 * flag, the avatar's point, the clock, the avatar's values), builds a row of opcode and operands,
 * and asserts whether check() holds. The game reaches the map once for the class and every test
 * shares it, so several tests put back what they change to keep the others independent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the head rows (EventCondition, opcodes 0-11) that start a story section, checked on
 * the first map of a new game of level 1 (see MapActionsTest.toMap) with the map's events stilled.
 */
public class EventConditionTest {

    /**
     * The one level shared by all tests; it stays on the map for the whole class, so state that
     * one test leaves behind can be seen by the next.
     */
    private static Level game;

    /**
     * Reaching the map drives the running game through key presses, so it is done once for the
     * class rather than before each test.
     */
    @BeforeClass
    public static void toMap() {
        game = MapActionsTest.toMap();
    }

    /**
     * Narrows each operand to a short, the type EventCondition takes, then binds the condition to
     * the target sequence and evaluates it; the cast keeps only the low 16 bits, so operands must
     * fit in a short.
     */
    private static boolean check(ActionSequence target, int[] row) {
        short[] params = new short[row.length];
        for (int i = 0; i < row.length; i++) {
            params[i] = (short) row[i];
        }
        return new EventCondition(params, target).check();
    }

    /**
     * For rows whose result is only true or false: a fresh sequence takes whatever the condition
     * hands on and is then dropped.
     */
    private static boolean check(int[] row) {
        return check(new ActionSequence(), row);
    }

    /**
     * Sets the current and the target position to the same pixel point, so the two agree when the
     * condition reads the avatar.
     */
    private static void placeAvatar(int x, int y) {
        game.player.position[0] = game.player.targetPos[0] = x;
        game.player.position[1] = game.player.targetPos[1] = y;
    }

    @Test
    public void theOperatorsAreEqualGreaterAndLessOnAVariable() {
        // With flag 5 at 3, row {4, flag, operator, value} uses 0 for equal, 1 for greater and 2
        // for less; for example {4, 5, 1, 2} holds because 3 > 2, and {4, 5, 2, 3} fails because 3
        // is not below 3.
        game.visitFlags[5] = 3;
        assertTrue(check(new int[] {4, 5, 0, 3}));
        assertFalse(check(new int[] {4, 5, 0, 2}));
        assertTrue(check(new int[] {4, 5, 1, 2}));
        assertFalse(check(new int[] {4, 5, 1, 3}));
        assertTrue(check(new int[] {4, 5, 2, 4}));
        assertFalse(check(new int[] {4, 5, 2, 3}));
        // An operator past 2 makes the row fail instead of throwing.
        assertFalse("no other operator", check(new int[] {4, 5, 3, 3}));
        game.visitFlags[5] = 0;
    }

    @Test
    public void theWholeAvatarBoxMustLieInTheCellRectangle() {
        // Row {1, x1, y1, x2, y2} names a rectangle of cells; at pixel point (20, 20) the avatar
        // lies inside cell (1, 1), cells being 16 pixels wide as the centre 2 * 16 + 8 below
        // shows.
        placeAvatar(20, 20);
        assertTrue(check(new int[] {1, 1, 1, 1, 1}));
        // Four pixels further right, part of the box crosses into column 2, so the one-cell
        // rectangle fails while columns 1 to 2 hold.
        placeAvatar(24, 20);
        assertFalse("its right edge is in cell 2", check(new int[] {1, 1, 1, 1, 1}));
        assertTrue(check(new int[] {1, 1, 1, 2, 1}));
        placeAvatar(15, 20);
        assertFalse(check(new int[] {1, 1, 1, 2, 1}));
    }

    @Test
    public void theClockIsComparedInWholeHoursAndKind0AlwaysHolds() {
        // The clock counts quarter hours: 52 / 4 = 13 is 13:00, and 53 is 13:15. Row {11, 1,
        // operator, hour} holds at 52 for greater than 12 and equal to 13, fails for greater than
        // 13, and at 53 fails for equal to 13.
        game.frameCounter = 52;
        assertTrue("13:00 is past 12", check(new int[] {11, 1, 1, 12}));
        assertFalse(check(new int[] {11, 1, 1, 13}));
        assertTrue(check(new int[] {11, 1, 0, 13}));
        game.frameCounter = 53;
        assertFalse("13:15 is not 13", check(new int[] {11, 1, 0, 13}));
        // Kind 0 holds whatever the clock and the other operands are.
        assertTrue(check(new int[] {11, 0, 0, 0}));
    }

    @Test
    public void aPersonOrAPropNextToTheAvatarHoldsAndHandsOnTheirCells() {
        // At (2, 8), one cell from Meiqi at (2, 9); a holding person row {5, person} also
        // activates the target and writes her cell's centre in pixels: 2 * 16 + 8 = 40 into
        // repeatCount, 9 * 16 + 8 = 152 into lastValue.
        game.setPlayerPosition(2, 8);
        ActionSequence target = new ActionSequence();
        assertTrue("Meiqi at (2, 9)", check(target, new int[] {5, MapActionsTest.MEIQI}));
        assertTrue(target.active);
        assertEquals("her cell's centre", 2 * 16 + 8, target.repeatCount);
        assertEquals(9 * 16 + 8, target.lastValue);
        assertFalse("nobody else is near", check(new int[] {5, 2}));

        // Row {2, kind} holds for a prop beside the avatar whose stateB matches the kind and whose
        // stateC is 0; stateC is set back to 0 afterwards.
        StateBlock prop = (StateBlock) game.board.map.cells[1][4][5];
        game.setPlayerPosition(4, 4);
        assertTrue(check(new int[] {2, prop.stateB}));
        assertFalse(check(new int[] {2, prop.stateB + 1}));
        prop.stateC = 1;
        assertFalse("a prop that is not in its first state", check(new int[] {2, prop.stateB}));
        prop.stateC = 0;
        // At (8, 8) the avatar is several cells from the prop at (4, 5), so the row fails.
        game.setPlayerPosition(8, 8);
        assertFalse("too far", check(new int[] {2, prop.stateB}));
    }

    @Test
    public void theAvatarsValuesAndTheLevel() {
        // Row 3 reads auxBytes (a key item), row 7 reads counters (an item's count) and row 6
        // reads a stat from levels; each value is put back right after its check.
        game.player.auxBytes[1] = 1;
        assertTrue("a key item", check(new int[] {3, 1, 0, 1}));
        game.player.auxBytes[1] = 0;
        game.player.counters[2] = 2;
        assertTrue("an item's count", check(new int[] {7, 2, 1, 1}));
        game.player.counters[2] = 0;
        // Operator 2 with the stat plus one holds whatever the stat is, since every value is below
        // itself plus one.
        assertTrue("a stat", check(new int[] {6, 0, 2, game.player.levels[0] + 1}));
        // Cloned so the first four stats can be overwritten and the whole array put back
        // afterwards.
        short[] levels = (short[]) game.player.levels.clone();
        game.player.levels[0] = 10;
        game.player.levels[1] = 11;
        game.player.levels[2] = 12;
        game.player.levels[3] = 13;
        // Row 10 truncates the average of stats 0 to 3: (10 + 11 + 12 + 13) / 4 = 46 / 4 = 11, so
        // equal to 11 holds.
        assertTrue("the first four stats' truncated average", check(new int[] {10, 0, 0, 11}));
        game.player.levels = levels;
        // Row {9, level} compares with the game's level, 1 here: 1 holds and 0 fails.
        assertTrue(check(new int[] {9, 1}));
        assertFalse(check(new int[] {9, 0}));
    }
}
