/*
 * Plays the mini games menu and a rhythm round with key presses, reading the round's private
 * fields by reflection. Tests a to f share one static game and run in name order: a sets the
 * special flag, b starts the round, c and d carry on in it, and d keeps the final score in best.
 * Tests e and f check the records against best; f plays two more rounds, one left with clear from
 * its result and one quit from the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Mini games menu and the rhythm round (state 30) from it, in the order a user meets them: the
 * menu once the save's special flag is set, a hit note, the pause menu, the cheat key ending the
 * round, the best score in its record and in Records, a lower score that keeps it, and a quit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RhythmGameTest {

    /** The action keys of lanes 0-4: left, up, fire, down, right. */
    private static final int[] LANE_KEYS = {GameDriver.LEFT, GameDriver.UP, GameDriver.FIRE,
        GameDriver.DOWN, GameDriver.RIGHT};

    private static Level game;
    /**
     * Set in d to the score the round ended with; e and f expect it in Records and after
     * lower-scoring rounds.
     */
    private static int best;

    private static RhythmScreen round() {
        // Level keeps the rhythm round in roundState.
        return (RhythmScreen) GameDriver.field(game, "roundState");
    }

    private static int get(Object owner, String name) {
        return GameDriver.intField(owner, name);
    }

    private static int subState() {
        return get(game, "subState");
    }

    /** The front note of the board: [0] lane, [1] y, [2] hold length, [3] state, [4] variant. */
    private static short[] frontNote() {
        // activeTiles is a ring of notes indexed by tileHead; the front note only means something
        // while tileCount is above 0.
        short[][] ring = (short[][]) GameDriver.field(round(), "activeTiles");
        return ring[get(round(), "tileHead")];
    }

    /** From the main menu with the mini games shown: a rhythm round at the first difficulty. */
    static void startRound() {
        GameDriver.openMiniGames(0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(30, 15000);
    }

    /** Waits for the round to be drawn again: the game thread is done with the last key. */
    private static void waitForPaint() {
        // The live array is compared with a clone taken now; the wait ends when the game writes
        // different bytes into it.
        final byte[] colour = (byte[]) GameDriver.field(round(), "bgColor");
        final byte[] before = (byte[]) colour.clone();
        GameDriver.waitFor("a frame", new GameDriver.Condition() {
            public boolean holds() {
                return !java.util.Arrays.equals(before, colour);
            }
        }, 10000);
    }

    private static void waitForResult() {
        GameDriver.waitFor("the result", new GameDriver.Condition() {
            public boolean holds() {
                // phase 0 is play, 1 is paused and 2 is the result.
                return round().phase == 2;
            }
        }, 30000);
    }

    @Test
    public void a_miniGamesShowOnceTheSpecialFlagIsSetWithTheirListAndDifficulties() {
        game = GameDriver.toMainMenu(GameDriver.RIGHT_SOFT);
        // Without the flag, one down lands on index 2, so no Mini games entry sits at index 1.
        GameDriver.press(GameDriver.DOWN);
        assertEquals("hidden without the flag", 2, GameDriver.menu().getCurrent());
        GameDriver.press(GameDriver.UP);
        // setup: the story's end (script action 22) sets the flag; here the game's own call does
        game.profile.setSpecial();
        // Down, fire and right soft enter the sound option and go back, which rebuilds the menu
        // with the flag set.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, subState());
        String[] texts = ((TextResource) game.sceneManager.getResource(55)).getTexts();
        GameDriver.press(GameDriver.DOWN);
        // Mini games is now at index 1.
        assertEquals(1, GameDriver.menu().getCurrent());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, subState());
        // The first sub item must be field 0 of entry 20 of text 55, as splitField cuts it.
        assertEquals(Level.splitField(texts[20], 0), ((String[]) GameDriver.field(game, "subItems"))[0]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, subState());
        String[] difficulties = (String[]) GameDriver.field(game, "choiceItems");
        // One difficulty for each delimited field of entry 21.
        assertEquals(Level.countDelimited(texts[21]), difficulties.length);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(5, subState());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, subState());
    }

    @Test
    public void b_notesRunAlongTheLanesAndTheirKeyHitsThemAtTheLine() {
        startRound();
        assertEquals(1, game.pendingIndex);
        GameDriver.waitFor("a note near the line", new GameDriver.Condition() {
            public boolean holds() {
                // The key is only pressed once a note has y at or below 60; note[0] gives its lane
                // and so its key.
                return get(round(), "tileCount") > 0 && frontNote()[1] <= 60;
            }
        }, 15000);
        short[] note = frontNote();
        assertEquals("patterns start with a tap", 0, note[2]);
        // held for about two frames, as a thumb does (the lanes read the held key)
        GameDriver.hold(LANE_KEYS[note[0]], 220);
        assertTrue("the hit scores", get(round(), "score") > 0);
        assertEquals(1, get(round(), "currentCombo"));
    }

    @Test
    public void c_rightSoftKeyOrClearPausesWithResumeSoundHelpAndQuit() {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, round().phase);
        int y = frontNote()[1];
        GameDriver.frames(3);
        assertEquals("the board stands still", y, frontNote()[1]);
        // Down from the first pause item and fire open sound, subMode 1; each up then flips audio.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("sound", 1, game.subMode);
        boolean audio = game.isAudioEnabled();
        GameDriver.press(GameDriver.UP);
        assertEquals(!audio, game.isAudioEnabled());
        // The second up waits for a redrawn frame, so the first toggle has been handled before
        // audio is flipped back.
        waitForPaint();
        GameDriver.press(GameDriver.UP);
        assertEquals(audio, game.isAudioEnabled());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("help", 2, game.subMode);
        GameDriver.press(GameDriver.CLEAR);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("quit asks first", 3, game.subMode);
        // Right soft declines the quit and returns to the pause list, subMode 0.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, game.subMode);
        // Down is pressed until index 0, resume, is selected.
        while (game.menuIndex != 0) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals("resumed", 0, round().phase);
        // Clear both pauses and resumes.
        GameDriver.press(GameDriver.CLEAR);
        assertEquals(1, round().phase);
        GameDriver.press(GameDriver.CLEAR);
        assertEquals(0, round().phase);
    }

    @Test
    public void d_keyZeroStopsNewNotesAndTheRoundEndsOnItsResult() {
        int score = get(round(), "score");
        GameDriver.press('0');
        // Key 0 brings spawnCooldown down to at most 1.
        assertTrue(get(round(), "spawnCooldown") <= 1);
        // A one-element array lets the anonymous Condition keep the last count; each poll checks
        // the count never rises above it.
        final int[] most = {get(round(), "tileCount")};
        GameDriver.waitFor("the board to empty", new GameDriver.Condition() {
            public boolean holds() {
                int count = get(round(), "tileCount");
                assertTrue("no new notes", count <= most[0]);
                most[0] = count;
                return round().phase == 2;
            }
        }, 30000);
        assertEquals(score, get(round(), "score"));
        best = score;
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(8, 15000);
        assertEquals("the best score is kept", best, game.profile.getShortAt(0));
        // A newly built SaveState must return the same best.
        assertEquals(best, new SaveState().getShortAt(0));
    }

    @Test
    public void e_recordsShowTheBestScores() {
        GameDriver.openMiniGames(2);
        short[] shown = (short[]) GameDriver.field(game, "choiceValues");
        // choiceValues holds the rhythm best at index 0 and the quiz best at index 1.
        assertEquals(best, shown[0]);
        assertEquals(game.profile.getShortAt(1), shown[1]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, subState());
    }

    @Test
    public void f_aLowerScoreKeepsTheBestAndQuitReturnsToTheMenu() {
        startRound();
        // Key 0 straight away ends the round with no hit, so the score is 0.
        GameDriver.press('0');
        waitForResult();
        assertEquals(0, get(round(), "score"));
        // Clear on the result also returns to the main menu.
        GameDriver.press(GameDriver.CLEAR);
        GameDriver.waitForState(8, 15000);
        assertEquals(best, game.profile.getShortAt(0));
        startRound();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Up is pressed until index 3, quit; fire asks, and left soft confirms.
        while (game.menuIndex != 3) {
            GameDriver.press(GameDriver.UP);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForState(8, 15000);
        assertFalse(game.sceneManager.fullLoad);
        assertEquals(best, game.profile.getShortAt(0));
    }
}
