/*
 * Plays level 1 through a chain of tests that run in name order and share the static game, each
 * test starting where the last one stopped. Progress is read through runner(), which follows the
 * board's cursor EventGroup to its selected ActionSequence and that sequence's current
 * ScriptRunner. The tests wait for an opcode there and read its pageIndex, so keys are pressed
 * only while a known row runs. SaveGameTest reuses newGame and waitForMap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Level 1's story from a new game to its end, as the map view runs it (EventGroup picks a section,
 * ScriptRunner runs its rows): the start section and its dialogue pages, fire next to Meiqi and the
 * choice, the quiz launched by the answer and the way back, the clock section with portrait pages
 * and an affection panel, the doorway that changes the stage, the gate's info box, the rhythm game,
 * the end's value panel, info box and return to the main menu, and a second new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    /**
     * Sent with raw keyPressed and keyReleased in e_, so the key stays held until the stage
     * changes, unlike GameDriver.press.
     */
    private static final int KEY_9 = '9';

    private static Level game;

    /** The action the map's own section group is running, or null. */
    static ScriptRunner runner(Level level) {
        // No board, no cursor or a selectedIndex of -1 gives null, which waitForNoEvent reads as
        // the end of the section.
        EventGroup group = level.board == null ? null : level.board.cursor;
        if (group == null || group.selectedIndex == -1) {
            return null;
        }
        // Otherwise the result is the selected sequence's action at that sequence's currentIndex.
        ActionSequence sequence = group.getEvent(group.selectedIndex);
        return sequence.getAction(sequence.currentIndex);
    }

    /**
     * Counts only while state 20 is current, so the same opcode seen while another screen runs
     * does not pass; waits up to 15 s.
     */
    static void waitForOpcode(final Level level, final int opcode) {
        GameDriver.waitFor("opcode " + opcode, new GameDriver.Condition() {
            public boolean holds() {
                ScriptRunner r = runner(level);
                return level.state == 20 && r != null && r.getOpcode() == opcode;
            }
        }, 15000);
    }

    private static int page() {
        return GameDriver.intField(runner(game), "pageIndex");
    }

    /**
     * State 20 with no running action means the section has finished; waits up to 5 s.
     */
    private static void waitForNoEvent() {
        GameDriver.waitFor("the section's end", new GameDriver.Condition() {
            public boolean holds() {
                return game.state == 20 && runner(game) == null;
            }
        }, 5000);
    }

    /**
     * Polls a Boolean field of Level by name, such as gaugeDone, for up to 5 s.
     */
    private static void waitForFlag(final String name) {
        GameDriver.waitFor(name, new GameDriver.Condition() {
            public boolean holds() {
                return ((Boolean) GameDriver.field(game, name)).booleanValue();
            }
        }, 5000);
    }

    /** Turns dialogue pages with fire until the running action is the opcode. */
    private static void fireUntilOpcode(int opcode, int presses) {
        // Presses are sent back to back with no waits, so the count must equal the number of pages
        // to turn before the opcode.
        for (int i = 0; i < presses; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        waitForOpcode(game, opcode);
    }

    /** Waits for the map of a stage: loaded and ticking. */
    static void waitForMap(final Level level) {
        // Waits up to 30 s for state 20, then up to 5 s more for showBoard.
        GameDriver.waitForState(20, 30000);
        GameDriver.waitFor("the map's first tick", new GameDriver.Condition() {
            public boolean holds() {
                return ((Boolean) GameDriver.field(level, "showBoard")).booleanValue();
            }
        }, 5000);
    }

    /** To the main menu with no save, then a new game of the level. */
    static Level newGame(int level) {
        // NewGameTest.toMenuWithoutASave supplies a game on the main menu with no save.
        return newGame(NewGameTest.toMenuWithoutASave(), level);
    }

    /** From the main menu with no save: Start game, then a new game of the level. */
    static Level newGame(Level g, int level) {
        // FIRE on Start game leads to level select (state 60); a single RIGHT is taken as enough
        // to reach the wanted level when another one is selected.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(60, 10000);
        if (g.selectedLevel != level) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        waitForMap(g);
        return g;
    }

    @Test
    public void a_aNewGamePlacesTheAvatarAndFireTurnsTheDialoguePages() {
        game = newGame(1);
        assertEquals(0, game.currentStage);
        // The map opens on opcode 7 at page 0; positions are cell * 16 + 4, so cell (6, 2) is
        // (100, 36).
        waitForOpcode(game, 7);
        assertEquals("cell (6, 2)", 6 * 16 + 4, game.player.position[0]);
        assertEquals(2 * 16 + 4, game.player.position[1]);
        assertEquals(0, page());
        assertEquals("the hero's page: the avatar talks", 2, game.player.state);
        // Three presses turn pages 0, 1 and 2 and end the section, which leaves visitFlags[0] at
        // 1.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, page());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, page());
        GameDriver.press(GameDriver.FIRE);
        waitForNoEvent();
        assertEquals(1, game.visitFlags[0]);
    }

    @Test
    public void b_fireNextToMeiqiOpensHerPagesAndTheChoiceTakesUpDownAndFire() {
        // At cell (2, 7), no marker appears within 3 frames; at (2, 8), actionPending turns 1 and
        // no action runs until FIRE.
        game.setPlayerPosition(2, 7);
        GameDriver.frames(3);
        assertEquals("not next to her yet", 0, game.player.actionPending);
        game.setPlayerPosition(2, 8);
        GameDriver.waitFor("the marker: the section waits for fire", new GameDriver.Condition() {
            public boolean holds() {
                return game.player.actionPending == 1;
            }
        }, 3000);
        assertNull(runner(game));
        GameDriver.press(GameDriver.FIRE);
        waitForOpcode(game, 7);
        assertEquals("Meiqi talks", 1, game.units[3].stateD);
        assertEquals("she faces the avatar", 1, game.units[3].frameIndex);
        // Two presses turn her pages until the choice (opcode 8), whose pageIndex is the
        // highlighted answer.
        fireUntilOpcode(8, 2);
        assertEquals(0, page());
        GameDriver.press(GameDriver.UP);
        assertEquals("up wraps to the last answer", 1, page());
        GameDriver.press(GameDriver.DOWN);
        assertEquals("down wraps to the first", 0, page());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, page());
        // FIRE on answer index 1 stores 1 + 1 = 2 in visitFlags[1].
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the second answer, stored 1-based", 2, game.visitFlags[1]);
    }

    @Test
    public void c_theAnswerLaunchesTheQuizAndItsEndReturnsToTheMap() {
        // The answer leads to opcode 7 with visitFlags[0] at 2; FIRE there switches to state 40,
        // with the quiz held in resultState.
        waitForOpcode(game, 7);
        assertEquals(2, game.visitFlags[0]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(40, 15000);
        assertEquals("the story's mode of the game", 0, game.pendingIndex);
        final GameScreen quiz = (GameScreen) GameDriver.field(game, "resultState");
        GameDriver.waitFor("the question", new GameDriver.Condition() {
            public boolean holds() {
                return quiz.state == 0 && GameDriver.intField(quiz, "step") == 1;
            }
        }, 10000);
        // '0' and FIRE answer the question; the test then waits up to 20 s for state 2 with
        // canContinue.
        GameDriver.press('0');
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the result gauge", new GameDriver.Condition() {
            public boolean holds() {
                return quiz.state == 2 && ((Boolean) GameDriver.field(quiz, "canContinue")).booleanValue();
            }
        }, 20000);
        GameDriver.press(GameDriver.FIRE);
        waitForMap(game);
        assertEquals(0, game.currentStage);
        // The message reads frameCounter in quarter hours: 56 is 14 * 4, so 14:00, and e_'s 57 is
        // 14:15.
        assertEquals("the game took an hour: 14:00", 56, game.frameCounter);
    }

    @Test
    public void d_theClockPast13OpensPortraitPagesThenTheAffectionPanel() {
        // The next section runs opcode 21 with visitFlags[0] at 3 and animation 371 loaded; after
        // opcode 18 adds 5 to scores[3], its panel must reach gaugeDone before FIRE goes on.
        waitForOpcode(game, 21);
        assertEquals(3, game.visitFlags[0]);
        assertTrue(game.sceneManager.getResource(371) instanceof AnimationSet);
        assertEquals(0, page());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, page());
        int before = game.player.scores[3];
        fireUntilOpcode(18, 1);
        assertEquals("Meiqi's affection +5", before + 5, game.player.scores[3]);
        waitForFlag("gaugeDone");
        fireUntilOpcode(7, 1);
        GameDriver.press(GameDriver.FIRE);
        waitForNoEvent();
        assertEquals(4, game.visitFlags[0]);
        // After the section, Meiqi's cell [1][2][9] is empty and levelData[1][3][0] is 5, the
        // stage e_ then enters.
        assertNull("Meiqi left for the gate", game.board.map.cells[1][2][9]);
        assertEquals(5, game.levelData[1][3][0]);
    }

    @Test
    public void e_walkingIntoTheDoorwayChangesToTheSchoolGate() {
        // The avatar is placed at (6, 4) and '9' is held through the raw display until
        // currentStage becomes 5.
        game.setPlayerPosition(6, 4);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(KEY_9);
        GameDriver.waitFor("the stage change", new GameDriver.Condition() {
            public boolean holds() {
                return game.currentStage == 5;
            }
        }, 5000);
        display.keyReleased(KEY_9);
        waitForMap(game);
        // The new board's map must be resource 6 itself; the avatar lands on cell (1, 4), which is
        // (20, 68), and frameCounter goes from 56 to 57.
        assertSame(game.sceneManager.getResource(6), game.board.map);
        assertEquals("cell (1, 4)", 1 * 16 + 4, game.player.position[0]);
        assertEquals(4 * 16 + 4, game.player.position[1]);
        assertSame("Meiqi waits there", game.units[3], game.board.map.cells[1][3][4]);
        assertEquals("a quarter of an hour on the way", 57, game.frameCounter);
    }

    @Test
    public void f_arrivingOpensPagesTheInfoBoxOfTheUnlockedLookAndTheLooksPanel() {
        // After two pages, opcode 32 sets flagsTable[1][3]; FIRE once the box is fully open
        // (boxPhase 2) leads to the looks panel (actionStage 1).
        waitForOpcode(game, 7);
        fireUntilOpcode(32, 2);
        assertEquals("clothes 3 unlocked", 1, game.flagsTable[1][3]);
        GameDriver.waitFor("the box fully open", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.intField(game, "boxPhase") == 2;
            }
        }, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the looks panel", new GameDriver.Condition() {
            public boolean holds() {
                return game.actionStage == 1;
            }
        }, 5000);
        // After DOWN, RIGHT is pressed up to five times until faceIndex is 3; right soft leaves
        // the panel and the story resumes at opcode 7 with visitFlags[0] at 5.
        GameDriver.press(GameDriver.DOWN);
        for (int i = 0; i < 5 && game.player.faceIndex != 3; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals("the club shirt (clothes 3) on", 3, game.player.faceIndex);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        waitForOpcode(game, 7);
        assertEquals(5, game.visitFlags[0]);
    }

    @Test
    public void g_theOtherAnswerBranchLaunchesTheRhythmGameAndItsEndReturnsToTheMap() {
        // FIRE here enters state 30 with the round in roundState; '0' is pressed once phase is 0,
        // and after phase 2 with runDone, FIRE returns to stage 5's map.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(30, 15000);
        assertEquals(0, game.pendingIndex);
        final RhythmScreen round = (RhythmScreen) GameDriver.field(game, "roundState");
        GameDriver.waitFor("the round", new GameDriver.Condition() {
            public boolean holds() {
                return round.phase == 0;
            }
        }, 10000);
        GameDriver.press('0');
        GameDriver.waitFor("the result gauge", new GameDriver.Condition() {
            public boolean holds() {
                return round.phase == 2 && ((Boolean) GameDriver.field(round, "runDone")).booleanValue();
            }
        }, 20000);
        GameDriver.press(GameDriver.FIRE);
        waitForMap(game);
        assertEquals(5, game.currentStage);
    }

    @Test
    public void h_theEndShowsTheValuePanelAnInfoBoxAndPortraitsThenReturnsToTheMenu() {
        // Opcode 16's gaugeTable holds the stat index 5 in row 0, the gain 3 in row 2 and the
        // bar's value in row 1, which after gaugeDone equals levels[5].
        waitForOpcode(game, 16);
        assertEquals(6, game.visitFlags[0]);
        short[][] gauge = (short[][]) GameDriver.field(game, "gaugeTable");
        assertEquals("charm (stat 5)", 5, gauge[0][0]);
        assertEquals("+3", 3, gauge[2][0]);
        waitForFlag("gaugeDone");
        assertEquals("the bar has filled up to the raised stat", game.player.levels[5], gauge[1][0]);
        // Opcode 30 clears turnOrder[1]; after its box opens, one page leads to opcode 21 and two
        // more to 7, and a last FIRE ends on state 8 with subState 0 and the special flag set.
        fireUntilOpcode(30, 1);
        assertEquals("school event 1 done", 0, game.turnOrder[1]);
        GameDriver.waitFor("the box fully open", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.intField(game, "boxPhase") == 2;
            }
        }, 5000);
        fireUntilOpcode(21, 1);
        fireUntilOpcode(7, 2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(8, 15000);
        assertEquals(0, GameDriver.intField(game, "subState"));
        assertEquals("the end opens the mini games", 1, game.profile.getSpecial());
    }

    @Test
    public void i_aSecondNewGameHasMeiqiBackOnHerStartingCell() {
        // A new game from the menu rebuilds the map, putting Meiqi (unit 3) back on [1][2][9], the
        // cell d_ saw emptied.
        newGame(game, 1);
        assertEquals(0, game.currentStage);
        assertSame("the story had moved her to the gate", game.units[3], game.board.map.cells[1][2][9]);
    }
}
