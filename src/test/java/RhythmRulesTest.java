import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a rhythm round rests on, on rounds of its own made while the game's round (state 30,
 * free play at the first difficulty, speed 0) stands paused: the keys of the lanes, the hit window
 * around the line at y 55, misses, the combo and its bonus, and holds.
 */
public class RhythmRulesTest {

    private static Level game;

    private RhythmScreen round;

    @BeforeClass
    public static void startAPausedRound() {
        // The special flag shows the mini games in the menu, as the story's end sets it.
        game = GameDriver.toMainMenu(GameDriver.RIGHT_SOFT);
        game.profile.setSpecial();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        RhythmGameTest.startRound();
        // The last key pauses the game's own round (state 30); the tests tick only rounds they
        // build themselves.
        GameDriver.press(GameDriver.RIGHT_SOFT);
    }

    /**
     * Calls a method whose parameters are all int. getDeclaredMethod sees only methods declared on
     * the owner's own class, not inherited ones. Any failure becomes an AssertionError, so the
     * test fails rather than erroring.
     */
    private static Object call(Object owner, String name, int[] args) {
        try {
            Class[] types = new Class[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = Integer.TYPE;
                values[i] = new Integer(args[i]);
            }
            Method m = owner.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(owner, values);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void set(String name, int value) {
        try {
            // Only fields declared on RhythmScreen itself are found.
            Field f = RhythmScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(round, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private int get(String name) {
        return GameDriver.intField(round, name);
    }

    /** A new round with no patterns left to spawn and no lane held. */
    private void newRound() {
        round = new RhythmScreen();
        set("spawnCooldown", 0);
        set("touchedLane", -1);
        round.tick();
    }

    /** Puts a note of a lane on the board with its head at y (hold length 0 = a tap). */
    private void note(int lane, int y, int hold) {
        // pushTile takes the hold length before y, the reverse of note's order; the last argument
        // is always 0 here.
        call(round, "pushTile", new int[] {lane, hold, y, 0});
    }

    /** One tick with the lane held (-1: none), as update() leaves it from the held key. */
    private void tick(int lane) {
        set("touchedLane", lane);
        round.tick();
    }

    private int flash() {
        // Index 1 holds the judgement of the last note: 2 perfect, 1 good, 0 miss, as the tests
        // below expect.
        return ((byte[]) GameDriver.field(round, "hitFlash"))[1];
    }

    @Test
    public void leftUpFireDownAndRightHoldLanesZeroToFour() {
        newRound();
        // Held actions 5, 3, 7, 4 and 6 are left, up, fire, down and right, and they must give
        // lanes 0 to 4 in that order.
        int[] actions = {5, 3, 7, 4, 6};
        try {
            for (int lane = 0; lane < 5; lane++) {
                game.heldAction = actions[lane];
                round.update();
                assertEquals(lane, get("touchedLane"));
            }
        } finally {
            // game is shared by every test, so a held action left behind would reach later
            // update() calls.
            game.heldAction = -1;
        }
    }

    @Test
    public void aPressOnTheLineIsPerfectFivePixelsOffIsGoodEarlierIsAMissAndFartherIsIgnored() {
        // Each case is {head y, judgement, score}. On the line at 55 a hit is perfect and worth
        // 12; 5 pixels to either side it is good and worth 6.
        int[][] cases = {{55, 2, 12}, {60, 1, 6}, {50, 1, 6}};
        for (int i = 0; i < cases.length; i++) {
            newRound();
            note(3, cases[i][0], 0);
            tick(3);
            assertEquals("y " + cases[i][0], cases[i][1], flash());
            assertEquals(cases[i][2], get("score"));
            assertEquals(0, get("tileCount"));
        }
        newRound();
        // At y 70, 15 from the line, the press counts as a miss and scores nothing.
        note(3, 70, 0);
        tick(3);
        assertEquals("too early: a miss", 0, flash());
        assertEquals(0, get("score"));
        newRound();
        // At y 80 the note is out of reach, so nothing is judged and hitFlash[0] stays -1.
        note(3, 80, 0);
        tick(3);
        assertEquals("out of reach: ignored", -1, ((byte[]) GameDriver.field(round, "hitFlash"))[0]);
        newRound();
        note(3, 55, 0);
        tick(2);
        assertEquals("another lane does not hit", 1, get("tileCount"));
    }

    @Test
    public void hitsInARowRaiseTheComboWhichAddsTwentyFromTheThirdAndAMissEndsIt() {
        newRound();
        for (int lane = 0; lane < 3; lane++) {
            note(lane, 55, 0);
            tick(lane);
        }
        assertEquals(3, get("currentCombo"));
        // Three perfects give 3 × 12 = 36, and the third hit in a row adds the 20 bonus: 56.
        assertEquals(12 + 12 + 12 + 20, get("score"));
        // No lane is held, so the tick alone misses the note at y 50; the score keeps its 56.
        note(4, 50, 0);
        tick(-1);
        assertEquals("a note past the line is missed", 0, get("currentCombo"));
        assertEquals(0, flash());
        assertEquals(0, get("tileCount"));
        assertEquals(1, get("noteCount"));
        assertEquals(56, get("score"));
    }

    @Test
    public void aHoldScoresWhenHeldUntilItsTailAndIsMissedWhenLetGo() {
        newRound();
        note(1, 55, 30);
        tick(1);
        // At most 10 ticks for the hold of 30 to run out; the loop stops once the board is empty.
        for (int i = 0; i < 10 && get("tileCount") > 0; i++) {
            tick(1);
        }
        assertEquals(0, get("tileCount"));
        // The hold scores 12 once, and only on reaching its tail.
        assertEquals(12, get("score"));
        assertEquals(1, get("currentCombo"));
        newRound();
        note(1, 55, 30);
        tick(1);
        // Letting go right after the head is pressed is a miss, and the press alone has scored
        // nothing.
        tick(-1);
        assertEquals(0, flash());
        assertEquals(0, get("score"));
        assertEquals(0, get("currentCombo"));
    }
}
