/*
 * Drives one game through a chain of JUnit tests that must run in name order, because each test
 * starts on the screen, menu entry and static fields the previous one left. The chain runs a new
 * game with no save, then the map's pause menu, then a quit that writes the save. A fresh
 * SaveState then reads the save back and the game is compared field by field, and finally the
 * MIDlet's pause, hide, restart and destroy calls are exercised. Keys go through GameDriver, and
 * fields the tests cannot reach directly are read by reflection. The static fields saved and
 * mapEvents are filled in c_ and checked in d_.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Saving and continuing, in the order a user meets them: Start game with no save, the map's pause
 * menu (resume, sound, help, quit), the save that quitting writes, Continue after a restart, and
 * the phone's interruptions (pause, hidden screen, a second start, the end).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveGameTest {

    /**
     * Set in a_ and reused, without reloading, by every later test, so each test depends on the
     * ones before it having run.
     */
    private static Level game;
    /**
     * The snapshot taken right after quitting in c_, compared entry by entry after the restart in
     * d_.
     */
    private static List<String> saved;
    /**
     * The map's own event group as group() printed it before the save, checked again after
     * Continue in d_.
     */
    private static String mapEvents;

    /**
     * Texts of the resource with that id; the cast throws if the resource is not a TextResource.
     */
    private static String[] texts(int id) {
        return ((TextResource) game.sceneManager.getResource(id)).getTexts();
    }

    /**
     * Read through GameDriver's reflection helper; c_ expects 0 here on the menu and d_ expects 4
     * on the continue list.
     */
    private static int subState() {
        return GameDriver.intField(game, "subState");
    }

    /** The media player of GameCanvasBase (Level's own field of that name is the avatar). */
    private static Object music() {
        // Asking GameCanvasBase rather than game.getClass() is what picks that class's field; a
        // null result is what the pause checks read as the music being stopped.
        try {
            java.lang.reflect.Field f = GameCanvasBase.class.getDeclaredField("player");
            f.setAccessible(true);
            return f.get(game);
        } catch (Exception e) {
            // Any reflection failure becomes an AssertionError, so the helper needs no throws
            // clause and the test still fails.
            throw new AssertionError(e);
        }
    }

    /**
     * Prints the selected index, the group id and each ActionSequence's currentIndex: selected
     * index 0, group 3 and two sequences at steps 1 and 0 give "0 in 3: 1 0", and a null group
     * gives "none".
     */
    private static String group(EventGroup g) {
        if (g == null) {
            return "none";
        }
        StringBuffer b = new StringBuffer().append(g.selectedIndex).append(" in ").append(g.groupId).append(':');
        for (int i = 0; i < g.events.size(); i++) {
            b.append(' ').append(((ActionSequence) g.events.elementAt(i)).currentIndex);
        }
        return b.toString();
    }

    /** Everything SaveState keeps, one entry a field. */
    private static List<String> snapshot() {
        // Each entry is one readable string, so a failing assertEquals in d_ shows which field
        // differs.
        List<String> s = new ArrayList<String>();
        Cursor c = game.player;
        // Only whether scrollX is non-zero is kept, not its value.
        s.add("stage " + game.currentStage + ", level " + game.selectedLevel + ", clock " + game.frameCounter
            + ", scrolled " + (game.scrollX != 0));
        s.add("avatar at " + Arrays.toString(c.position) + " facing " + c.dirX + "," + c.dirY);
        s.add("looks " + c.poseIndex + " " + c.faceIndex + " " + c.bodyIndex);
        s.add("stats " + Arrays.toString(c.levels) + " " + Arrays.toString(c.scores));
        s.add("counters " + Arrays.toString(c.counters) + " " + Arrays.toString(c.auxBytes));
        // One entry per unit, so both snapshots must have the same number of units for d_'s
        // index-by-index loop to line up.
        for (int i = 0; i < game.units.length; i++) {
            s.add("unit " + i + ": " + game.units[i].stateA + " " + game.units[i].stateD + " " + game.units[i].frameIndex);
        }
        s.add("unit places " + Arrays.deepToString(game.levelData));
        s.add("turnOrder " + Arrays.toString(game.turnOrder));
        s.add("event flags " + Arrays.toString(game.visitFlags) + " " + Arrays.deepToString(game.flagsTable));
        s.add("events paused " + Arrays.deepToString(game.actorTable.visited));
        s.add("day's uses " + Arrays.deepToString(game.visitGrid) + " " + Arrays.deepToString(game.eventQueue.toArray()));
        s.add("day's log " + Arrays.deepToString(game.pendingEffects.toArray()));
        s.add("maps " + Arrays.toString(game.tileState) + " " + Arrays.deepToString(game.tileVisited));
        // group() prints "none" for a null slot, so empty slots are compared too.
        for (int i = 0; i < game.actorSlots.length; i++) {
            s.add("actor events " + i + " " + group(game.actorSlots[i]));
        }
        return s;
    }

    @Test
    public void a_withoutASaveStartGameGoesStraightToLevelSelect() {
        // The left soft key is passed at the first prompt; the save must then be off (getEnabled
        // 0), and with no save a single FIRE in newGame reaches level select.
        game = GameDriver.toMainMenu(GameDriver.LEFT_SOFT);
        assertEquals(0, game.profile.getEnabled());
        StoryTest.newGame(game, 1);
        assertEquals(0, game.currentStage);
    }

    @Test
    public void b_thePauseMenuMovesResumesTogglesSoundShowsHelpAndAsksBeforeQuitting() {
        // Starts on the map a_ left; right soft opens the pause menu (actionStage 6) and music()
        // must become null.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("paused", 6, game.actionStage);
        assertNull("the music stops", music());
        // Starting from entry 0, the asserted values fit this trace: DOWN gives 1, '8' gives 2,
        // '2' gives 1, then UP gives 0 and UP again wraps to 3; DOWN then wraps to 0, where FIRE
        // resumes.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press('8');
        assertEquals(2, game.menuIndex);
        GameDriver.press('2');
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals("up wraps round the four entries", 3, game.menuIndex);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("resumed", 0, game.actionStage);
        // CLEAR on the map opens the same pause menu as the right soft key.
        GameDriver.press(GameDriver.CLEAR);
        assertEquals(6, game.actionStage);

        // From entry 0, one DOWN and '5' enter the sound panel (subMode 1); in that panel DOWN
        // turns audio off and UP turns it back on.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press('5');
        assertEquals("sound", 1, game.subMode);
        GameDriver.press(GameDriver.DOWN);
        assertFalse(game.isAudioEnabled());
        GameDriver.press(GameDriver.UP);
        assertTrue(game.isAudioEnabled());
        // Turning sound on while paused starts a player that music() sees, with iLoopCount 1,
        // where it was null before.
        assertNotNull("turned on while paused, a sound plays", music());
        assertEquals("once", 1, GameDriver.intField(music(), "iLoopCount"));
        GameDriver.press(GameDriver.RIGHT_SOFT);

        // From entry 1, one DOWN and the left soft key open help, whose text must equal entry 15
        // of text resource 55.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("help", 2, game.subMode);
        assertEquals(texts(55)[15], GameDriver.field(game, "helpText"));
        GameDriver.press(GameDriver.CLEAR);
        assertEquals(0, game.subMode);

        // One more DOWN reaches quit; FIRE opens a dialog whose first line must be a prefix of
        // entry 19 of resource 55.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("quit asks first", 3, game.subMode);
        TextBox box = (TextBox) GameDriver.field(game, "rightDialog");
        assertTrue(texts(55)[19].startsWith(((String[]) GameDriver.field(box, "lines"))[0]));
        // Right soft answers no: subMode returns to 0 and the game stays paused on quit, so c_
        // begins from this entry.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, game.subMode);
        assertEquals(6, game.actionStage);
    }

    @Test
    public void c_quittingSavesTheGameToTheRecordStore() {
        // From quit, DOWN wraps to resume and FIRE resumes; the avatar is then moved and walked,
        // and RIGHT_SOFT pauses before the fields are changed.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("resumed", 0, game.actionStage);
        // setup: a game under way; the avatar walks, the rest through the game's own calls
        game.setPlayerPosition(5, 5);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        game.advanceTurn(3);
        game.player.nextPose();
        game.player.nextFace();
        game.player.nextBody();
        game.player.addLevel(0, 7);
        game.player.addScore(1, 3);
        game.player.incrementCounter(0, 2);
        game.player.auxBytes[0] = 1;
        game.units[3].frameIndex = 1;
        game.visitGrid[2][1] = 1;
        game.eventQueue.addElement(new byte[] {0, 2, 9, 1});
        game.pendingEffects.addElement(new short[] {0, 1});
        game.turnOrder[2] = 0;
        game.tileState[5] = 1;
        game.tileVisited[5][0] = 2;
        // The map's event group is not part of snapshot(), so it is recorded here and compared on
        // its own in d_.
        mapEvents = group(game.board.cursor);

        // From resume, UP wraps to quit, FIRE asks and the left soft key confirms; the save is
        // written on the way to state 8 and subState 0.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForState(8, 30000);
        assertEquals("the menu, without the continue shortcut", 0, subState());
        // Taken once the game is on the menu, so it holds the values exactly as the quit left
        // them.
        saved = snapshot();
        byte[][] records = (byte[][]) GameDriver.field(game.profile, "buffers");
        // profile.offset, the bytes written, must not pass 5000, the length the first record is
        // checked to have.
        assertTrue("the state fits its record", game.profile.offset <= 5000);
        // A new SaveState reads the store afresh, as a restarted MIDlet would; enabled 1 and count
        // 1 show exactly one save.
        SaveState store = new SaveState();
        assertEquals(1, store.getEnabled());
        assertEquals(1, store.getCount());
        byte[][] read = (byte[][]) GameDriver.field(store, "buffers");
        // Each of the first four records read back must equal, byte for byte, the buffers the
        // profile wrote.
        for (int i = 0; i < 4; i++) {
            assertArrayEquals("record " + (i + 1), records[i], read[i]);
        }
        assertEquals(5000, read[0].length);
    }

    @Test
    public void d_afterARestartContinueRestoresTheSavedGameFieldByField() {
        // a restarted MIDlet reads its save as initSession does: a new SaveState on the store
        game.profile = new SaveState();
        // With a save present, FIRE on the menu opens the continue / new game list (subState 4),
        // whose items are entry 1 of resource 55 split at '#'; the second FIRE continues.
        GameDriver.press(GameDriver.FIRE);
        assertEquals("continue / new game", 4, subState());
        assertArrayEquals(texts(55)[1].split("#"), (String[]) GameDriver.field(game, "listItems"));
        GameDriver.press(GameDriver.FIRE);
        StoryTest.waitForMap(game);
        // Both lists come from snapshot(), so entry i describes the same field in each, and a
        // mismatch reports that field's text.
        List<String> now = snapshot();
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.get(i), now.get(i));
        }
        assertEquals(mapEvents, group(game.board.cursor));
        assertEquals("on the map", 0, game.actionStage);
    }

    @Test
    public void e_thePhonePausesTheMapAndASecondStartResumesTheSameCanvas() throws Exception {
        // Goes through MicroEmulator's MIDletBridge: pauseApp must pause the map and stop the
        // music, and startApp must keep the same canvas and instance, leaving Seed.startCount at
        // 1.
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        Display display = Display.getDisplay(midlet.midlet);
        assertSame(game, display.getCurrent());
        assertNotNull("the map's music plays", music());
        midlet.pauseApp();
        assertEquals("paused", 6, game.actionStage);
        assertNull("the music stops", music());
        midlet.startApp();
        assertSame("the same canvas", game, display.getCurrent());
        assertSame(game, GameCanvasBase.getInstance());
        assertEquals(1, Seed.startCount);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("resumed from the pause menu", 0, game.actionStage);

        // Showing another Displayable hides the canvas; the resulting pause is polled for up to 3
        // s instead of asserted at once.
        display.setCurrent(new Form("call"));
        GameDriver.waitFor("the canvas to be hidden", new GameDriver.Condition() {
            public boolean holds() {
                return game.actionStage == 6;
            }
        }, 3000);
        assertNull(music());
        // The canvas comes back still paused, and FIRE on resume returns to the map.
        display.setCurrent(game);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, game.actionStage);
    }

    @Test
    public void f_theMiniGamePausesTooAndDestroyAppEndsTheGame() throws Exception {
        // setup: the story's end sets the save's special flag, which shows the mini games
        game.profile.setSpecial();
        // The special flag is set, then the test quits to the menu (right soft, UP to quit, FIRE,
        // left soft for yes) and starts a rhythm round.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForState(8, 30000);
        RhythmGameTest.startRound();
        final RhythmScreen round = (RhythmScreen) GameDriver.field(game, "roundState");
        // Phase 0 is the running round; pauseApp moves it to its pause menu (phase 1), and FIRE
        // after startApp returns it to 0.
        assertEquals(0, round.phase);
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        assertEquals("the round's pause menu", 1, round.phase);
        assertNull(music());
        midlet.startApp();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, round.phase);

        // the MIDlet's own destroyApp: the host's cleanup then runs once, from the game loop's
        // notifyDestroyed (the host's destroyApp would run it a second time, on this thread)
        java.lang.reflect.Method destroy = Seed.class.getDeclaredMethod("destroyApp", new Class[] {boolean.class});
        // destroyApp is protected in MIDlet, so it must be made accessible before the test can
        // invoke it.
        destroy.setAccessible(true);
        destroy.invoke(midlet.midlet, new Object[] {Boolean.TRUE});
        // Waits up to 10 s for GameDriver to report that the MIDlet has ended.
        GameDriver.waitFor("the MIDlet to end", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.midletEnded();
            }
        }, 10000);
    }
}
