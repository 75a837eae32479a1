/*
 * Plays the quiz with key presses and reads its private GameScreen fields by reflection. Tests a
 * to d share one static game and run in name order, each taking up the round the previous one
 * left: a zeroes the best, b goes on from round 1, c ends early with key 0, and d replays from the
 * menu. Tests e and f drive new GameScreen objects directly: e calls the private setupRound 700
 * times across the seven levels, and f steps update through twelve rounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The quiz (state 40) from the Mini games menu: a round answered right, one wrong, the pause, the
 * cheat key, the result and its best score in Records; then the rules the rounds rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuizTest {

    private static Level game;

    /**
     * Level keeps the quiz screen in resultState; it may be null, which leaveResultAndExpectBest
     * checks before it reads state.
     */
    private static GameScreen quiz() {
        return (GameScreen) GameDriver.field(game, "resultState");
    }

    private static int get(Object owner, String name) {
        return GameDriver.intField(owner, name);
    }

    private static int subState() {
        return get(game, "subState");
    }

    /** Starts the quiz at the first difficulty and waits for its first round. */
    private static void startQuiz() {
        // Index 1 here, while the rhythm round uses 0 and Records uses 2.
        GameDriver.openMiniGames(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(40, 15000);
    }

    private static void waitForQuestion() {
        GameDriver.waitFor("the question", new GameDriver.Condition() {
            public boolean holds() {
                // A question is up when state is 0, running, and step is 1; step 0 shows the
                // symbols and step 2 follows an answer.
                return quiz().state == 0 && get(quiz(), "step") == 1;
            }
        }, 10000);
    }

    /** Moves the answer cursor with right to the option, then answers with fire. */
    private static void answer(int option) {
        // option must be one that right can reach, 0 to 2 here, or this loop never ends.
        while (get(quiz(), "cursor") != option) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    private static void leaveResultAndExpectBest(int best) {
        GameDriver.waitFor("the result", new GameDriver.Condition() {
            public boolean holds() {
                return quiz() != null && quiz().state == 2;
            }
        }, 10000);
        // Right soft on the result returns to the main menu, state 8, where the quiz best is read
        // from short slot 1.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(8, 15000);
        assertEquals(best, game.profile.getShortAt(1));
    }

    @Test
    public void a_miniGamesMenuStartsTheQuizAndARightAnswerScores() {
        game = GameDriver.toMainMenu(GameDriver.RIGHT_SOFT);
        // setSpecial makes Mini games available, and slot 1 is zeroed so this run's result becomes
        // the best.
        game.profile.setSpecial();
        game.profile.setShortAt(1, (short) 0);
        // the menu shows Mini games once it is rebuilt: into the sound option and back
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, subState());
        startQuiz();
        GameScreen quiz = quiz();
        assertEquals("the first difficulty starts at level 0", 0, get(quiz, "level"));
        assertEquals("the symbols show first", 0, get(quiz, "step"));
        waitForQuestion();
        answer(get(quiz, "answerIndex"));
        assertEquals(2, get(quiz, "step"));
        assertEquals("right", 0, ((Byte) GameDriver.field(quiz, "resultMark")).byteValue());
        // One right answer at level 0 is worth 120.
        assertEquals(120, get(quiz, "score"));
    }

    @Test
    public void b_theRightSoftKeyAndClearPauseAndAWrongAnswerScoresNothing() {
        waitForQuestion();
        // After the answer in a, the quiz has moved on to round 1.
        assertEquals(1, get(quiz(), "round"));
        // Right soft toggles the pause, state 1, and back to 0; clear also pauses, and fire
        // resumes.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, quiz().state);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, quiz().state);
        GameDriver.press(GameDriver.CLEAR);
        assertEquals(1, quiz().state);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, quiz().state);
        // (answerIndex + 1) % 3 is always one of the other two options; for example, answer 2
        // gives 0.
        answer((get(quiz(), "answerIndex") + 1) % 3);
        assertEquals("wrong", 1, ((Byte) GameDriver.field(quiz(), "resultMark")).byteValue());
        assertEquals(120, get(quiz(), "score"));
    }

    @Test
    public void c_keyZeroEndsTheQuizAndItsScoreBecomesTheBestInRecords() {
        waitForQuestion();
        // Key 0 is pressed during the question; after the answer, the result comes at round 3
        // instead of after twelve rounds.
        GameDriver.press('0');
        answer(get(quiz(), "answerIndex"));
        GameDriver.waitFor("the result", new GameDriver.Condition() {
            public boolean holds() {
                return quiz().state == 2;
            }
        }, 10000);
        assertEquals(3, get(quiz(), "round"));
        // 240 is the 120 from a plus 120 for this answer.
        assertEquals(240, get(quiz(), "score"));
        leaveResultAndExpectBest(240);
        GameDriver.openMiniGames(2);
        // Records lists the stored bests in choiceValues, with the quiz at index 1.
        short[] shown = (short[]) GameDriver.field(game, "choiceValues");
        assertEquals(240, shown[1]);
        // Two right soft presses back out of Records and Mini games to the top menu.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, subState());
    }

    @Test
    public void d_aLowerScoreKeepsTheBest() {
        startQuiz();
        // Key 0 before the first question, then one wrong answer ends the quiz below 240, which
        // must not replace the best.
        GameDriver.press('0');
        waitForQuestion();
        answer((get(quiz(), "answerIndex") + 1) % 3);
        leaveResultAndExpectBest(240);
    }

    /**
     * Counts cells whose low nibble is symbol; the high nibble holds the cell's position.
     */
    private static int count(byte[] cells, int symbol) {
        int n = 0;
        for (int i = 0; i < cells.length; i++) {
            if ((cells[i] & 15) == symbol) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void e_eachQuestionKindIsAnsweredByTheCellsThatWereShown() throws Exception {
        // The quiz is started so its data is loaded; the rounds below run on a separate
        // GameScreen.
        startQuiz();
        GameScreen quiz = new GameScreen();
        Method setupRound = GameScreen.class.getDeclaredMethod("setupRound", new Class[] {int.class});
        setupRound.setAccessible(true);
        int[] kinds = new int[4];
        // 700 rounds give 100 at each of levels 0 to 6, enough for all four question kinds to
        // appear.
        for (int i = 0; i < 700; i++) {
            int level = i % 7;
            setupRound.invoke(quiz, new Object[] {new Integer(level)});
            byte[] cells = (byte[]) GameDriver.field(quiz, "cells");
            byte[] options = (byte[]) GameDriver.field(quiz, "options");
            int type = get(quiz, "questionType");
            int right = get(quiz, "answerIndex");
            kinds[type]++;
            // A round at level n shows n + 3 cells, so 3 at level 0 and 9 at level 6.
            assertEquals(level + 3, cells.length);
            // Positions come from a 4-bit field, but the array of 12 also fails the test on any
            // position above 11, and each position may be used once.
            boolean[] used = new boolean[12];
            for (int c = 0; c < cells.length; c++) {
                int position = (cells[c] & 0xF0) >> 4;
                assertFalse("one symbol a cell", used[position]);
                used[position] = true;
            }
            // Not every cell may carry the symbol of cells[0].
            assertTrue("at least two symbols", count(cells, cells[0] & 15) < cells.length);
            String where = "type " + type + " level " + level;
            for (int a = 0; a < 3; a++) {
                for (int b = a + 1; b < 3; b++) {
                    // Count questions, type 1, compare whole option bytes; the other types compare
                    // only the symbol in the low nibble.
                    assertTrue(where + ": options differ", type == 1 ? options[a] != options[b]
                        : (options[a] & 15) != (options[b] & 15));
                }
                int symbol = options[a] & 15;
                boolean isRight = a == right;
                switch (type) {
                    case 0:
                        // Type 0: only the option whose symbol is in the cell at targetCell is
                        // right.
                        int asked = cells[get(quiz, "targetCell")] & 15;
                        assertEquals(where + ": the marked cell's symbol", isRight, symbol == asked);
                        break;
                    case 1:
                        // Type 1: the right option equals how often targetSymbol was shown, and
                        // every option lies between 0 and the cell count.
                        int times = count(cells, get(quiz, "targetSymbol"));
                        assertEquals(where + ": how many times", isRight, options[a] == times);
                        assertTrue(options[a] >= 0 && options[a] <= cells.length);
                        break;
                    case 2:
                        // Type 2: the right option is the symbol that appears in no cell.
                        assertEquals(where + ": never shown", isRight, count(cells, symbol) == 0);
                        break;
                    default:
                        // Other types: the right symbol must be shown strictly more often than
                        // each other symbol 0 to 5, so a round whose top count is shared would
                        // fail here.
                        boolean most = true;
                        for (int s = 0; s < 6; s++) {
                            most &= s == symbol || count(cells, s) < count(cells, symbol);
                        }
                        assertEquals(where + ": shown most often", isRight, most);
                }
            }
        }
        for (int type = 0; type < 4; type++) {
            assertTrue("question kind " + type + " is asked", kinds[type] > 0);
        }
    }

    @Test
    public void f_twelveRoundsEachHarderEveryFour() {
        // Checked first, because the fresh GameScreen below is built while the quiz's data is
        // loaded.
        assertEquals("the quiz's data is loaded", 40, game.renderState);
        GameScreen quiz = new GameScreen();
        int start = get(quiz, "level");
        for (int round = 0; round < 12; round++) {
            assertEquals(0, quiz.state);
            assertEquals(round, get(quiz, "round"));
            // The level rises one for every four rounds from the start, capped at 6: from 0,
            // rounds 0 to 3 are level 0, 4 to 7 level 1 and 8 to 11 level 2.
            int level = Math.min(6, start + round / 4);
            assertEquals("round " + round, level, get(quiz, "level"));
            assertEquals(level + 3, ((byte[]) GameDriver.field(quiz, "cells")).length);
            // 24 updates are enough for the symbols to give way to the question.
            for (int i = 0; i < 24; i++) {
                quiz.update();
            }
            assertEquals("the question follows the symbols", 1, get(quiz, "step"));
            // step is forced to 2, as after an answer, and then 9 updates lead into the next
            // round.
            setStep(quiz, 2);
            for (int i = 0; i < 9; i++) {
                quiz.update();
            }
        }
        assertEquals("the result follows round 12", 2, quiz.state);
    }

    private static void setStep(GameScreen quiz, int step) {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField("step");
            f.setAccessible(true);
            f.setInt(quiz, step);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
