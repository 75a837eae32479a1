import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet Seed in MicroEmulator's headless host, in this JVM (system class loader, so the
 * test sees the game's own classes), on a 240x320 screen, and presses keys as a user does.
 * Each test class runs in a fresh JVM (see the pom), so the game starts once per class.
 */
public final class GameDriver {

    /**
     * Key codes of the emulated device's game keys. Digit keys are sent as their character codes,
     * as '0' and '5'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    private static boolean started;

    private GameDriver() {
    }

    /** Starts Seed in the host and waits until the splash has passed its checks. */
    public static Level start() {
        // The host is launched only once per JVM. A later call only waits for the loop and returns
        // the same game.
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--resizableDevice", "240", "320", "Seed"});
        }
        waitFor("the game loop to start", new Condition() {
            public boolean holds() {
                // The loop counts as started once its time and its state are both nonzero.
                return GameCanvas.currentTime() != 0L && game().state != 0;
            }
        }, 20000);
        return game();
    }

    public static Level game() {
        return GameCanvasBase.getInstance();
    }

    /** Presses and releases a key, waits until the game has taken it, then lets it run a few frames. */
    public static void press(int keyCode) {
        hold(keyCode, 60);
        frames(3);
    }

    /**
     * Holds a key down for a while, then waits until the game loop has taken the press and the
     * release (a key that comes while the loop is busy in the frame's input is dropped with it).
     */
    public static void hold(int keyCode, long millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(millis);
        display.keyReleased(keyCode);
        waitFor("the game to take key " + keyCode, new Condition() {
            public boolean holds() {
                // && binds before ||. Either the MIDlet has ended (after an exit key), or both the
                // press and the release have been taken and are back to -1.
                return midletEnded() || game().pressedAction == -1 && intField(game(), "releasedAction") == -1;
            }
        }, 15000);
    }

    /** Presses a key until the condition holds (the game may drop a key while it loads). */
    public static void pressUntil(int keyCode, String what, Condition condition) {
        // Presses stop after 20, and the last wait then fails with a message instead of pressing
        // forever.
        for (int i = 0; i < 20 && !condition.holds(); i++) {
            press(keyCode);
        }
        waitFor(what, condition, 5000);
    }

    public static void waitForState(final int state, long millis) {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return game().state == state && game().renderState == state
                    && !game().sceneManager.fullLoad;
            }
        }, millis);
        // fullLoad clears before the load's last frame builds the state: wait for the next frame
        frames(1);
    }

    /** Lets the game loop run this many more frames (instead of a fixed pause). */
    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // The field is read boxed, so equals compares values; any change marks a new frame.
            final Object frame = field(game(), "frameStartTime");
            waitFor("the next frame", new Condition() {
                public boolean holds() {
                    return midletEnded() || !frame.equals(field(game(), "frameStartTime"));
                }
            }, 15000);
        }
    }

    public static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 50 ms. The timeout error names what was awaited and the game's state.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + game().state + ")");
            }
            sleep(50);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that a caller can still see it; the sleep is cut
            // short.
            Thread.currentThread().interrupt();
        }
    }

    /** Reads a field of the game's own objects, private ones included, by name. */
    public static Object field(Object owner, String name) {
        // getDeclaredField sees only a class's own fields, so each superclass is tried in turn
        // until one declares the name.
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    public static int intField(Object owner, String name) {
        // The field must hold an int; any other type fails with a ClassCastException.
        return ((Integer) field(owner, name)).intValue();
    }

    /** True once the MIDlet has been destroyed and the host shows its launcher again. */
    public static boolean midletEnded() {
        // Any current MIDlet other than Seed, null included, counts as ended.
        return !(MIDletBridge.getCurrentMIDlet() instanceof Seed);
    }

    /** From the sound prompt, answers with the key and waits for the title's main menu (state 8). */
    public static Level toMainMenu(int answer) {
        Level game = start();
        // 1002 is the sound prompt, and 1003 follows once it is answered.
        waitForState(1002, 15000);
        press(answer);
        waitForState(1003, 30000);
        pressUntil(FIRE, "the main menu", new Condition() {
            public boolean holds() {
                return game().state == 8 && !game().sceneManager.fullLoad;
            }
        });
        return game;
    }

    /** Moves the main menu's cursor down to an entry and selects it with fire. */
    public static void openMainMenuEntry(int entry) {
        // DOWN skips hidden entries, so the cursor can step past the entry; the assert below then
        // fails.
        while (menu().getCurrent() < entry) {
            press(DOWN);
        }
        Assert.assertEquals(entry, menu().getCurrent());
        press(FIRE);
    }

    /** From the main menu: Mini games, then an entry of 55[20] (0 rhythm, 1 quiz, 2 records). */
    public static void openMiniGames(int entry) {
        openMainMenuEntry(1);
        // subState 5 is the mini games list and 6 its chosen entry.
        Assert.assertEquals(5, intField(game(), "subState"));
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
        Assert.assertEquals(6, intField(game(), "subState"));
    }

    /** The main menu's and the level select's cursor. */
    public static MenuSelection menu() {
        return (MenuSelection) field(game(), "stageSelector");
    }

    public interface Condition {
        boolean holds();
    }
}
