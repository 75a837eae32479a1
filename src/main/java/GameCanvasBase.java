/*
 * Runs a MIDP game on a full-screen Canvas with its own thread. Key callbacks on the UI thread map
 * keys to small action codes, and the run loop consumes them once per frame: it calls handleInput
 * and updateState for the current state, repaints, then sleeps to keep a fixed frame period while
 * paying back accumulated lag. States change only through setState, which calls releaseState on
 * the old state and initState on the new one. Startup goes from splash 5000 to sound prompt 1002,
 * the logo sequence 1000, then menu 1004 or state 0. The class also plays MIDI tracks, reads
 * settings from built-in defaults or JAD properties, and keeps byte records in a record store.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class GameCanvasBase
extends Canvas
implements Runnable {

    public TextRenderer renderer;

    private static Level instance = null;

    /**
     * Set through hideNotify and cleared on resume; while true the loop skips handleInput and
     * updateState but still drops pressed and released actions.
     */
    public boolean hidden;

    /**
     * Target frame period in milliseconds, 150 after startGame; the loop's sleep, the lag
     * repayment cap of one fifth and the loading skip length all derive from it.
     */
    protected long frameDelay;

    private MIDlet midlet;

    /**
     * Across the sleep this holds the planned wake-up time; at the top of the next iteration it
     * briefly holds the oversleep folded into one period, then it is reset to the current time.
     */
    private long frameStartTime;

    /**
     * Milliseconds the loop has fallen behind, grown by oversleep and overrun frames and paid back
     * by shortening later sleeps.
     */
    private int lagMillis;

    private boolean running;

    /**
     * True while paint runs on the UI thread; the game loop waits for it, up to three half-frame
     * sleeps, before starting a new update.
     */
    private boolean painting;

    public SpriteManager sceneManager;

    /**
     * Frame counter for states 1002 and 1000; in 1000 it drives both the scripted steps in
     * updateState and the value passed to drawFrame in drawState.
     */
    private int loadingTicks;

    /**
     * In state 1004 with startMode 0, shows the secondary text instead of the main one and makes
     * the confirm keys quit.
     */
    private boolean menuOpen;

    /**
     * Reset to 0 when a full scene load completes, right after onSceneChange.
     */
    protected int phase;

    /**
     * Set by resumeGame so that the game thread, not the show callback, restarts the current
     * looping track on its next iteration.
     */
    private boolean needsMusicRestart = false;

    /**
     * Set when playMusicTrack throws; while it stays set and audio is allowed, the loop retries
     * the track every frame.
     */
    private boolean musicFailed = false;

    public String version;

    public String loadingText = "\u8f09\u5165\u4e2d...";

    public String confirmText;

    public boolean cheatEnabled;

    public boolean demoMode;

    public boolean moreGamesEnabled;

    public String moreGamesName;

    public String moreGamesUrl;

    public boolean partnerEnabled;

    public String partnerName;

    public String partnerUrl;

    public boolean exitAfterConnect = true;

    public long demoTimeMillis;

    private byte flags = 0;

    private String demoUrl;

    private String[] menuItems;

    // 屏幕坐标信息
    public int screenWidth;

    public int screenHeight;

    public boolean repaintNeeded;

    public static TextRenderer sharedResources;

    public int backKey;

    /**
     * Action codes from mapKey, -1 meaning none; written by the key callbacks on the UI thread and
     * consumed and reset by the game loop.
     */
    public int pressedAction;

    private int releasedAction;

    /**
     * Action of the key that is down, cleared when the same action is released; while set,
     * handleInput runs every frame, which gives key repeat.
     */
    public int heldAction;

    private boolean holdingKey;

    /**
     * Soft key label modes read by drawSoftKeys; -1, set in startGame, draws nothing.
     */
    private int leftSoftKeyState;

    private int rightSoftKeyState;

    /**
     * Chooses in mapKey between the Canvas game-action mapping and the raw digit, star and pound
     * mapping.
     */
    protected boolean useGameActions = true;

    /**
     * renderState follows state but is -2 while setState swaps states, so drawState's default case
     * draws nothing mid-switch.
     */
    public int state;

    public int renderState;

    private Image splashLogo = null;

    private int splashTicks;

    private Image leftSoftImage;

    private Image rightSoftImage;

    private TextResource texts;

    // built-in values, looked up before the JAD properties
    private String[] defaultProperties = {
        "MIDlet-Version",
        "//\u7248\u672c:/1.0",

        "Game-Cheat",
        "on",

        "DemoMode",
        "off",

        "DemoTime",
        "15",

        "DemoURL",
        "http://games.example",

        "More-Games-Enable",
        "false",

        "More-Games-Name",
        "\u66f4\u591a\u904a\u6232",
        "More-Games-URL",
        "http://games.example",

        "Visit-Disney-Enable",
        "off",
        "Visit-Disney-Name",
        "\u5408\u4f5c\u5925\u4f34",
        "Visit-Disney-URL",
        "http://games.example",

        "Exit-After-Connect",
        "false"
    };

    public Image backgroundImage;

    private ScrollText mainMenu;

    private ScrollText secondaryMenu;

    /**
     * Also indexes menuItems: 0 is the normal menu, 1 follows endGame in demo mode, 2 means demo
     * time ran out; nonzero values turn the soft keys into open-demo-URL and quit.
     */
    public int startMode = 0; // menu selection

    private Player player;

    private int musicTrack;

    private boolean audioEnabled = false;

    private boolean musicStarted = false;

    /**
     * Default record contents from setRecords; used to seed the record store when it does not
     * exist yet, so setRecords must run before loadRecords or saveRecords reach that path.
     */
    private byte[][] records;

    /**
     * Lazily creates the shared Level on the first call and returns the same object afterwards.
     */
    public static final Level getInstance() {
        if (instance == null) {
            instance = new Level();
        }
        return instance;
    }

    public GameCanvasBase() {
        running = false;
        sceneManager = SpriteManager.getInstance();
        if (renderer == null) {
            renderer = new TextRenderer();
        }
    }

    public final MIDlet getMidlet() {
        return midlet;
    }

    /**
     * The first call sets up the canvas, screen size and input state, enters splash state 5000,
     * shows the canvas and starts the game thread; later calls only resume. Runtime exceptions are
     * swallowed.
     */
    public final void startGame(MIDlet midlet)
    {
        try
        {
            if(!running) {
                this.midlet = midlet;
                frameDelay = 150L;
                setFullScreenMode(true);
                screenWidth = getWidth();
                screenHeight = getHeight();
                repaintNeeded = true;
                if (sharedResources == null) {
                    sharedResources = new TextRenderer();
                }
                backKey = 20;
                pressedAction = -1;
                releasedAction = -1;
                heldAction = -1;
                holdingKey = false;
                setSoftKeyStates(-1, -1);
                // Entered before the canvas is made current, so the first paint already sees the
                // splash state and its loaded logo.
                setState(5000);
                Display.getDisplay(midlet).setCurrent(this);
                running = true;
                hidden = false;
                painting = false;
                Thread thread = new Thread(this);
                thread.start();
            } else {
                resumeGame();
            }
        }
        catch (RuntimeException e) {
        }
    }

    public abstract boolean isPlayBlocked();

    public void onPause() {
        hidden = true;
        if (!isPlayBlocked() && audioEnabled) {
            stopMusic();
        }
    }

    /**
     * Clears all pending key actions so keys pressed while hidden are not acted on, and schedules
     * a music restart only if looping music had been started and no preload is running.
     */
    private void resumeGame() {
        if (!isPlayBlocked() && audioEnabled && musicStarted && !sceneManager.preloading) {
            needsMusicRestart = true;
        }
        repaintNeeded = true;
        pressedAction = -1;
        releasedAction = -1;
        heldAction = -1;
        holdingKey = false;
        hidden = false;
    }

    /**
     * In demo mode the game is not stopped but sent back to the menu with startMode 1; otherwise
     * clearing running lets the loop end, after which run calls notifyDestroyed.
     */
    public final void endGame() {
        onStop();
        if (demoMode) {
            startMode = 1;
            setState(1004);
        } else {
            running = false;
        }
    }

    protected void onStop() {
    }

    protected final void hideNotify() {
        onPause();
    }

    protected final void showNotify() {
        resumeGame();
    }

    /**
     * Game thread body, one iteration per frame until running is cleared. It returns at once,
     * without notifyDestroyed, when GameCanvas.verifyKey0 is true.
     */
    public final void run() {
        if (GameCanvas.verifyKey0()) {
            return;
        }
        int framesLate = 0;
        while (running) {
            try {
                // Lets a paint in progress finish; after three half-frame waits the frame runs
                // anyway.
                if (painting && framesLate < 3) {
                    framesLate++;
                    Thread.sleep(frameDelay / 2);
                    continue;
                }
                if (needsMusicRestart) {
                    playMusicTrack(musicTrack);
                    needsMusicRestart = false;
                }
                if (musicFailed && !isPlayBlocked() && audioEnabled && musicStarted) {
                    playMusicTrack(musicTrack);
                }
                // frameStartTime still holds the planned wake time from the last iteration, so
                // this difference is the oversleep, folded into one period and added to lagMillis
                // below. Example: planned wake 1000, now 1012, frameDelay 150 gives 12 ms of lag.
                if (frameStartTime > 0L) {
                    long currentTime = GameCanvas.currentTime();
                    long frameTime = currentTime - frameStartTime;
                    frameStartTime = frameTime % frameDelay;
                }
                lagMillis += frameStartTime;
                frameStartTime = GameCanvas.currentTime();
                framesLate = 0;
                if (heldAction == -1) {
                    holdingKey = false;
                }
                // During a full scene load normal input and updates are suspended and the loop
                // drives the loader instead.
                if (!sceneManager.fullLoad) {
                    // A fresh press or release, or a key still held once holdingKey is set, sends
                    // one handleInput; the first frame of a hold with nothing pending sets
                    // holdingKey.
                    if ((holdingKey && heldAction != -1) || pressedAction != -1 || releasedAction != -1) {
                        if (!hidden)
                            handleInput();
                        pressedAction = releasedAction = -1;
                    } else if (heldAction != -1) {
                        holdingKey = true;
                        if (!hidden) {
                            handleInput();
                        }
                    }
                    if (!hidden && !sceneManager.fullLoad) {
                        updateState();
                    }
                    if (repaintNeeded) {
                        repaintNeeded = false;
                        repaint();
                        serviceRepaints();
                    }
                } else if (!hidden) {
                    pressedAction = releasedAction = -1;
                    if (!sceneManager.preloading) {
                        sceneManager.fullLoad = false;
                        onSceneChange();
                        phase = 0;
                    } else {
                        sceneManager.loadStep();
                    }
                    repaint();
                    serviceRepaints();
                } else {
                    pressedAction = releasedAction = -1;
                }
                // Time spent on this frame's work, folded into one period.
                long elapsed = GameCanvas.currentTime() - frameStartTime;
                elapsed %= frameDelay;
                // remaining is what is left of the current frame period; sleepMillis becomes the
                // sleep, never under 10 ms so the thread always yields.
                long remaining = frameDelay - elapsed;
                long sleepMillis;
                // The frame overran: sleep the 10 ms minimum and book the shortfall as lag.
                // Example: frameDelay 150, elapsed 145, remaining 5, so lag grows by 5.
                if (remaining < 10L) {
                    lagMillis += 10L - remaining;
                    sleepMillis = 10L;
                } else {
                    long repay;
                    // At most one fifth of a frame is repaid per frame. Example: frameDelay 150,
                    // elapsed 40, lagMillis 50 gives remaining 110, repay capped to 30, sleep 80
                    // ms and lagMillis 20.
                    if ((repay = lagMillis) > frameDelay / 5L) {
                        repay = frameDelay / 5L;
                    }
                    // Repayment may not push the sleep below 10 ms.
                    if (remaining - repay < 10L) {
                        repay = remaining - 10L;
                        sleepMillis = 10L;
                    } else {
                        sleepMillis = remaining - repay;
                    }
                    lagMillis = (int) (lagMillis - repay);
                }
                // Planned wake time, compared at the top of the next iteration to measure
                // oversleep.
                frameStartTime = GameCanvas.currentTime();
                frameStartTime = frameStartTime + sleepMillis;
                // Once demo time is used up outside the logo and menu states, the demo-ended menu
                // (startMode 2) is shown.
                if (demoMode && demoTimeMillis <= 0L && state != 1004 && state != 1000) {
                    startMode = 2;
                    setState(1004);
                }
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                continue;
            } catch (RuntimeException e) {
                continue;
            }
        }
        midlet.notifyDestroyed();
    }

    /**
     * Runs on the UI thread: re-reads the screen size, then draws through drawState normally or
     * through drawOverlay during a full load, asking for another frame in that case.
     */
    public final void paint(Graphics g) {
        try {
            painting = true;
            setFullScreenMode(true);
            screenWidth = getWidth();
            screenHeight = getHeight();
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(TextRenderer.font);
            if (!sceneManager.fullLoad) {
                drawState(g);
            } else {
                drawOverlay(g);
                repaintNeeded = true;
            }
            // Demo countdown in red at the top left as minutes:seconds with zero-padded seconds;
            // example: 905000 ms shows 15:05.
            if (demoMode && state != 1000) {
                g.setColor(16711680);
                long l = (demoTimeMillis / 1000L) % 60L;
                String s = "";
                String s1 = s;
                if (l < 10L) {
                    s1 = s1 + "0" + l;
                } else {
                    s1 = s1 + l;
                }
                g.drawString((demoTimeMillis / 1000L) / 60L + ":" + s1, 2, 1, 20);
            }
        } catch (RuntimeException e) {
            return;
        } finally {
            painting = false;
        }
        return;
    }

    private void setSoftKeyStates(int leftState, int rightState) {
        leftSoftKeyState = leftState;
        rightSoftKeyState = rightState;
    }

    /**
     * Ignored when GameCanvas.verifyKey0 is true. A press that maps to 0 does not replace a
     * pending one, so an unmapped key cannot erase a real press before the loop sees it.
     */
    protected final void keyPressed(int keyCode) {
        if (GameCanvas.verifyKey0()) {
            return;
        }
        try {
            int i = mapKey(keyCode);
            if (pressedAction == -1 || i != 0) {
                pressedAction = i;
                heldAction = i;
            }
            return;
        } catch (RuntimeException e) {
            return;
        }
    }

    /**
     * Same rule for releases. heldAction is cleared only when the released action is the held one,
     * so releasing a second key leaves the first one held.
     */
    protected final void keyReleased(int keyCode) {
        if (GameCanvas.verifyKey1()) {
            return;
        }
        try {
            int i = mapKey(keyCode);
            if (releasedAction == -1 || i != 0) {
                releasedAction = i;
                if (heldAction == i) {
                    heldAction = -1;
                }
            }
            return;
        } catch (RuntimeException e) {
            return;
        }
    }

    /**
     * Key codes -6 and -7 map to 1 and 2 and -8 to 20, the backKey value. Other keys go through
     * getGameAction: up 3, down 4, left 5, right 6, fire 7 (but 0 for key code -10).
     */
    private int mapKey(int keyCode) {
        if (keyCode == -6) {
            return 1;
        }
        if (keyCode == -8) {
            return 20;
        }
        if (keyCode == -7) {
            return 2;
        }
        int gameAction = getGameAction(keyCode);
        int action;
        int fallbackAction;
        switch (gameAction) {
            case Canvas.UP:
                action = 3;
                break;

            case Canvas.DOWN:
                action = 4;
                break;

            case Canvas.RIGHT:
                action = 6;
                break;

            case Canvas.LEFT:
                action = 5;
                break;

            case Canvas.FIRE:
                if (keyCode == -10) {
                    action = 0;
                    break;
                }
                action = 7;
                break;

            default:
                action = 0;
                break;
        }
        // Keys with no game action still get their keypad code: digits 10 to 19, star 8, pound 9.
        if (action == 0) {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
                action = 10 + (keyCode - Canvas.KEY_NUM0);
            else if (keyCode == Canvas.KEY_STAR)
                action = 8;
            else if (keyCode == Canvas.KEY_POUND)
                action = 9;
        }
        // fallbackAction ignores game actions for keypad keys. Example: on a device where KEY_NUM2
        // maps to UP, action is 3 but fallbackAction is 12; useGameActions decides which is
        // returned.
        fallbackAction = action;
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            fallbackAction = 10 + (keyCode - Canvas.KEY_NUM0);
        } else if (keyCode == Canvas.KEY_STAR) {
            fallbackAction = 8;
        } else if (keyCode == Canvas.KEY_POUND) {
            fallbackAction = 9;
        }
        if (useGameActions) {
            return action;
        }
        return fallbackAction;
    }

    /**
     * Order matters. renderState is parked at -2 so a concurrent paint draws nothing, and the old
     * state frees its resources and the collector runs before the new state loads its own.
     * renderState then catches up and a repaint is requested.
     */
    public final void setState(int newState) {
        renderState = -2;
        releaseState();
        System.gc();
        state = newState;
        initState();
        renderState = newState;
        repaintNeeded = true;
    }

    protected void initState() {
        switch (state) {
            // Registers reader types by slot, loads the descriptor and requests resources 2 and 3.
            // fullLoad makes the loop feed loadStep until they are in; resource 2 is read as text
            // at loadingTicks 0 and 3 is drawn in drawState.
            case 1000:
                loadingTicks = 0;
                try {
                    sceneManager.timeBudget = 10;
                    ResourceReader readers[] = new ResourceReader[8];
                    readers[1] = new AnimationSet();
                    readers[2] = new ImageSprite();
                    readers[7] = new TextResource();
                    sceneManager.setResourceTypes(readers);
                    sceneManager.loadDescriptor("logo_d");
                    sceneManager.markRequested(2);
                    sceneManager.markRequested(3);
                    sceneManager.fullLoad = true;
                    sceneManager.hasRoot = false;
                    sceneManager.loadRequested("logo_r");
                    return;
                } catch (Exception e) {
                    return;
                }

            // A load failure is ignored and leaves the images null.
            case 1002:
                loadingTicks = 0;
                try {
                    backgroundImage = Image.createImage("/3.png");
                    leftSoftImage = Image.createImage("/4.png");
                    rightSoftImage = Image.createImage("/5.png");
                } catch (Exception ex) {
                }
                setSoftKeyStates(1, 3);
                return;

            case 1004:
                initMainMenu();
                return;

            // The logo loads only once; a failure leaves it null, and drawState then paints
            // nothing for this state.
            case 5000:
                if (splashLogo == null) {
                    try {
                        splashLogo = Image.createImage("/cmcc_logo.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                return;

            default:
                return;
        }
    }

    /**
     * The loop calls this only while visible and when an action is pending or a key is held; it
     * reacts to pressedAction for the current state.
     */
    protected void handleInput() {
        switch (state) {
            case 5000:
                // Pushes splashTicks past 20 so the next updateState leaves the splash.
                splashTicks += 500;
                break;

            case 1000:
                String s = "inputPressed:" + pressedAction;
                if (pressedAction != -1 && pressedAction != 0) {
                    switch (pressedAction) {
                        case 20:
                            endGame();
                            break;

                        default:
                            // A key skips ahead. During the first part it jumps to tick 35, where
                            // the music stops and drawing switches; during the second part it
                            // jumps to the end tick, 35 + 1000/150 = 41 at the default delay.
                            if (loadingTicks > 1 && loadingTicks < 35) {
                                loadingTicks = 35;
                            } else if (loadingTicks > 35) {
                                loadingTicks = (int) (35L + 1000L / frameDelay);
                            }
                            break;
                    }
                }
                break;

            case 1002:
                // Left soft key or fire turns sound on and the right soft key turns it off; both
                // continue to the logo state.
                switch (pressedAction) {
                    case 1:
                    case 7:
                        setAudioEnabled(true);
                        setState(1000);
                        break;

                    case 2:
                        setAudioEnabled(false);
                        setState(1000);
                        break;

                    case 20:
                        endGame();
                        break;
                }
                break;

            case 1004:
                // In the normal menu, confirm starts state 0, or quits when the secondary text is
                // shown; if demoTimeMillis is exactly 0 it shows the demo-ended screen instead.
                // The right soft key toggles the secondary text and its soft key labels.
                if (startMode == 0) {
                    switch (pressedAction) {
                        case 20:
                            endGame();
                            break;

                        case 1:
                        case 7:
                            if (menuOpen) {
                                running = false;
                            } else if (demoTimeMillis == 0L) {
                                startMode = 2;
                                setState(1004);
                            } else {
                                setState(0);
                            }
                            break;

                        case 2:
                            menuOpen = !menuOpen;
                            if (menuOpen) {
                                setSoftKeyStates(1, 3);
                            } else {
                                setSoftKeyStates(0, 5);
                            }
                            break;
                    }
                } else if (pressedAction == 1) {
                    openUrl(demoUrl);
                } else if (pressedAction == 2) {
                    running = false;
                }
                break;
        }
    }

    protected void updateState() {
        switch (state) {
            case -1:
                setState(5000);
                break;

            case 5000:
                boolean flag = false;
                // Post-increment: the splash ends on the frame that finds splashTicks at 20, the
                // 21st frame, about 3 s at 150 ms per frame.
                if (splashTicks++ >= 20) {
                    flag = true;
                    splashLogo = null;
                }
                if (flag) {
                    setState(1002);
                }
                break;

            case 1002:
                loadingTicks++;
                repaintNeeded = true;
                break;

            case 1004:
                repaintNeeded = true;
                break;

            case 1000:
                try {
                    // Tick 0 starts track 1 once and takes the confirm text from resource 2, which
                    // the full load begun in initState has provided.
                    if (loadingTicks == 0) {
                        playTrackOnce(1);
                        TextResource loadingTexts = (TextResource) sceneManager.resources[2];
                        String[] texts1 = loadingTexts.getTexts();
                        loadingText = "\u8f09\u5165\u4e2d...";
                        confirmText = texts1[1];
                        String s = "strLoading:" + loadingText;
                        String s1 = "strExitConfirm:" + confirmText;
                    } else {
                        String s;
                        // Tick 1 reads settings through getProperty. Flags compare
                        // case-insensitively to "on", except Exit-After-Connect, which expects
                        // "true". DemoTime is in minutes and is converted to milliseconds, so 15
                        // gives 900000.
                        if (loadingTicks == 1) {
                            version = getProperty("MIDlet-Version");
                            cheatEnabled = false;
                            if ((s = getProperty("Game-Cheat")) != null && s.toLowerCase().equals("on")) {
                                cheatEnabled = true;
                            }
                            demoMode = false;
                            s = getProperty("DemoMode");
                            String s1 = "DemoMode: " + s;
                            if (s != null && s.toLowerCase().equals("on")) {
                                demoMode = true;
                            }
                            String s3;
                            if (demoMode) {
                                s3 = getProperty("DemoTime");
                                s1 = "DemoTime: " + s3;
                                if (s3 != null) {
                                    demoTimeMillis = Integer.parseInt(s3);
                                    demoTimeMillis = demoTimeMillis * 60L * 1000L;
                                }
                                demoUrl = getProperty("DemoURL");
                            }
                            if ((s3 = getProperty("More-Games-Enable")) != null && s3.toLowerCase().equals("on")) {
                                moreGamesEnabled = true;
                            }
                            if (moreGamesEnabled) {
                                moreGamesName = getProperty("More-Games-Name");
                                moreGamesUrl = getProperty("More-Games-URL");
                            }
                            String s4;
                            if ((s4 = getProperty("Visit-Disney-Enable")) != null && s4.toLowerCase().equals("on")) {
                                partnerEnabled = true;
                            }
                            if (partnerEnabled) {
                                partnerName = getProperty("Visit-Disney-Name");
                                partnerUrl = getProperty("Visit-Disney-URL");
                                String s2 = "strVisitPartnerItem:" + partnerName;
                                s2 = "strVisitPartnerURL:" + partnerUrl;
                            }
                            String s5;
                            if ((s5 = getProperty("Exit-After-Connect")) != null && s5.toLowerCase().equals("true")) {
                                exitAfterConnect = true;
                            }
                        } else if (loadingTicks == 35) {
                            stopMusic();
                        } else if (loadingTicks >= 35L + 1000L / frameDelay) {
                            if (demoMode) {
                                setState(1004);
                            } else {
                                setState(0);
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // The counter still advances when a step above threw, for example on a DemoTime
                // that is not a number.
                loadingTicks++;
                repaintNeeded = true;
                break;
        }
    }

    /**
     * Switches on renderState, not state, so nothing state-specific is drawn while setState is
     * running.
     */
    protected void drawState(Graphics g) {
        switch (renderState) {
            default:
                break;

            case -1:
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;

            case 1002:
                drawCenteredBackground(g);
                break;

            case 1000:
                // Before tick 35 drawFrame gets 0 on a blue fill, afterwards 1 on white; both
                // times it is drawn at the screen centre and receives loadingTicks.
                if (loadingTicks < 35) {
                    g.setColor(0x24469d);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    sceneManager.drawFrame(g, 3, 0, loadingTicks, screenWidth / 2, screenHeight / 2);
                    break;
                }
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                sceneManager.drawFrame(g, 3, 1, loadingTicks, screenWidth / 2, screenHeight / 2);
                break;

            case 5000:
                if (splashLogo != null) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    // >> binds looser than -, so each coordinate is (screen - image) / 2, which
                    // centres the logo.
                    g.drawImage(splashLogo, getWidth() - splashLogo.getWidth() >> 1,
                            getHeight() - splashLogo.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                }
                return;

            case 1004:
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                if (menuOpen) {
                    secondaryMenu.paint(g, 3);
                } else {
                    mainMenu.paint(g, 3);
                }
                drawSoftKeys(g);
                break;
        }
    }

    protected void onSceneChange() {
    }

    protected void drawOverlay(Graphics g) {
    }

    /**
     * Frees what initState loaded for the state being left; states 1000 and 1004 also reset the
     * scene manager.
     */
    protected void releaseState() {
        switch (state) {
            case 1000:
                sceneManager.reset();
                System.gc();
                return;

            case 1002:
                backgroundImage = null;
                leftSoftImage = null;
                rightSoftImage = null;
                return;

            case 1004:
                sceneManager.reset();
                mainMenu = null;
                secondaryMenu = null;
                leftSoftImage = null;
                rightSoftImage = null;
                return;

            default:
                return;
        }
    }

    /**
     * Scans the built-in pairs first. Every key this class reads is in that list, so
     * getAppProperty is reached only for other keys.
     */
    private String getProperty(String s) {
        for (int i = 0; i < defaultProperties.length; i++) {
            if (defaultProperties[i].equals(s)) {
                return defaultProperties[i + 1];
            }
        }

        return midlet.getAppProperty(s);
    }

    protected void drawCenteredBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        drawSoftKeys(g);
    }

    /**
     * Requests resources 0, 1 and 4 without setting fullLoad, then reads 0 and 1 as text straight
     * away; resource 4 supplies the frames drawn by drawSoftKeys. A failure stops the setup
     * partway, but the soft key states are still chosen.
     */
    protected void initMainMenu() {
        try {
            ImageSprite.loaded = false;
            ResourceReader readers[] = new ResourceReader[8];
            readers[1] = new AnimationSet();
            readers[2] = new ImageSprite();
            readers[7] = new TextResource();
            sceneManager.setResourceTypes(readers);
            sceneManager.loadDescriptor("logo_d");
            sceneManager.markRequested(0);
            sceneManager.markRequested(1);
            sceneManager.markRequested(4);
            sceneManager.fullLoad = false;
            sceneManager.hasRoot = false;
            sceneManager.loadRequested("logo_r");
            texts = (TextResource) sceneManager.resources[0];
            menuItems = texts.getTexts();
            mainMenu = ScrollText.create(0, 0, screenWidth, screenHeight, false);
            mainMenu.setBackColor(16777215, 0);
            // startMode picks the line: 0 is the normal menu, 1 follows endGame in demo mode, 2
            // means demo time ran out.
            mainMenu.setText(menuItems[startMode], 2, -1);
            TextResource secondaryTexts = (TextResource) sceneManager.resources[1];
            String[] secondaryItems = secondaryTexts.getTexts();
            secondaryMenu = ScrollText.create(0, 0, screenWidth, screenHeight, false);
            secondaryMenu.setBackColor(16777215, 0);
            secondaryMenu.setText(secondaryItems[0], 2, -1);
            leftSoftImage = Image.createImage("/4.png");
            rightSoftImage = Image.createImage("/5.png");
        } catch (Exception ex) {
        }
        // The normal menu shows left frame 0 and the demo screens show left frame 1.
        if (startMode == 0)
            setSoftKeyStates(0, 5);
        else
            setSoftKeyStates(4, 5);
    }

    public final boolean isAudioEnabled() {
        return audioEnabled;
    }

    /**
     * Turning sound off stops playback. Turning it on while isPlayBlocked is true plays track 0
     * once as a sample, and musicTrack is then restored so a later restart resumes the previous
     * track.
     */
    public final void setAudioEnabled(boolean on) {
        audioEnabled = on;
        if (!on) {
            stopMusic();
        } else if (isPlayBlocked()) {
            int i = musicTrack;
            try {
                playTrackOnce(0);
            } catch (Exception e) {
                return;
            } finally {
                musicTrack = i;
            }
        }
    }

    /**
     * Plays the track's .mid file one time, unless audio is off or that track already has a
     * player. Each player step is tried on its own so one failing step does not skip the rest. It
     * never sets musicStarted, so resumeGame will not restart it.
     */
    private void playTrackOnce(int i) {
        if (!audioEnabled)
            return;
        if (player != null && musicTrack == i) {
            return;
        }
        if (player != null) {
            stopMusic();
        }
        try {
            java.io.InputStream inputstream = GameCanvas.getResourceStream(midlet.getClass(), i + ".mid");
            player = Manager.createPlayer(inputstream, "audio/midi");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        try {
            player.realize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            player.prefetch();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            player.setLoopCount(1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            player.start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        musicTrack = i;
    }

    /**
     * Replaces any current player with the track looping without end (loop count -1). A failure
     * sets musicFailed so the game loop retries. musicStarted is set either way, which lets
     * resumeGame restart the track after a hide.
     */
    public final void playMusicTrack(int track) {
        if (!audioEnabled) {
            return;
        }
        if (player != null) {
            stopMusic();
        }
        musicTrack = track;
        try {
            java.io.InputStream inputstream = GameCanvas.getResourceStream(midlet.getClass(), track + ".mid");
            player = Manager.createPlayer(inputstream, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            player.start();
            musicFailed = false;
        } catch (Throwable e) {
            musicFailed = true;
        }
        musicStarted = true;
    }

    /**
     * Stops and releases the player and drops the reference, so the next play call builds a new
     * one.
     */
    public final void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                player.deallocate();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            player = null;
        }
    }

    /**
     * Left mode 1 draws its image, while modes 0 and 4 draw frames 0 and 1 of resource 4. Right
     * mode 3 draws its image, 5 draws frame 2 and 2 draws nothing. Both sit 2 px in from the
     * bottom corners.
     */
    public final void drawSoftKeys(Graphics g) {
        try {
            switch (leftSoftKeyState) {
                case 1:
                    g.drawImage(leftSoftImage, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                    break;

                case 4:
                    sceneManager.drawFrame(g, 4, 1, 0, 2, screenHeight - 2);
                    break;

                case 0:
                    sceneManager.drawFrame(g, 4, 0, 0, 2, screenHeight - 2);
                    break;
            }
            switch (rightSoftKeyState) {
                case 3:
                    g.drawImage(rightSoftImage, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                    break;

                case 2:
                    break;

                case 5:
                    sceneManager.drawFrame(g, 4, 2, 0, screenWidth - 2, screenHeight - 2);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void setRecords(byte data[][]) {
        records = data;
    }

    /**
     * Fills data from record ids 1 to data.length. If the store does not exist, data takes the
     * defaults from records instead and the store is created from them; other store errors leave
     * data partly filled.
     */
    public final void loadRecords(byte data[][], int offset) {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("hsm3", false);
            for (int j = 0; j < data.length; j++) {
                data[j] = recordstore.getRecord(j + 1);
            }

        } catch (RecordStoreNotFoundException e) {
            // records must be at least as long as data here.
            for (int l = 0; l < data.length; l++) {
                data[l] = records[l];
            }

            createRecordStore();
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (recordstore != null) {
                    recordstore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * If the store is missing, the defaults in records are overwritten at the same offset and the
     * store is then created from them, so the data still ends up stored.
     */
    public final void saveRecords(byte data[][], int offset) {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("hsm3", false);
            for (int j = 0; j < data.length; j++) {
                // Record ids are 1-based, so offset writes to ids offset+1 upward; the store must
                // already hold that many records.
                recordstore.setRecord(offset + j + 1, data[j], 0, data[j].length);
            }

        } catch (RecordStoreNotFoundException e) {
            for (int l = 0; l < data.length; l++) {
                records[offset + l] = data[l];
            }

            createRecordStore();
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (recordstore != null) {
                    recordstore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opened with create set only after the store was found missing, and it adds every default
     * record in order. A new store numbers records from 1, so ids run 1 to records.length,
     * matching the ids the load and save methods use.
     */
    private void createRecordStore() {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("hsm3", true);
            for (int i = 0; i < records.length; i++) {
                recordstore.addRecord(records[i], 0, records[i].length);
            }

        } catch (RecordStoreException e) {
        } finally {
            try {
                if (recordstore != null) {
                    recordstore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the music and asks the platform to open url, then ends the game and destroys the
     * MIDlet whatever the request returned or threw.
     */
    public final void openUrl(String url) {
        stopMusic();
        try {
            if (midlet.platformRequest(url) && exitAfterConnect) {
                endGame();
                midlet.notifyDestroyed();
            }
            endGame();
            midlet.notifyDestroyed();
            return;
        } catch (Exception e) {
            endGame();
            midlet.notifyDestroyed();
            return;
        }
    }
}
