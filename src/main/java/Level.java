/*
 * Runs a game's screens as a state machine on GameCanvasBase, keyed by super.state: 0 boots the
 * resource system, 1003 is the title, 8 the main menu with sub pages, 60 level choice, 20 board
 * play run by GameCanvas, and 30 and 40 two mini games run by RhythmScreen and GameScreen. For
 * each state, initState marks resource ids on sceneManager and starts a full load, onSceneChange
 * builds that state's objects from the loaded resources, updateState and handleInput advance it
 * each frame, drawState paints by renderState, and releaseState drops its references. The class
 * also owns data the other screens share: text and grid tables loaded on the title, the player
 * Cursor, flag and visit arrays, and the actor slots, all rebuilt by resetStageState before each
 * new or continued game. Drawing helpers for framed boxes, gauges, the pause menu, growing message
 * boxes and footer buttons are public so the play and mini game screens can call them.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level
    extends GameCanvasBase
{

    /**
     * Seeded from GameCanvas.currentTime in initSession; randomRange and shuffledIndices draw from
     * it.
     */
    private Random rng;
    /**
     * Persistent save data created in initSession; the menus read its saved-game flag, chosen
     * level, demo seconds and stored shorts from it.
     */
    public SaveState profile;
    /**
     * Half the screen size, set in initSession; paintRowBand also uses centerY as the height of
     * its black band.
     */
    public int centerX;
    public int centerY;
    /**
     * Set by initMainMenu after its initSession call, so later initSession calls return at once.
     */
    private boolean initialized;
    /**
     * Texts of resource 56; their count becomes unitOffset, the first id of the section range used
     * for actors.
     */
    private String[] titleStrings;
    /**
     * maxCols and rowCount come from the first row of grid 2288; level 1 uses actor slots [0,
     * rowCount), level 0 uses [rowCount, maxCols).
     */
    public int maxCols;
    public int rowCount;
    /**
     * Loads actor sections by id; sized for titleStrings.length + maxCols entries, and its visited
     * array is cleared on every game reset.
     */
    public SectionLoader actorTable;
    /**
     * Frames since the title state began; it delays the box slide-in, picks animation frames for
     * drawBoxRow and makes the footer prompt blink.
     */
    private int tickCounter;
    /**
     * Rows 0 to 2 hold an x and a y that start above the screen and rise 30 per title tick up to
     * sliderLimits; row 3 holds an x that slides in from the right edge and a fixed y of 40.
     */
    private short[][] sliderValues;
    private short[] sliderLimits;
    /**
     * Loaded from /title.png the first time the title is drawn and kept afterwards.
     */
    private Image titleImage = null;
    /**
     * Sideways shake of the title image: offset in pixels, frame count for alternating sides, and
     * phase 0 grow, 1 shrink, 2 still.
     */
    private int bobOffset = 0;
    private int titleY = 25;
    private int bobFrame = 0;
    private int bobPhase = 0;
    /**
     * Height of frame 3 of sheet 438; the footer bar at the bottom where paintButton and drawFloor
     * draw.
     */
    public int footerHeight;
    /**
     * Tile measures read from sheet 438 on the title; drawTiles and drawFloor repeat tiles by
     * these counts to cover the screen width.
     */
    private int gridCellW;
    private int gridCellH;
    private int gridOffset;
    private int gridCols;
    private int gridRows;
    private int gridLines;
    /**
     * Width, height and count of the scrolling stripe tiles from sheet 437; stripCount covers the
     * width plus one tile of scroll slack.
     */
    private int stripW;
    private int stripCount;
    private int stripH;
    /**
     * Top of the band painted by paintRowBand, read as the height of frame 0 of sheet 438.
     */
    private int bottomY;
    public int lineHeight;
    /**
     * Selector over the main menu entries; entries 1, 3 and 4 may be disabled by resetStage.
     */
    private MenuSelection stageSelector;
    private String[] stageNames;
    /**
     * pageIndex is the highlighted row inside the three-row window (0 to 2); subIndex is the first
     * visible entry passed to drawSelector.
     */
    private int pageIndex;
    private int subIndex;
    /**
     * Main menu page: 0 entries, 1 sound, 2 help, 3 about, 4 continue or new, 5 mini game list, 6
     * mini game choice.
     */
    private int subState;
    private TextBox confirmDialog;
    /**
     * At most one of these is set while confirmDialog is shown: quit, first link entry, second
     * link entry.
     */
    private boolean confirmPending;
    private boolean cancelPending;
    private boolean retryPending;
    private MenuSelection listSelector;
    private String[] listItems;
    private int listCursor;
    /**
     * Set when a mini game is started from the menu: pendingIndex becomes 1 and chosenIndex is the
     * picked entry of choiceSelector.
     */
    public int pendingIndex;
    public int chosenIndex;
    private MenuSelection subSelector;
    private String[] subItems;
    /**
     * Entry picked on page 5: 0 and 1 lead to states 30 and 40 through page 6, 2 shows the two
     * stored profile values.
     */
    private int choiceMode;
    private MenuSelection choiceSelector;
    private String[] choiceItems;
    private short[] choiceValues;
    private boolean soundOn;
    private String[] optionNames;
    private TextBox helpDialog;
    private String helpText;
    /**
     * Level variant, 0 or 1; it picks rows of levelData, colTable, unitTable, sizeTable and
     * stageTable and the resource ranges loaded for play.
     */
    public int selectedLevel;
    private TextBox levelSelectDialog;
    /**
     * 0 while choosing a level, 1 while asking to overwrite an existing save.
     */
    private int levelSelectMode;
    /**
     * Set when leaving level select by cancel, so the rebuilt main menu jumps to the continue page
     * when a save exists.
     */
    public boolean exitRequested;
    public Vector pendingList;
    public GameCanvas board;
    public Cursor player;
    public byte[] visitFlags;
    /**
     * Stage loaded by state 20; level 1 starts at stage 0 and level 0 at stage 11.
     */
    public int currentStage;
    public int turnCounter;
    public boolean waitingInput;
    public boolean stageChanged;
    public short[][] tileMap;
    public byte[] tileState;
    public byte[][] tileVisited;
    public byte[] overlayBuf;
    public short[] tileBuf;
    public int levelIndex;
    public int mapIndex;
    /**
     * Per-level unit rows from grids 2284 and 2285; column 3 of each row is a unit's starting
     * frame index.
     */
    public short[][][] levelData;
    /**
     * Deep copy of levelData taken on the title; resetStageState copies it back over levelData
     * before each game.
     */
    private short[][][] levelDataStart;
    /**
     * One FrameData per unit name, recreated by resetStageState.
     */
    public FrameData[] units;
    public short[][] rowTable;
    public short[][] colTable;
    public int menuItemCount;
    public int extraCount;
    public String[] hintTexts;
    /**
     * Per-level lists of stage numbers; initState marks resource 403 + i for each position i that
     * holds currentStage.
     */
    private short[][] stageTable;
    private short[][] unitTable;
    public String[] labelNames;
    public String[] stepNames;
    public String[] unitNames;
    private String[] itemNames;
    public String[] messageKeys;
    private short[][] sizeTable;
    public byte[][] flagsTable;
    private String[] tileNames;
    /**
     * One byte per tile name, all set to 1 by resetStageState.
     */
    public byte[] turnOrder;
    public String[] iconNames;
    /**
     * Step of the board's action handling; isPlayBlocked and onPause treat 0, 5 and 6 specially,
     * and pause resume sets it from board.idleTicks.
     */
    public int actionStage;
    public boolean actionPending;
    public int extraState;
    public int unitOffset;
    private int labelCount;
    private int stepCount;
    public int unitCount;
    /**
     * Actor groups for the current stage, filled by finishStage from actorTable for the active
     * level's slot range.
     */
    public EventGroup[] actorSlots;
    /**
     * Position in a 96-step cycle; advanceTurn wraps it and clears visitGrid and eventQueue on
     * each wrap.
     */
    public int frameCounter;
    /**
     * unitCount rows of menuItemCount + extraCount bytes, cleared on reset and on each cycle wrap.
     */
    public byte[][] visitGrid;
    public Vector eventQueue;
    /**
     * Transition state for tickTransition and paintTransition: animPos is the width of each side
     * curtain, animState 0 closing, 2 showing the animation, 1 opening, 3 dialog.
     */
    public int scrollX;
    public int animFrame;
    public int animLimit;
    public int animState;
    public int animPos;
    public TextBox leftDialog;
    public TextBox rightDialog;
    public Vector pendingEffects;
    /**
     * profile.getEnabled cached by resetStage; 1 means a saved game exists.
     */
    private byte profileFlag;
    /**
     * Set when a game is continued, so finishStage restores actor states from profile instead of
     * advancing a turn.
     */
    private boolean needsReload;
    /**
     * Cleared when a stage finishes loading and set on the first play update, so input and
     * painting skip the board until one update has run.
     */
    private boolean showBoard;
    /**
     * Total transition ticks, used as the animation time of rightDialog.
     */
    private int tickTotal;
    private RhythmScreen roundState;
    private GameScreen resultState;
    /**
     * Pause menu entry, wrapping between 0 and 3.
     */
    public int menuIndex;
    private boolean toggleValue;
    /**
     * Pause menu page: 0 entries, 1 sound, 2 help, 3 quit confirmation.
     */
    public int subMode;
    private int gridMode;
    /**
     * Gauge data, four rows by one column per stat: name index, current value, change to apply,
     * maximum.
     */
    private short[][] gaugeTable;
    private int gaugeTarget;
    private String[] gaugeNames;
    private int gaugeCursor;
    private int gaugeStep;
    private int gaugeFrame;
    public boolean gaugeDone;
    /**
     * Growing message box: target width, current size, phase 0 grow, 1 bounce, 2 done, and a frame
     * count for its sparkle.
     */
    private int boxTargetW;
    private int boxW;
    private int boxH;
    private int boxPhase;
    private int boxFrame;
    /**
     * Track number passed to playMusicTrack by requestRedraw.
     */
    public byte nextState;
    public boolean firstFrame = true;
    // Board result state, used only by GameCanvas: which result panel is shown in actionStage 4
    // (0 action or item use, 1 object move), how often the moved-from spot was used before (0
    // new, 1 second time, 2 more), and the unit whose result is open (-1 when none).
    public int resultKind;
    public int repeatLevel;
    public int selectedUnit;
    // Item index of the bonus a mini game hands out on its result gauge (RhythmScreen,
    // GameScreen), or -1 when none was given. A bonus adds one of player.counters[bonusIndex].
    public int bonusIndex;

    /**
     * Reports whether the running state is busy in a way it flags: false while preloading or when
     * the board or mini game is missing. For the board it is true while an action is pending, in
     * action stages 5 and 6, and in stage 0 when the current script step of the cursor's selected
     * event, or else of the first pending group, has opcode 2, 7, 8, 14, 15 or 21, or when neither
     * exists. The mini games count as busy in phase or state 0 and 1.
     */
    public final boolean isPlayBlocked()
    {
        boolean blocked = false;
        if(sceneManager.preloading)
            return false;
        switch(super.state)
        {
        default:
            break;

        case 20: // '\024'
            if(board != null && board.cursor != null)
            {
                if(!actionPending)
                {
                    switch(actionStage)
                    {
                    default:
                        break;

                    case 5: // '\005'
                    case 6: // '\006'
                        blocked = true;
                        break;

                    case 0: // '\0'
                        if(board.cursor.selectedIndex != -1)
                        {
                            // The cursor's selected event is checked before pendingList, so a
                            // selection hides any pending group.
                            ActionSequence seq = board.cursor.getEvent(board.cursor.selectedIndex);
                            ScriptRunner runner = seq.getAction(seq.currentIndex);
                            switch(runner.getOpcode())
                            {
                            case 2: // '\002'
                            case 7: // '\007'
                            case 8: // '\b'
                            case 14: // '\016'
                            case 15: // '\017'
                            case 21: // '\025'
                                blocked = true;
                                break;
                            }
                        } else
                        if(pendingList.size() > 0)
                        {
                            EventGroup group = (EventGroup)pendingList.elementAt(0);
                            ActionSequence seq = group.getEvent(group.selectedIndex);
                            ScriptRunner runner = seq.getAction(seq.currentIndex);
                            switch(runner.getOpcode())
                            {
                            case 2: // '\002'
                            case 7: // '\007'
                            case 8: // '\b'
                            case 14: // '\016'
                            case 15: // '\017'
                            case 21: // '\025'
                                blocked = true;
                                break;
                            }
                        } else
                        {
                            blocked = true;
                        }
                        break;
                    }
                } else
                {
                    blocked = true;
                }
            } else
            {
                return false;
            }
            break;

        case 8: // '\b'
        case 60: // '<'
        case 80: // 'P'
        case 1000:
        case 1001:
        case 1002:
        case 1003:
            blocked = false;
            break;

        case 30: // '\036'
            if(roundState == null)
                return false;
            if(roundState.phase == 0 || roundState.phase == 1)
                blocked = true;
            break;

        case 40: // '('
            if(resultState == null)
                return false;
            if(resultState.state == 0 || resultState.state == 1)
                blocked = true;
            break;
        }
        return blocked;
    }

    /**
     * After the base pause, pauses whichever screen is active under nearly the same rules as
     * isPlayBlocked, but with an action pending in stage 6, or in stage 6 without one, the board
     * is not paused, and the mini games react only in phase or state 0.
     */
    public final void onPause()
    {
        super.onPause();
        if(sceneManager.preloading)
            return;
        switch(super.state)
        {
        default:
            break;

        case 20: // '\024'
            if(board == null || board.cursor == null)
                return;
            if(actionPending)
            {
                if(actionStage != 6)
                    board.pauseGame();
                break;
            }
            switch(actionStage)
            {
            default:
                break;

            case 5: // '\005'
                board.pauseGame();
                break;

            case 0: // '\0'
                if(board.cursor.selectedIndex != -1)
                {
                    ActionSequence seq = board.cursor.getEvent(board.cursor.selectedIndex);
                    ScriptRunner runner = seq.getAction(seq.currentIndex);
                    switch(runner.getOpcode())
                    {
                    case 2: // '\002'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 14: // '\016'
                    case 15: // '\017'
                    case 21: // '\025'
                        board.pauseGame();
                        break;
                    }
                } else
                if(pendingList.size() > 0)
                {
                    EventGroup group = (EventGroup)pendingList.elementAt(0);
                    ActionSequence seq = group.getEvent(group.selectedIndex);
                    ScriptRunner runner = seq.getAction(seq.currentIndex);
                    switch(runner.getOpcode())
                    {
                    case 2: // '\002'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 14: // '\016'
                    case 15: // '\017'
                    case 21: // '\025'
                        board.pauseGame();
                        break;
                    }
                } else
                {
                    board.pauseGame();
                }
                break;
            }
            break;

        case 30: // '\036'
            if(roundState == null)
                return;
            if(roundState.phase == 0)
                roundState.pauseGame();
            break;

        case 40: // '('
            if(resultState == null)
                return;
            if(resultState.state == 0)
                resultState.openMenu();
            break;
        }
    }

    /**
     * In demo mode, stores the remaining demo time so the next start resumes from it.
     */
    protected final void onStop()
    {
        if(super.demoMode && profile != null)
            profile.setSeconds(super.demoTimeMillis);
    }

    /**
     * Chooses the resources each state needs: resets the request list, marks ids, sets fullLoad
     * and starts loading with "r"; updateState does nothing while fullLoad holds, and
     * onSceneChange builds the state from these resources.
     */
    public final void initState()
    {
        super.initState();
        switch(super.state)
        {
        case 0: // '\0'
        case 80: // 'P'
        default:
            break;

        case 8: // '\b'
            sceneManager.reset();
            sceneManager.markRequested(436);
            sceneManager.markRequested(437);
            sceneManager.markRequested(438);
            sceneManager.markRequested(451);
            sceneManager.markRequested(442);
            sceneManager.markRequested(443);
            sceneManager.markRequested(445);
            sceneManager.markRequested(449);
            sceneManager.markRequested(448);
            sceneManager.markRequested(441);
            sceneManager.markRequested(55);
            sceneManager.fullLoad = true;
            stopMusic();
            sceneManager.loadRequested("r");
            break;

        case 20: // '\024'
            try
            {
                sceneManager.reset();
                sceneManager.markRequested(0);
                sceneManager.markRequested(411);
                sceneManager.markRequested(433);
                sceneManager.markRequested(438);
                sceneManager.markRequested(441);
                sceneManager.markRequested(445);
                sceneManager.markRequested(446);
                sceneManager.markRequested(449);
                sceneManager.markRequested(450);
                sceneManager.markRequested(448);
                sceneManager.markRequested(451);
                sceneManager.markRequested(452);
                sceneManager.markRequested(453);
                // Stage resource ids start at 1, so stage 0 loads id 1.
                sceneManager.markRequested(1 + currentStage);
                if(selectedLevel == 1)
                {
                    if(currentStage == 0)
                        sceneManager.markRequested(434);
                    // These ids match finishStage, which loads sections unitOffset + k from
                    // actorTable built with base 23; with unitOffset 10 and rowCount 4, level 1
                    // marks 33 to 36.
                    for(int i = 0; i < rowCount; i++)
                        sceneManager.markRequested(23 + unitOffset + i);

                } else
                {
                    if(currentStage == 14)
                        sceneManager.markRequested(573);
                    for(int i = rowCount; i < maxCols; i++)
                        sceneManager.markRequested(23 + unitOffset + i);

                }
                // Each level has its own id block: 455 to 518 plus eight from 576 for level 1, 519
                // to 570 plus eight from 584 for level 0.
                if(selectedLevel == 1)
                {
                    for(int i = 455; i <= 518; i++)
                        sceneManager.markRequested(i);

                    for(int i = 0; i < 8; i++)
                        sceneManager.markRequested(i + 576);

                } else
                {
                    for(int i = 519; i <= 570; i++)
                        sceneManager.markRequested(i);

                    for(int i = 0; i < 8; i++)
                        sceneManager.markRequested(i + 584);

                }
                // A stage may appear at several positions of the level's stage list; each matching
                // position i adds id 403 + i.
                for(int i = 0; i < stageTable[selectedLevel].length; i++)
                    if(stageTable[selectedLevel][i] == currentStage)
                        sceneManager.markRequested(i + 403);

                sceneManager.markRequested(55);
                sceneManager.fullLoad = true;
                stopMusic();
                sceneManager.loadRequested("r");
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                while(true) ;
            }
            break;

        case 30: // '\036'
            sceneManager.reset();
            sceneManager.markRequested(438);
            sceneManager.markRequested(451);
            sceneManager.markRequested(445);
            sceneManager.markRequested(446);
            sceneManager.markRequested(449);
            sceneManager.markRequested(375);
            sceneManager.markRequested(376);
            sceneManager.markRequested(377);
            sceneManager.markRequested(378);
            // One id per level variant: 571 for level 0, 572 for level 1.
            sceneManager.markRequested(571 + selectedLevel);
            sceneManager.markRequested(574);
            sceneManager.markRequested(441);
            sceneManager.markRequested(448);
            sceneManager.markRequested(452);
            sceneManager.markRequested(55);
            for(int i1 = 0; i1 < 7; i1++)
                sceneManager.markRequested(i1 + 2291);

            stopMusic();
            sceneManager.fullLoad = true;
            sceneManager.loadRequested("r");
            break;

        case 40: // '('
            sceneManager.reset();
            sceneManager.markRequested(438);
            sceneManager.markRequested(451);
            sceneManager.markRequested(445);
            sceneManager.markRequested(446);
            sceneManager.markRequested(449);
            sceneManager.markRequested(370);
            sceneManager.markRequested(371);
            sceneManager.markRequested(372);
            sceneManager.markRequested(373);
            sceneManager.markRequested(374);
            sceneManager.markRequested(441);
            sceneManager.markRequested(448);
            sceneManager.markRequested(452);
            sceneManager.markRequested(55);
            sceneManager.markRequested(330);
            stopMusic();
            sceneManager.fullLoad = true;
            sceneManager.loadRequested("r");
            break;

        case 60: // '<'
            sceneManager.reset();
            sceneManager.markRequested(438);
            sceneManager.markRequested(441);
            sceneManager.markRequested(454);
            sceneManager.markRequested(445);
            sceneManager.markRequested(449);
            sceneManager.markRequested(448);
            sceneManager.markRequested(55);
            sceneManager.markRequested(57);
            stopMusic();
            sceneManager.fullLoad = true;
            sceneManager.loadRequested("r");
            break;

        case 1003:
            super.useGameActions = true;
            sceneManager.reset();
            sceneManager.markRequested(56);
            sceneManager.markRequested(2288);
            sceneManager.markRequested(55);
            sceneManager.markRequested(59);
            sceneManager.markRequested(60);
            sceneManager.markRequested(61);
            sceneManager.markRequested(367);
            sceneManager.markRequested(62);
            sceneManager.markRequested(134);
            sceneManager.markRequested(155);
            sceneManager.markRequested(366);
            sceneManager.markRequested(2283);
            sceneManager.markRequested(2286);
            sceneManager.markRequested(2287);
            sceneManager.markRequested(2284);
            sceneManager.markRequested(2285);
            sceneManager.markRequested(2289);
            sceneManager.markRequested(2290);
            sceneManager.markRequested(2298);
            sceneManager.markRequested(435);
            sceneManager.markRequested(437);
            sceneManager.markRequested(438);
            sceneManager.markRequested(445);
            sceneManager.fullLoad = true;
            sceneManager.loadRequested("r");
            break;
        }
    }


    /**
     * Builds the objects of a state once its resources are loaded, then sets nextState and starts
     * its music through requestRedraw.
     */
    public final void onSceneChange()
    {
        switch(super.state)
        {
        case 0: // '\0'
        case 80: // 'P'
        default:
            break;

        case 8: // '\b'
            resetStage();
            nextState = 3;
            requestRedraw();
            // Returning from level select by cancel with a save present skips the entry page and
            // opens the continue page.
            if(exitRequested && profileFlag == 1)
                setSubState(4);
            break;

        case 20: // '\024'
            finishStage();
            break;

        case 30: // '\036'
            super.useGameActions = true;
            roundState = new RhythmScreen();
            nextState = 2;
            requestRedraw();
            break;

        case 40: // '('
            super.useGameActions = true;
            resultState = new GameScreen();
            nextState = 3;
            requestRedraw();
            break;

        case 60: // '<'
            super.useGameActions = true;
            selectedLevel = 0;
            // Dialog 60 px high sitting 2 px above the footer, 2 px in from each side.
            levelSelectDialog = new TextBox(2, (screenHeight - footerHeight - 2) - 60, screenWidth - 4, 60);
            levelSelectDialog.setFrame(448, 12, 12);
            levelSelectDialog.setText(((TextResource)sceneManager.getResource(57)).getTexts()[selectedLevel], 1, 449);
            levelSelectMode = 0;
            nextState = 3;
            requestRedraw();
            break;

        // Reads every shared table and sizes the shared arrays from them; the play states later
        // index these by selectedLevel, unit and stage.
        case 1003:
        {
            firstFrame = true;
            titleStrings = ((TextResource)sceneManager.getResource(56)).getTexts();
            maxCols = ((TileGrid)sceneManager.getResource(2288)).getGrid()[0][0];
            rowCount = ((TileGrid)sceneManager.getResource(2288)).getGrid()[0][1];
            labelNames = ((TextResource)sceneManager.getResource(59)).getTexts();
            stepNames = ((TextResource)sceneManager.getResource(60)).getTexts();
            unitNames = ((TextResource)sceneManager.getResource(61)).getTexts();
            itemNames = ((TextResource)sceneManager.getResource(367)).getTexts();
            messageKeys = ((TextResource)sceneManager.getResource(62)).getTexts();
            tileNames = ((TextResource)sceneManager.getResource(134)).getTexts();
            turnOrder = newByteArray(tileNames.length);
            iconNames = ((TextResource)sceneManager.getResource(155)).getTexts();
            hintTexts = ((TextResource)sceneManager.getResource(366)).getTexts();
            tileMap = ((TileGrid)sceneManager.getResource(2283)).getGrid();
            rowTable = ((TileGrid)sceneManager.getResource(2286)).getGrid();
            colTable = ((TileGrid)sceneManager.getResource(2287)).getGrid();
            stageTable = ((TileGrid)sceneManager.getResource(2290)).getGrid();
            unitTable = ((TileGrid)sceneManager.getResource(2298)).getGrid();
            // Actor section ids begin right after the title strings, so this count shifts every id
            // used for actor slots.
            unitOffset = titleStrings.length;
            labelCount = labelNames.length;
            stepCount = stepNames.length;
            unitCount = unitNames.length;
            units = new FrameData[unitCount];
            for(int i = 0; i < units.length; i++)
                units[i] = null;

            levelData = new short[2][][];
            levelData[0] = ((TileGrid)sceneManager.getResource(2284)).getGrid();
            levelData[1] = ((TileGrid)sceneManager.getResource(2285)).getGrid();
            // The story and loading a game write into these cached rows; a new game copies them back.
            levelDataStart = new short[2][][];
            // A row-by-row copy, so later writes into levelData rows do not change the saved start
            // values.
            for(int i = 0; i < levelData.length; i++)
            {
                levelDataStart[i] = new short[levelData[i].length][];
                for(int j = 0; j < levelData[i].length; j++)
                {
                    levelDataStart[i][j] = new short[levelData[i][j].length];
                    System.arraycopy(levelData[i][j], 0, levelDataStart[i][j], 0, levelData[i][j].length);
                }
            }

            sizeTable = ((TileGrid)sceneManager.getResource(2289)).getGrid();
            countDelimited(messageKeys[0]);
            // Field counts of '#' separated keys 1 and 2; their sum is the width of each visitGrid
            // row, and field count 2 also sizes player.counters.
            menuItemCount = countDelimited(messageKeys[1]);
            extraCount = countDelimited(messageKeys[2]);
            visitFlags = newByteArray(128);
            tileVisited = newByteMatrix(unitOffset, 100);
            tileState = newByteArray(unitOffset);
            visitGrid = newByteMatrix(unitCount, menuItemCount + extraCount);
            eventQueue = new Vector();
            pendingEffects = new Vector();
            int max = titleStrings.length + maxCols;
            actorTable = new SectionLoader(max, 1, 23);
            actorSlots = new EventGroup[maxCols];
            for(int j3 = 0; j3 < actorSlots.length; j3++)
                actorSlots[j3] = null;

            board = new GameCanvas();
            pendingList = new Vector();
            tickCounter = 0;
            // Argument 2 of getFrameInfo gives a frame width and argument 3 a height, as each use
            // here reads them.
            gridCellW = sceneManager.getFrameInfo(438, 3, 0, 2);
            footerHeight = sceneManager.getFrameInfo(438, 3, 0, 3);
            gridCellH = sceneManager.getFrameInfo(438, 0, 0, 2);
            gridOffset = sceneManager.getFrameInfo(438, 1, 0, 2);
            bottomY = sceneManager.getFrameInfo(438, 0, 0, 3);
            lineHeight = sceneManager.getFrameInfo(438, 1, 0, 3);
            // One tile more than fits, so a partial tile covers the right edge; width 240 with 16
            // px cells gives 16.
            gridCols = screenWidth / gridCellW + 1;
            // Counts edge tiles for the space on one side of the six-cell centre strip and its
            // margins; width 240, cells 16, offset 8 and step 20 give (240 - 112) / 2 / 20 + 1 =
            // 4.
            gridRows = (screenWidth - (6 * gridCellW + (gridOffset << 1))) / 2 / gridCellH + 1;
            gridLines = 6;
            stripW = sceneManager.getFrameInfo(437, 0, 0, 2);
            stripH = sceneManager.getFrameInfo(437, 0, 0, 3);
            stripCount = screenWidth / stripW + 2;
            tickTotal = 0;
            sliderValues = newShortMatrix(4, 2);
            sliderLimits = newShortArray(3);
            sliderValues[3][0] = (short)screenWidth;
            sliderValues[3][1] = 40;
            // Stacks three boxes upward from y 40 plus the height of frame 6: each limit is the
            // running offset less that box's height with a 9 px gap, and each box starts its own
            // height plus 100 px per step above the screen. With frame 6 at 30 and boxes at 20,
            // limits are 50, 21 and -18 and starts -20, -120 and -220.
            int offset = sliderValues[3][1] + sceneManager.getFrameInfo(435, 6, 0, 3);
            for(int k = 2; k >= 0; k--)
            {
                offset -= sceneManager.getFrameInfo(435, k + 3, 0, 3);
                sliderLimits[k] = (short)offset;
                sliderValues[k][0] = 13;
                sliderValues[k][1] = (short)(-sceneManager.getFrameInfo(435, k + 3, 0, 3) - 100 * (2 - k));
                offset -= 9;
            }

            leftDialog = new TextBox(2, (screenHeight - footerHeight - 2) - 60, screenWidth - 4, 60);
            leftDialog.setFrame(448, 12, 12);
            rightDialog = new TextBox(2, (screenHeight - footerHeight - 2) - 60, screenWidth - 4, 60);
            rightDialog.setFrame(448, 12, 12);
            nextState = 3;
            requestRedraw();
            break;
        }
        }
    }


    /**
     * Counts down demo time by frameDelay, except while the board is in action stage 6, the rhythm
     * game in phase 1 or the result game in state 1, floored at zero. Then it runs the base update
     * and ticks the active state unless the canvas is hidden or a full load is in progress.
     */
    public final void updateState()
    {
        if(super.demoMode)
        {
            switch(super.state)
            {
            default:
                break;

            case 20: // '\024'
                if(actionStage != 6)
                {
                    demoTimeMillis -= frameDelay;
                    if(demoTimeMillis <= 0L)
                        demoTimeMillis = 0L;
                }
                break;

            case 30: // '\036'
                if(roundState.phase != 1)
                {
                    demoTimeMillis -= frameDelay;
                    if(demoTimeMillis <= 0L)
                        demoTimeMillis = 0L;
                }
                break;

            case 40: // '('
                if(resultState.state != 1)
                {
                    demoTimeMillis -= frameDelay;
                    if(demoTimeMillis <= 0L)
                        demoTimeMillis = 0L;
                }
                break;
            }
        }
        super.updateState();
        if(super.hidden || super.sceneManager.fullLoad)
            return;
        switch(super.state)
        {
        case 80: // 'P'
        default:
            break;

        // Boot: registers the resource readers and property bags before the descriptor "d" is
        // loaded, prepares the session, then moves to the title.
        case 0: // '\0'
        {
            sceneManager.hasRoot = true;
            ResourceReader readers[] = new ResourceReader[9];
            readers[0] = new ObjectGroup();
            readers[1] = new AnimationSet();
            readers[2] = new ImageSprite();
            readers[3] = new TileMap();
            readers[4] = new ImageResource();
            readers[5] = new Stage();
            readers[6] = new SectionSet();
            readers[7] = new TextResource();
            readers[8] = new TileGrid();
            PropertyBag bags[] = new PropertyBag[4];
            bags[0] = new StatPair();
            bags[1] = new StateBlock();
            bags[2] = new FrameData();
            bags[3] = new StatBlock();
            SpriteManager.getInstance().propertyBags = bags;
            sceneManager.setResourceTypes(readers);
            sceneManager.loadDescriptor("d");
            initSession();
            setState(1003);
            break;
        }

        case 20: // '\024'
            // The board's per-frame work runs here; setting showBoard afterwards lets input and
            // painting use the board from now on.
            board.handleDialogCancel();
            super.repaintNeeded = true;
            showBoard = true;
            break;

        case 30: // '\036'
            roundState.tick();
            super.repaintNeeded = true;
            break;

        case 40: // '('
            resultState.update();
            super.repaintNeeded = true;
            break;

        case 8: // '\b'
            switch(subState)
            {
            case 1:
                super.repaintNeeded = true;
                break;

            case 2:
                super.repaintNeeded = true;
                break;

            case 3:
                super.repaintNeeded = true;
                break;

            case 4:
                super.repaintNeeded = true;
                break;

            default:
                break;
            }
            super.repaintNeeded = true;
            break;

        case 60: // '<'
            super.repaintNeeded = true;
            break;

        // After 14 ticks the three boxes rise 30 px a tick to their limits; with a start of -20
        // and limit 50 the y goes -20, 10, 40, 50. Row 3 starts sliding left 30 px a tick once box
        // 1 has landed, stopping at screenWidth - 75.
        case 1003:
            tickCounter++;
            if(tickCounter > 14)
            {
                for(int i = 0; i < 3; i++)
                {
                    sliderValues[i][1] += 30;
                    if(sliderValues[i][1] > sliderLimits[i])
                        sliderValues[i][1] = sliderLimits[i];
                }

                if(sliderValues[1][1] == sliderLimits[1])
                {
                    sliderValues[3][0] -= 30;
                    if(sliderValues[3][0] < screenWidth - 75)
                        sliderValues[3][0] = (short)(screenWidth - 75);
                }
            }
            super.repaintNeeded = true;
            break;
        }
    }


    /**
     * Routes pressedAction to the active state or main menu page; for the board and mini games the
     * screen object handles its own keys.
     */
    protected final void handleInput()
    {
        if(GameCanvas.verifyKey0())
            return;
        super.handleInput();
        switch(super.state)
        {
        default:
            break;

        case 8: // '\b'
            switch(subState)
            {
            default:
                break;

            case 0: // '\0'
                // While a confirmation is open, action 1 carries it out and actions 2 or 20 only
                // close it.
                if(confirmPending || cancelPending || retryPending)
                {
                    if(confirmPending)
                        switch(super.pressedAction)
                        {
                        case 1: // '\001'
                            stopMusic();
                            endGame();
                            break;

                        case 2: // '\002'
                        case 20: // '\024'
                            confirmPending = false;
                            break;

                        default:
                            break;
                        }
                    if(cancelPending)
                        switch(super.pressedAction)
                        {
                        default:
                            break;

                        case 1: // '\001'
                            openUrl(moreGamesUrl);
                            break;

                        case 2: // '\002'
                        case 20: // '\024'
                            cancelPending = false;
                            break;
                        }
                    if(retryPending)
                        switch(super.pressedAction)
                        {
                        default:
                            break;

                        case 1: // '\001'
                            openUrl(partnerUrl);
                            break;

                        case 2: // '\002'
                        case 20: // '\024'
                            retryPending = false;
                            break;
                        }
                } else
                {
                    switch(super.pressedAction)
                    {
                    default:
                        break;

                    case 2: // '\002'
                    case 20: // '\024'
                    {
                        confirmPending = true;
                        String text = ((TextResource)sceneManager.getResource(55)).getTexts()[11];
                        confirmDialog.setText(text, 1, 449);
                        break;
                    }

                    // Moving down past the third visible row keeps the highlight on row 2 and
                    // scrolls the window by raising subIndex; with 8 entries the last reachable
                    // one is 7.
                    case 4: // '\004'
                        if(stageSelector.getCurrent() < 7)
                        {
                            pageIndex++;
                            stageSelector.selectNext();
                            if(pageIndex > 2)
                            {
                                pageIndex = 2;
                                subIndex++;
                            }
                        }
                        break;

                    case 3: // '\003'
                        if(stageSelector.getCurrent() > 0)
                        {
                            pageIndex--;
                            stageSelector.selectPrevious();
                            if(pageIndex < 0)
                            {
                                pageIndex = 0;
                                subIndex--;
                            }
                        }
                        break;

                    case 1: // '\001'
                    case 7: // '\007'
                        switch(stageSelector.getCurrent())
                        {
                        default:
                            break;

                        // Play goes to level select when no save exists, else to the continue or
                        // new game page.
                        case 0: // '\0'
                            if(profileFlag == 0)
                                setState(60);
                            else
                                setSubState(4);
                            break;

                        case 1: // '\001'
                            setSubState(5);
                            break;

                        case 2: // '\002'
                            setSubState(1);
                            break;

                        // When exitAfterConnect is set, the link entries first ask for
                        // confirmation in confirmDialog.
                        case 3: // '\003'
                            if(exitAfterConnect)
                            {
                                cancelPending = true;
                                confirmDialog.setText(confirmText, 1, 449);
                            } else
                            {
                                openUrl(moreGamesUrl);
                            }
                            break;

                        case 4: // '\004'
                            if(exitAfterConnect)
                            {
                                retryPending = true;
                                confirmDialog.setText(confirmText, 1, 449);
                            } else
                            {
                                openUrl(partnerUrl);
                            }
                            break;

                        case 5: // '\005'
                            setSubState(2);
                            break;

                        case 6: // '\006'
                            setSubState(3);
                            break;

                        case 7: // '\007'
                        {
                            confirmPending = true;
                            String text = ((TextResource)sceneManager.getResource(55)).getTexts()[11];
                            confirmDialog.setText(text, 1, 449);
                            break;
                        }
                        }
                        break;
                    }
                }
                break;

            case 1: // '\001'
                switch(super.pressedAction)
                {
                default:
                    break;

                case 2: // '\002'
                case 20: // '\024'
                    setSubState(0);
                    break;

                case 5: // '\005'
                case 6: // '\006'
                    // The sound setting applies at once, not only when leaving the page.
                    soundOn = !soundOn;
                    setAudioEnabled(soundOn);
                    requestRedraw();
                    break;
                }
                break;

            case 2: // '\002'
            case 3: // '\003'
                switch(super.pressedAction)
                {
                default:
                    break;

                case 2: // '\002'
                case 20: // '\024'
                    setSubState(0);
                    break;

                case 4: // '\004'
                    helpDialog.nextPage();
                    break;

                case 3: // '\003'
                    helpDialog.prevPage();
                    break;
                }
                break;

            case 4: // '\004'
                switch(super.pressedAction)
                {
                default:
                    break;

                case 3: // '\003'
                    if(listSelector.getCurrent() > 0)
                        listSelector.selectPrevious();
                    break;

                case 4: // '\004'
                    if(listSelector.getCurrent() < listSelector.countEnabled() - 1)
                        listSelector.selectNext();
                    break;

                case 2: // '\002'
                case 20: // '\024'
                    setSubState(0);
                    break;

                case 1: // '\001'
                case 7: // '\007'
                    switch(listSelector.getCurrent())
                    {
                    default:
                        break;

                    // Continue: the saved level is restored, the state reset, then profile fills
                    // in saved values, and needsReload makes finishStage restore actors.
                    case 0: // '\0'
                        selectedLevel = profile.getCount();
                        resetStageState();
                        profile.deserialize();
                        needsReload = true;
                        setState(20);
                        break;

                    case 1: // '\001'
                        setState(60);
                        break;
                    }
                    break;
                }
                break;

            case 5: // '\005'
                switch(super.pressedAction)
                {
                default:
                    break;

                case 3: // '\003'
                    subSelector.selectPrevious();
                    break;

                case 4: // '\004'
                    subSelector.selectNext();
                    break;

                case 2: // '\002'
                case 20: // '\024'
                    setSubState(0);
                    break;

                case 1: // '\001'
                case 7: // '\007'
                    switch(subSelector.getCurrent())
                    {
                    // Only entries 0 to 2 open the choice page; other entries do nothing.
                    case 0: // '\0'
                    case 1: // '\001'
                    case 2: // '\002'
                        choiceMode = subSelector.getCurrent();
                        setSubState(6);
                        break;
                    }
                    break;
                }
                break;

            case 6: // '\006'
                // Mode 2 only displays values, so only cancel is handled.
                if(choiceMode == 2)
                {
                    switch(super.pressedAction)
                    {
                    case 2: // '\002'
                    case 20: // '\024'
                        setSubState(5);
                        break;
                    }
                } else
                {
                    switch(super.pressedAction)
                    {
                    default:
                        break;

                    case 3: // '\003'
                        choiceSelector.selectPrevious();
                        break;

                    case 4: // '\004'
                        choiceSelector.selectNext();
                        break;

                    case 2: // '\002'
                    case 20: // '\024'
                        setSubState(5);
                        break;

                    case 1: // '\001'
                    case 7: // '\007'
                        // Modes 0 and 1 start the mini games in states 30 and 40; other modes
                        // leave the state as it is.
                        chosenIndex = choiceSelector.getCurrent();
                        pendingIndex = 1;
                        switch(choiceMode)
                        {
                        default:
                            break;

                        case 0: // '\0'
                            setState(30);
                            break;

                        case 1: // '\001'
                            setState(40);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            break;

        case 20: // '\024'
            if(showBoard)
                board.handleKeyPress();
            break;

        case 30: // '\036'
            roundState.update();
            break;

        case 40: // '('
            resultState.handleInput();
            break;

        case 60: // '<'
            switch(levelSelectMode)
            {
            default:
                break;

            case 0: // '\0'
                switch(super.pressedAction)
                {
                default:
                    break;

                case 5: // '\005'
                case 6: // '\006'
                    // Flips between the two level variants and shows that variant's description.
                    selectedLevel = 1 - selectedLevel;
                    levelSelectDialog.setText(((TextResource)sceneManager.getResource(57)).getTexts()[selectedLevel], 1, 449);
                    break;

                case 2: // '\002'
                case 20: // '\024'
                    exitRequested = true;
                    setState(8);
                    break;

                case 1: // '\001'
                case 7: // '\007'
                    // With a save present, selecting first asks to overwrite it; the stored level
                    // is recorded only when the game actually starts.
                    if(profile.getEnabled() == 1)
                    {
                        levelSelectMode = 1;
                        levelSelectDialog.setText(((TextResource)sceneManager.getResource(55)).getTexts()[10], 1, 449);
                    } else
                    {
                        // Level 1 begins at stage 0 and level 0 at stage 11; resetStageState must
                        // run before state 20 so the new stage loads into a clean game.
                        if(selectedLevel == 1)
                        {
                            currentStage = 0;
                            resetStageState();
                            setState(20);
                        } else
                        {
                            currentStage = 11;
                            resetStageState();
                            setState(20);
                        }
                        profile.setCount(selectedLevel);
                    }
                    break;
                }
                break;

            case 1: // '\001'
                switch(super.pressedAction)
                {
                default:
                    break;

                case 1: // '\001'
                    if(selectedLevel == 1)
                    {
                        currentStage = 0;
                        resetStageState();
                        setState(20);
                    } else
                    {
                        currentStage = 11;
                        resetStageState();
                        setState(20);
                    }
                    // Confirming the overwrite clears the saved-game flag before the new level is
                    // stored.
                    profile.clearEnabled();
                    profile.setCount(selectedLevel);
                    break;

                case 2: // '\002'
                case 20: // '\024'
                    levelSelectMode = 0;
                    levelSelectDialog.setText(((TextResource)sceneManager.getResource(57)).getTexts()[selectedLevel], 1, 449);
                    break;
                }
                break;
            }
            break;

        case 80: // 'P'
            break;

        case 1003:
            // Any real key except 20 opens the main menu with exitRequested cleared; 20 quits the
            // game.
            if(super.pressedAction != -1 && pressedAction != 0 && pressedAction != 20)
            {
                exitRequested = false;
                setState(8);
                break;
            }
            if(pressedAction == 20)
            {
                stopMusic();
                endGame();
            }
            break;
        }
    }


    /**
     * Paints by renderState rather than state, after the base class draws.
     */
    public final void drawState(Graphics graphics)
    {
        super.drawState(graphics);
        switch(super.renderState)
        {
        case 0: // '\0'
        case 80: // 'P'
        default:
            return;

        case 8: // '\b'
            switch(subState)
            {
            default:
                break;

            case 0:
                drawMapBackground(graphics);
                // subIndex is the first entry shown, which scrolls the three-row window.
                drawSelector(graphics, stageSelector, stageNames, subIndex);
                if(!confirmPending && !cancelPending && !retryPending)
                {
                    paintButton(graphics, 0);
                    paintButton(graphics, 6);
                } else
                {
                    confirmDialog.draw(graphics, false, 0);
                    paintButton(graphics, 1);
                    paintButton(graphics, 7);
                }
                break;

            case 1:
            {
                drawMapBackground(graphics);
                int i = soundOn ? 0 : 1;
                GameCanvasBase.getInstance();
                GameCanvasBase.getInstance();
                // The frames either side of the label sit at half its measured width from the
                // centre, so they hug labels of any length.
                int j = DataUtils.stringWidth(optionNames[i], 442);
                sceneManager.drawFrame(graphics, 442, 3, 2, (screenWidth >> 1) - j / 2, screenHeight >> 1);
                sceneManager.drawFrame(graphics, 442, 3, 3, (screenWidth >> 1) + j / 2, screenHeight >> 1);
                DataUtils.drawAlignedString(graphics, optionNames[i], screenWidth >> 1, screenHeight >> 1, 3, 442);
                GameCanvasBase.getInstance();
                GameCanvasBase.getInstance();
                paintButton(graphics, 2);
                break;
            }

            case 2:
            case 3:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawStripes(graphics, 0, 0, (screenHeight - footerHeight) - stripH, 0);
                drawStripes(graphics, 0, 0, 0, 1);
                sceneManager.drawFrame(graphics, 436, 5, 0, screenWidth, screenHeight - footerHeight);
                sceneManager.drawFrame(graphics, 436, 6, 0, 0, screenHeight / 4);
                sceneManager.drawFrame(graphics, 436, 7, 0, screenWidth, screenHeight / 6);
                sceneManager.drawFrame(graphics, 436, 8, 0, 0, screenHeight * 3 / 4);
                drawFramedBox(graphics, 20, 30, screenWidth - 40, screenHeight - 60, 448, 12, 12, true, false);
                helpDialog.drawWithArrows(graphics);
                drawTiles(graphics);
                drawFloor(graphics);
                paintButton(graphics, 2);
                break;

            case 4:
                drawMapBackground(graphics);
                drawSelector(graphics, listSelector, listItems, 0);
                paintButton(graphics, 0);
                paintButton(graphics, 2);
                break;

            case 5:
                drawMapBackground(graphics);
                drawSelector(graphics, subSelector, subItems, 0);
                paintButton(graphics, 0);
                paintButton(graphics, 2);
                break;

            case 6:
                drawMapBackground(graphics);
                if(choiceMode == 2)
                {
                    drawBoxes(graphics, 2);
                    // Two rows, each field k of text 20 followed by ':' and the stored value,
                    // spaced one font height plus 6 px apart.
                    int rowTop = getRowTop(2);
                    String text = ((TextResource)sceneManager.getResource(55)).getTexts()[20];
                    graphics.setColor(0xffffff);
                    for(int k = 0; k < 2; k++)
                    {
                        String label = splitField(text, k);
                        label = (new StringBuffer()).append(label).append(":").toString();
                        DataUtils.drawAlignedString(graphics, (new StringBuffer()).append(label).append(choiceValues[k]).toString(), screenWidth / 2, rowTop + (6 + DataUtils.fontHeight(445)) * k, 17, 445);
                    }
                    paintButton(graphics, 2);
                } else
                {
                    drawSelector(graphics, choiceSelector, choiceItems, 0);
                    paintButton(graphics, 0);
                    paintButton(graphics, 2);
                }
                break;
            }
            break;

        case 20: // '\024'
            if(showBoard)
            {
                graphics.setColor(3234993);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                board.paintWorld(graphics);
            }
            break;

        case 30: // '\036'
            roundState.paint(graphics);
            break;

        case 40: // '('
            resultState.paint(graphics);
            break;

        case 60: // '<'
            paintLevelSelect(graphics);
            break;

        case 1003:
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawStripes(graphics, -5, tickCounter, (screenHeight - footerHeight) - stripH, 0);
            drawBoxRow(graphics, 0, tickCounter, (screenWidth >> 1) - 2);
            drawBoxRow(graphics, 1, tickCounter, (screenWidth >> 1) + 71);
            drawBoxRow(graphics, 2, tickCounter, (screenWidth >> 1) - 69);
            if(titleImage == null)
                try
                {
                    titleImage = Image.createImage("/title.png");
                }
                catch(IOException ioexception) { }
            // Centres the title image across the canvas width.
            int baseX = ((Displayable)this).getWidth() - titleImage.getWidth() >> 1;
            int x;
            // the title shakes sideways a few pixels, then settles
            if((bobFrame & 1) == 0)
                x = baseX - bobOffset;
            else
                x = baseX + bobOffset;
            // The offset grows by 1 a frame to 3, then phase 1 shrinks it back to 0 and phase 2
            // keeps it there, so offsets run 0, 1, 2, 3, 2, 1, 0 and stop.
            if(bobOffset >= 3)
                bobPhase = 1;
            if(bobPhase == 1)
            {
                bobOffset--;
                if(bobOffset <= 0)
                    bobPhase = 2;
            } else
            if(bobPhase == 0)
                bobOffset++;
            bobFrame++;
            if(bobOffset >= 3)
                bobOffset = 3;
            if(bobOffset <= 0)
                bobOffset = 0;
            graphics.drawImage(titleImage, x, titleY, Graphics.TOP | Graphics.LEFT);
            drawTiles(graphics);
            drawFloor(graphics);
            String text = ((TextResource)sceneManager.getResource(55)).getTexts()[7];
            int fontHeight = DataUtils.fontHeight(445);
            // Centres one text line in the footer bar.
            int pad = footerHeight - fontHeight >> 1;
            graphics.setColor(0xffffff);
            // Shown for three ticks, hidden for three.
            if(tickCounter / 3 % 2 == 0)
                DataUtils.drawAlignedString(graphics, text, screenWidth >> 1, screenHeight - footerHeight + pad, 17, 445);
            break;
        }
        }
    }

    /**
     * Drops the objects of the state being left; for the board it first calls updateTiles and then
     * clearLevel.
     */
    public final void releaseState()
    {
        if(GameCanvas.verifyKey1())
            return;
        super.releaseState();
        switch(super.state)
        {
        case 0: // '\0'
        case 80: // 'P'
        default:
            break;

        case 8: // '\b'
            releaseAll();
            break;

        case 20: // '\024'
            board.updateTiles();
            board.clearLevel();
            break;

        case 60: // '<'
            levelSelectDialog = null;
            break;

        case 1003:
            sliderValues = null;
            sliderLimits = null;
            break;

        case 30: // '\036'
            roundState = null;
            break;

        case 40: // '('
            resultState = null;
            break;
        }
    }


    /**
     * Paints 121 lines from a blue tone toward white; each channel gains a fixed step per line and
     * is capped at 255.
     */
    private void paintGradient(Graphics graphics)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        // colour channels in 10-bit fixed point
        int startR = 115 << 10;
        int startG = 178 << 10;
        int startB = 210 << 10;
        int maxRGB = 255 << 10;
        for(int y = 0; y < 121; y++)
        {
            graphics.setColor(startR >> 10, startG >> 10, startB >> 10);
            graphics.drawLine(0, y, super.screenWidth, y);
            // After 120 steps red reaches (117760 + 143280) >> 10 = 254, green 254 and blue 255,
            // so the cap only guards the last line.
            startR += 1194;
            startG += 657;
            startB += 384;
            startR = startR <= maxRGB ? startR : maxRGB;
            startG = startG <= maxRGB ? startG : maxRGB;
            startB = startB <= maxRGB ? startB : maxRGB;
        }

    }

    /**
     * Loading screen: gradient, optional text above a framed bar 4/5 of the screen wide, and a
     * fill that tracks sceneManager progress.
     */
    public final void drawOverlay(Graphics graphics)
    {
        paintGradient(graphics);
        int barWidth = (super.screenWidth << 2) / 5;
        int barX = (super.screenWidth - barWidth) / 2;
        int barY = super.screenHeight - super.screenHeight / 6 - 5;
        if(super.loadingText != null)
        {
            graphics.setColor(0);
            DataUtils.drawAlignedString(graphics, super.loadingText, super.screenWidth / 2, barY - 5, 33, -1);
        }
        graphics.setColor(2053308);
        graphics.fillRect(barX - 2, barY - 2, barWidth + 4, 9);
        graphics.setColor(4176127);
        graphics.fillRect(barX - 1, barY - 1, barWidth + 2, 7);
        graphics.setColor(1008216);
        graphics.fillRect(barX, barY, barWidth, 5);
        // While progress is below loadedCount the fill is only up to 20 px, progress * 20 /
        // loadedCount; this value is kept in phase.
        if(super.sceneManager.progress < super.sceneManager.loadedCount)
        {
            drawBar(graphics, barX, barY, super.sceneManager.progress * 20 / super.sceneManager.loadedCount);
            super.phase = super.sceneManager.progress * 20 / super.sceneManager.loadedCount;
        } else
        {
            int j;
            // Afterwards the fill spans the whole bar over loaded plus preloaded items and only
            // grows: with width 192, 40 items and progress 20 it is 96 px, and a smaller value
            // never shrinks phase.
            if(super.sceneManager.loadedCount + super.sceneManager.preloadedCount - 1 > 0)
            {
                if((j = super.sceneManager.progress * barWidth / (super.sceneManager.loadedCount + super.sceneManager.preloadedCount)) > super.phase && j <= barWidth)
                    super.phase = j;
                drawBar(graphics, barX, barY, super.phase);
            } else
            {
                drawBar(graphics, barX, barY, barWidth);
            }
        }
    }

    /**
     * Fill of the loading bar: four colour bands over five pixel rows, the last band two rows
     * high.
     */
    private static void drawBar(Graphics graphics, int x, int y, int width)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(x, y, width, 1);
        graphics.setColor(8248570);
        graphics.fillRect(x, y + 1, width, 1);
        graphics.setColor(4176127);
        graphics.fillRect(x, y + 2, width, 1);
        graphics.setColor(2058975);
        graphics.fillRect(x, y + 3, width, 2);
    }

    /**
     * Creates the random source and save data and sets frame pacing to 100 ms; the initialized
     * flag is set by initMainMenu, so calls before that run it again.
     */
    private void initSession()
    {
        if(initialized)
            return;
        rng = new Random();
        rng.setSeed(GameCanvas.currentTime());
        super.frameDelay = 100L;
        centerX = super.screenWidth / 2;
        centerY = super.screenHeight / 2;
        profile = new SaveState();
        super.sceneManager.timeBudget = 100;
    }

    /**
     * Start mode 2 clears the saved demo seconds; on the very first run the profile is marked and
     * given the current demo time; otherwise the remaining demo time is read back from the
     * profile.
     */
    protected final void initMainMenu()
    {
        super.initMainMenu();
        initSession();
        initialized = true;
        if(super.startMode == 2)
            profile.setSeconds(0L);
        else
        if(profile.getDone() == 0)
        {
            profile.setDone();
            profile.setSeconds(super.demoTimeMillis);
        } else
        {
            super.demoTimeMillis = profile.getSeconds();
        }
    }

    protected final void drawCenteredBackground(Graphics graphics)
    {
        paintGradient(graphics);
        graphics.drawImage(super.backgroundImage, super.screenWidth / 2, super.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        drawSoftKeys(graphics);
    }

    /**
     * Each box row starts its animation 5 ticks after the previous one, at ticks 3, 8 and 13, and
     * holds its last frame; kind 1 at tick 10 shows frame 2.
     */
    private void drawBoxRow(Graphics graphics, int kind, int tick, int x)
    {
        int start = 3 + kind * 5;
        if(tick >= start)
        {
            if(tick - start > sceneManager.getFrameLength(435, kind) - 1)
                tick = start + sceneManager.getFrameLength(435, kind) - 1;
            sceneManager.drawFrame(graphics, 435, kind, tick - start, x, screenHeight - footerHeight);
        }
    }

    /**
     * Draws edge tiles inward from both sides, then the two side pieces and six cells of a strip
     * centred on the screen; with width 240 and 16 px cells the strip spans 72 to 168.
     */
    public final void drawTiles(Graphics graphics)
    {
        for(int i = 0; i < gridRows; i++)
        {
            sceneManager.drawFrame(graphics, 438, 0, 0, gridCellH * i, 0);
            sceneManager.drawFrame(graphics, 438, 0, 0, screenWidth - gridCellH * (i + 1), 0);
        }

        sceneManager.drawFrame(graphics, 438, 1, 0, (screenWidth - 6 * gridCellW >> 1) - gridOffset, 0);
        sceneManager.drawFrame(graphics, 438, 2, 0, screenWidth + 6 * gridCellW >> 1, 0);
        for(int j = 0; j < gridLines; j++)
            sceneManager.drawFrame(graphics, 438, 3, 0, (screenWidth - 6 * gridCellW >> 1) + j * gridCellW, 0);

    }

    /**
     * A row of floor tiles along the top of the footer, gridCols wide.
     */
    public final void drawFloor(Graphics graphics)
    {
        for(int i = 0; i < gridCols; i++)
            sceneManager.drawFrame(graphics, 438, 3, 0, i * gridCellW, screenHeight - footerHeight);

    }

    /**
     * The start is x * y modulo the stripe width; a positive remainder moves back one width so
     * tiling starts at or left of 0. With x -5 and width 16, tick 3 starts at -15 and tick 4 at
     * -4, so stripes scroll as ticks advance.
     */
    private void drawStripes(Graphics graphics, int x, int y, int offsetY, int frame)
    {
        int unused = 0;
        int startX;
        if((startX = x * y % stripW) > 0)
            startX -= stripW;
        for(int i = 0; i < stripCount; i++)
            sceneManager.drawFrame(graphics, 437, frame, 0, startX + i * stripW, offsetY);

    }

    /**
     * Rebuilds the main menu entries from field 0 of text list 55 and resets its scroll and
     * confirmation state.
     */
    private void resetStage()
    {
        subState = 0;
        profileFlag = profile.getEnabled();
        needsReload = false;
        String texts[] = ((TextResource)sceneManager.getResource(55)).getTexts();
        stageNames = new String[countDelimited(texts[0])];
        for(int i = 0; i < stageNames.length; i++)
            stageNames[i] = splitField(texts[0], i);

        stageSelector = new MenuSelection(stageNames.length, 0);
        // The mini game entry needs the special flag; the two link entries appear only when
        // enabled, with their names taken from the base class.
        if(profile.getSpecial() == 0)
            stageSelector.disable(1);
        stageSelector.disable(3);
        if(super.moreGamesEnabled)
        {
            stageSelector.enable(3);
            stageNames[3] = super.moreGamesName;
        }
        stageSelector.disable(4);
        if(super.partnerEnabled)
        {
            stageSelector.enable(4);
            stageNames[4] = super.partnerName;
        }
        confirmDialog = new TextBox(2, (screenHeight - footerHeight - 2) - 60, screenWidth - 4, 60);
        confirmDialog.setFrame(448, 12, 12);
        super.useGameActions = true;
        pageIndex = 0;
        subIndex = 0;
        confirmPending = false;
        cancelPending = false;
        retryPending = false;
    }

    /**
     * Releases the objects of the page being left, then builds those of the new page; leaving page
     * 0 drops its selector, which page 0 rebuilds through resetStage on return.
     */
    private void setSubState(int newState)
    {
        Object placeholder = null;
        if(GameCanvas.verifyKey0())
            return;
        switch(subState)
        {
        case 0: // '\0'
            releaseAll();
            break;

        case 1: // '\001'
            optionNames = null;
            break;

        case 2: // '\002'
            releaseHelpDialog();
            break;

        case 3: // '\003'
            releaseHelpText();
            break;

        case 4: // '\004'
            clearListItems();
            break;

        case 5: // '\005'
            clearChoiceItems();
            break;

        case 6: // '\006'
            clearChoiceValues();
            break;
        }
        subState = newState;
        switch(subState)
        {
        case 0: // '\0'
            resetStage();
            break;

        case 4: // '\004'
            loadListItems();
            break;

        case 1: // '\001'
        {
            soundOn = isAudioEnabled();
            optionNames = new String[2];
            String text = ((TextResource)sceneManager.getResource(55)).getTexts()[4];
            for(int i = 0; i < optionNames.length; i++)
                optionNames[i] = splitField(text, i);

            break;
        }

        case 2: // '\002'
            helpDialog = new TextBox(20, 30, screenWidth - 40, screenHeight - 60);
            helpDialog.setPadding(25, 25, 10, 10);
            helpText = ((TextResource)sceneManager.getResource(55)).getTexts()[15];
            helpDialog.layoutText(helpText, 1, 449);
            break;

        case 3: // '\003'
            helpDialog = new TextBox(20, 30, screenWidth - 40, screenHeight - 60);
            helpDialog.setPadding(25, 25, 10, 10);
            // Field 0 of text 16 followed by the version string.
            helpText = splitField(((TextResource)sceneManager.getResource(55)).getTexts()[16], 0);
            helpText = (new StringBuffer()).append(helpText).append(version).toString();
            helpDialog.layoutText(helpText, 1, 449);
            break;

        case 5: // '\005'
        {
            String text1 = ((TextResource)sceneManager.getResource(55)).getTexts()[20];
            subItems = new String[countDelimited(text1)];
            for(int i = 0; i < subItems.length; i++)
                subItems[i] = splitField(text1, i);

            subSelector = new MenuSelection(subItems.length, 0);
            break;
        }

        case 6: // '\006'
        {
            // Mode 2 shows the first two shorts stored in profile instead of a selectable list.
            if(choiceMode == 2)
            {
                choiceValues = new short[2];
                for(int i = 0; i < choiceValues.length; i++)
                    choiceValues[i] = profile.getShortAt(i);

                break;
            }
            String text2 = ((TextResource)sceneManager.getResource(55)).getTexts()[21];
            choiceItems = new String[countDelimited(text2)];
            for(int i = 0; i < choiceItems.length; i++)
                choiceItems[i] = splitField(text2, i);

            choiceSelector = new MenuSelection(choiceItems.length, 0);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Shows up to three enabled entries starting at enabled index frame and wrapping; with 8
     * entries and frame 6 the rows are entries 6, 7 and 0. The current entry uses font 443.
     */
    private void drawSelector(Graphics graphics, MenuSelection selector, String[] items, int frame)
    {
        int position = selector.getCurrent();
        int offset = 0;
        int count;
        int visible = count = selector.countEnabled();
        if(visible > 3)
        {
            offset = 1;
            visible = 3;
        }
        int centerX = screenWidth / 2;
        int totalHeight = (visible - 1) * 40 + DataUtils.fontHeight(442);
        int startY = screenHeight - totalHeight >> 1;
        // Up and down arrows appear only when entries exceed three, and only when the selection is
        // not already at the first or last entry.
        if(offset != 0)
        {
            if(selector.getCurrent() != 0)
                sceneManager.drawFrame(graphics, 442, 3, 0, screenWidth >> 1, startY - 5);
            if(selector.getCurrent() != selector.size() - 1)
                sceneManager.drawFrame(graphics, 442, 3, 1, screenWidth >> 1, startY + totalHeight + 5);
        }
        GameCanvasBase.getInstance();
        GameCanvasBase.getInstance();
        for(int i = 0; i < visible; i++)
        {
            int slot;
            if((slot = frame + i) > count - 1)
                slot -= count;
            int itemIndex = selector.indexOfEnabled(slot);
            if(position == itemIndex)
                DataUtils.drawAlignedString(graphics, items[itemIndex], centerX, startY + i * 40, 1, 443);
            else
                DataUtils.drawAlignedString(graphics, items[itemIndex], centerX, startY + i * 40, 1, 442);
        }

        GameCanvasBase.getInstance();
        GameCanvasBase.getInstance();
    }

    /**
     * Shared menu backdrop: white fill, stripes top and bottom, five corner and edge decorations,
     * then the tile border and floor.
     */
    private void drawMapBackground(Graphics graphics)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawStripes(graphics, 0, 0, screenHeight - footerHeight - stripH, 0);
        drawStripes(graphics, 0, 0, 0, 1);
        sceneManager.drawFrame(graphics, 436, 0, 0, screenWidth / 2, footerHeight);
        sceneManager.drawFrame(graphics, 436, 1, 0, 0, screenHeight / 2);
        sceneManager.drawFrame(graphics, 436, 2, 0, screenWidth, footerHeight);
        sceneManager.drawFrame(graphics, 436, 3, 0, 0, screenHeight - footerHeight);
        sceneManager.drawFrame(graphics, 436, 4, 0, screenWidth, screenHeight - footerHeight);
        drawTiles(graphics);
        drawFloor(graphics);
    }

    /**
     * Drops every object of every main menu page, whichever is open.
     */
    private void releaseAll()
    {
        stageSelector = null;
        stageNames = null;
        confirmDialog = null;
        clearListItems();
        optionNames = null;
        releaseHelpDialog();
        releaseHelpText();
        clearChoiceItems();
        clearChoiceValues();
    }

    /**
     * Continue page entries come from field 1 of text list 55.
     */
    private void loadListItems()
    {
        String texts[] = ((TextResource)sceneManager.getResource(55)).getTexts();
        listItems = new String[countDelimited(texts[1])];
        for(int i = 0; i < listItems.length; i++)
            listItems[i] = splitField(texts[1], i);

        listSelector = new MenuSelection(listItems.length, 0);
        needsReload = false;
        super.useGameActions = true;
        listCursor = 0;
    }

    private void clearListItems()
    {
        listSelector = null;
        listItems = null;
    }

    private void clearChoiceItems()
    {
        subSelector = null;
        subItems = null;
    }

    private void clearChoiceValues()
    {
        choiceSelector = null;
        choiceItems = null;
        choiceValues = null;
    }

    private void releaseHelpDialog()
    {
        Object placeholder = null;
        if(GameCanvas.verifyKey0())
            return;
        helpDialog = null;
        helpText = null;
    }

    private void releaseHelpText()
    {
        helpDialog = null;
        helpText = null;
    }

    /**
     * Draws the two frames of the chosen level side by side, centred at y 50, with the description
     * dialog; the footer buttons change while an overwrite is being confirmed.
     */
    private void paintLevelSelect(Graphics graphics)
    {
        paintTopStrip(graphics);
        paintRowBand(graphics);
        int width = sceneManager.getFrameInfo(454, 0, 0, 2);
        int startX = (screenWidth - (width << 1)) / 2;
        for(int i = 0; i < 2; i++)
            sceneManager.drawFrame(graphics, 454, selectedLevel, i, startX + width * i, 50);

        levelSelectDialog.draw(graphics, false, 0);
        drawTiles(graphics);
        drawFloor(graphics);
        if(levelSelectMode == 0)
        {
            paintButton(graphics, 0);
            paintButton(graphics, 2);
        } else
        {
            paintButton(graphics, 1);
            paintButton(graphics, 7);
        }
    }

    public final void paintTopStrip(Graphics graphics)
    {
        int width = sceneManager.getFrameInfo(441, 0, 0, 2);
        int count = screenWidth / width + 1;
        for(int i = 0; i < count; i++)
            sceneManager.drawFrame(graphics, 441, 0, 0, i * width, 0);

    }

    /**
     * Clips the top strip to a column of the given width at each side, then restores the full
     * clip, so the strip closes in from both edges as the width grows.
     */
    public final void paintSideStrips(Graphics graphics, int width)
    {
        graphics.setClip(0, 0, width, screenHeight);
        paintTopStrip(graphics);
        graphics.setClip(screenWidth - width, 0, width, screenHeight);
        paintTopStrip(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Puts every per-game value back to its start before state 20 loads a new or continued game,
     * including the level rows copied back from levelDataStart.
     */
    private void resetStageState()
    {
        stopMusic();
        waitingInput = false;
        stageChanged = false;
        actionStage = 0;
        actionPending = false;
        fillBytes(turnOrder, (byte)1);
        fillBytes(visitFlags, (byte)0);
        fillByteRows(tileVisited, (byte)0);
        fillBytes(tileState, (byte)0);
        fillByteRows(visitGrid, (byte)0);
        for(int i = 0; i < levelData.length; i++)
            for(int j = 0; j < levelData[i].length; j++)
                System.arraycopy(levelDataStart[i][j], 0, levelData[i][j], 0, levelData[i][j].length);

        for(int i = 0; i < units.length; i++)
        {
            units[i] = new FrameData();
            units[i].stateA = i;
            units[i].stateD = 0;
            // Each unit's frame comes from column 3 of its row in the chosen level's data, just
            // restored above.
            units[i].frameIndex = levelData[selectedLevel][i][3];
        }

        player = null;
        player = new Cursor();
        player.auxBytes = newByteArray(labelCount);
        player.levels = new short[stepCount];
        // Step levels come from the even row of colTable for the level: row 0 for level 0, row 2
        // for level 1.
        for(int j = 0; j < player.levels.length; j++)
            player.levels[j] = colTable[selectedLevel << 1][j];

        player.scores = new short[unitNames.length];
        for(int k = 0; k < player.scores.length; k++)
            player.scores[k] = unitTable[selectedLevel][k];

        int counterCount = countDelimited(messageKeys[2]);
        player.counters = newByteArray(counterCount);
        flagsTable = null;
        flagsTable = new byte[3][];
        // Three flag rows sized per level; the first three flags of each start set, and level 0
        // also sets flag 3 of row 0, so that row must have at least four entries.
        flagsTable[0] = new byte[sizeTable[selectedLevel][0]];
        flagsTable[1] = new byte[sizeTable[selectedLevel][1]];
        flagsTable[2] = new byte[sizeTable[selectedLevel][2]];
        for(int l = 0; l < flagsTable.length; l++)
        {
            for(int j1 = 0; j1 < flagsTable[l].length; j1++)
                if(j1 < 3)
                    flagsTable[l][j1] = 1;
                else
                    flagsTable[l][j1] = 0;

        }

        if(selectedLevel == 0)
            flagsTable[0][3] = 1;
        player.poseIndex = 0;
        player.faceIndex = 0;
        player.bodyIndex = 0;
        turnCounter = 0;
        // The cycle starts at 52 for level 1 and 56 for level 0, out of 96.
        if(selectedLevel == 1)
            frameCounter = 52;
        else
            frameCounter = 56;
        for(int k1 = 0; k1 < actorTable.visited.length; k1++)
            actorTable.visited[k1] = null;

        eventQueue.removeAllElements();
        pendingEffects.removeAllElements();
    }

    private static void fillBytes(byte target[], byte value)
    {
        for(int i = 0; i < target.length; i++)
            target[i] = value;

    }

    /**
     * Clears each row to 0 through fillBytes.
     */
    private void fillByteRows(byte targets[][], byte value)
    {
        for(int i = 0; i < targets.length; i++)
            fillBytes(targets[i], (byte)0);

    }

    /**
     * Starts play once state 20's resources are loaded: prepares the player, starts the board at
     * currentStage and fills the active level's actor slots. A continued game then restores actors
     * from the save, a new one advances the board a turn.
     */
    private void finishStage()
    {
        try
        {
            super.useGameActions = false;
            player.reset();
            player.applyEquipment(player.poseIndex);
            player.applyFaceOverlay(player.faceIndex);
            player.applyBodyOverlay(player.bodyIndex);
            board.startLevel(currentStage);
            for(int i = 0; i < actorSlots.length; i++)
                actorSlots[i] = null;

            // Same slot range whose section ids initState marked for loading.
            if(selectedLevel == 1)
            {
                for(int k = 0; k < rowCount; k++)
                    actorSlots[k] = actorTable.loadSection(unitOffset + k);

            } else
            {
                for(int l = rowCount; l < maxCols; l++)
                    actorSlots[l] = actorTable.loadSection(unitOffset + l);

            }
            if(needsReload)
            {
                SaveState saveState = profile;
                EventGroup[] slots = actorSlots;
                for(int i1 = 0; i1 < slots.length; i1++)
                    if(slots[i1] != null)
                        saveState.readObjectState(slots[i1]);

                board.applyLoadedIndex();
                needsReload = false;
            } else
            {
                board.advanceTurn();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            while(true) ;
        }
        nextState = 3;
        requestRedraw();
        // The board stays hidden until the next updateState sets this, after its first tick.
        showBoard = false;
    }


    /**
     * Drives the level intro: curtains close 10 px a tick until they meet past the middle, the
     * player is placed and the intro animation runs, then the curtains reopen and end the pending
     * action.
     */
    public final void tickTransition()
    {
        tickTotal++;
        switch(animState)
        {
        default:
            break;

        case 0: // '\0'
            animPos += 10;
            if(animPos > screenWidth / 2 + 1)
            {
                animPos = screenWidth / 2 + 1;
                animState = 2;
                // Level 0 opens at stage 14 and level 1 at stage 0; if another stage is loaded,
                // the stage changes and state 20 reloads, returning before the rest of this tick.
                if(selectedLevel == 0)
                {
                    player.reset();
                    setPlayerPosition(4, 6);
                    setPlayerAnim(1, 1);
                    board.refreshView(true);
                    if(currentStage != 14)
                    {
                        currentStage = 14;
                        stageChanged = true;
                        setState(20);
                        return;
                    }
                } else
                {
                    player.reset();
                    setPlayerPosition(6, 2);
                    setPlayerAnim(1, 0);
                    board.refreshView(true);
                    if(currentStage != 0)
                    {
                        currentStage = 0;
                        stageChanged = true;
                        setState(20);
                        return;
                    }
                }
            }
            break;

        // Each animation frame also advances the turn cycle by one.
        case 2: // '\002'
            advanceTurn(1);
            animFrame++;
            if(animFrame >= animLimit)
                animState = 1;
            break;

        case 1: // '\001'
            animPos -= 10;
            if(animPos < 0)
            {
                animPos = 0;
                actionPending = false;
            }
            break;
        }
    }


    /**
     * Paints the curtains and, during the animation, the band with sheet 434 for level 1 or 573
     * otherwise, matching the ids initState marks for stage 0 and stage 14.
     */
    public final void paintTransition(Graphics graphics)
    {
        paintSideStrips(graphics, animPos);
        if(animState == 2)
        {
            paintRowBand(graphics);
            int y = screenHeight / 3;
            if(selectedLevel == 1)
                sceneManager.drawFrame(graphics, 434, 0, animFrame, screenWidth / 2, y);
            else
                sceneManager.drawFrame(graphics, 573, 0, animFrame, screenWidth / 2, y);
        } else
        if(animState == 3)
        {
            drawSoftKeyText(graphics, selectedLevel, (screenHeight - footerHeight - 2) - 60);
            rightDialog.draw(graphics, true, tickTotal);
        }
        drawTiles(graphics);
        drawFloor(graphics);
        if(animState == 2)
            paintButton(graphics, 5);
        paintButton(graphics, 4);
        board.drawClock(graphics);
    }

    /**
     * Replaces both buffers with fresh zeroed arrays of the same size.
     */
    public final void allocTileBuffers(int size)
    {
        if(tileBuf != null)
            tileBuf = null;
        if(overlayBuf != null)
            overlayBuf = null;
        tileBuf = newShortArray(size);
        overlayBuf = newByteArray(size);
    }

    /**
     * Handles pause menu keys; mode says which screen to resume on cancel or entry 0: 0 the board,
     * 1 the rhythm game, 2 the result game.
     */
    public final void handlePauseMenu(int mode)
    {
        switch(subMode)
        {
        default:
            break;

        case 0: // '\0'
            switch(super.pressedAction)
            {
            default:
                break;

            case 3: // '\003'
            case 12: // '\f'
                menuIndex--;
                if(menuIndex < 0)
                    menuIndex = 3;
                break;

            case 4: // '\004'
            case 18: // '\022'
                menuIndex++;
                if(menuIndex > 3)
                    menuIndex = 0;
                break;

            case 2: // '\002'
            case 20: // '\024'
                switch(mode)
                {
                case 0: // '\0'
                    // The board resumes by taking its action stage back from board.idleTicks.
                    actionStage = board.idleTicks;
                    requestRedraw();
                    break;

                case 1: // '\001'
                    roundState.phase = 0;
                    requestRedraw();
                    break;

                case 2: // '\002'
                    resultState.state = 0;
                    requestRedraw();
                    break;
                }
                break;

            case 15: // '\017'
            case 1: // '\001'
            case 7: // '\007'
                switch(menuIndex)
                {
                default:
                    break;

                case 0: // '\0'
                    switch(mode)
                    {
                    case 0: // '\0'
                        actionStage = board.idleTicks;
                        requestRedraw();
                        break;

                    case 1: // '\001'
                        roundState.phase = 0;
                        requestRedraw();
                        break;

                    case 2: // '\002'
                        resultState.state = 0;
                        requestRedraw();
                        break;
                    }
                    break;

                case 1: // '\001'
                    toggleValue = isAudioEnabled();
                    subMode = 1;
                    break;

                case 3: // '\003'
                {
                    String text = ((TextResource)sceneManager.getResource(55)).getTexts()[19];
                    rightDialog.setText(text, 1, 449);
                    subMode = 3;
                    break;
                }

                case 2: // '\002'
                    subMode = 2;
                    helpDialog = new TextBox(20, 30, screenWidth - 40, screenHeight - 60);
                    helpDialog.setPadding(25, 25, 10, 10);
                    helpDialog.setFrame(448, 12, 12);
                    helpText = ((TextResource)sceneManager.getResource(55)).getTexts()[15];
                    helpDialog.layoutText(helpText, 1, 449);
                    break;
                }
                break;
            }
            break;

        case 1: // '\001'
            switch(super.pressedAction)
            {
            default:
                break;

            case 3: // '\003'
            case 4: // '\004'
            case 12: // '\f'
            case 18: // '\022'
                toggleValue = !toggleValue;
                setAudioEnabled(toggleValue);
                break;

            case 2: // '\002'
            case 20: // '\024'
                subMode = 0;
                break;
            }
            break;

        case 2: // '\002'
            switch(super.pressedAction)
            {
            default:
                break;

            case 2: // '\002'
            case 20: // '\024'
                subMode = 0;
                helpDialog = null;
                helpText = null;
                break;

            case 3: // '\003'
            case 12: // '\f'
                helpDialog.prevPage();
                break;

            case 4: // '\004'
            case 18: // '\022'
                helpDialog.nextPage();
                break;
            }
            break;

        case 3: // '\003'
            switch(super.pressedAction)
            {
            default:
                break;

            // Confirming quit from the board saves the whole game when no action is pending, else
            // only the demo time, as the mini games do; then the main menu opens at its entry
            // page.
            case 1: // '\001'
                if(mode == 0)
                {
                    if(!actionPending)
                    {
                        board.updateTiles();
                        profile.serialize();
                    } else
                    {
                        profile.setSeconds(super.demoTimeMillis);
                    }
                } else
                {
                    profile.setSeconds(super.demoTimeMillis);
                }
                exitRequested = false;
                setState(8);
                break;

            case 2: // '\002'
            case 20: // '\024'
                subMode = 0;
                break;
            }
            break;
        }
    }

    /**
     * Paints the pause menu page chosen by subMode.
     */
    public final void paintPauseMenu(Graphics graphics)
    {
        switch(subMode)
        {
        default:
            break;

        case 0: // '\0'
            paintMenu(graphics);
            break;

        case 1: // '\001'
        {
            String text1 = ((TextResource)sceneManager.getResource(55)).getTexts()[4];
            String text2 = ((TextResource)sceneManager.getResource(55)).getTexts()[14];
            // Rows are the title, a blank row and one per option: with two options the box holds
            // four rows and the options sit on rows 2 and 3. Sound on highlights option 1, off
            // option 2.
            int count = countDelimited(text1) + 1;
            drawBoxes(graphics, count + 1);
            int rowTop = getRowTop(count + 1);
            int lineHeight = DataUtils.fontHeight(445);
            graphics.setColor(0xffffff);
            DataUtils.drawAlignedString(graphics, splitField(text2, 1), screenWidth / 2, rowTop, 17, 445);
            for(int i = 1; i < count; i++)
            {
                int font = 445;
                int chosen;
                if((chosen = toggleValue ? 1 : 2) == i)
                {
                    graphics.setColor(0xff0000);
                    font = 446;
                } else
                {
                    graphics.setColor(0xffffff);
                }
                DataUtils.drawAlignedString(graphics, splitField(text1, i - 1), screenWidth / 2, rowTop + (lineHeight + 6) * (i + 1), 17, font);
            }

            break;
        }

        case 2: // '\002'
            helpDialog.drawWithArrows(graphics);
            break;

        case 3: // '\003'
            paintMenu(graphics);
            rightDialog.draw(graphics, false, 0);
            break;
        }
    }

    /**
     * Same layout as the sound page, with the title from field 0 of text 14 and the entry matching
     * menuIndex in red.
     */
    private void paintMenu(Graphics graphics)
    {
        String text1 = ((TextResource)sceneManager.getResource(55)).getTexts()[13];
        String text2 = ((TextResource)sceneManager.getResource(55)).getTexts()[14];
        int count = countDelimited(text1) + 1;
        drawBoxes(graphics, count + 1);
        int rowTop = getRowTop(count + 1);
        int lineHeight = DataUtils.fontHeight(445);
        graphics.setColor(0xffffff);
        DataUtils.drawAlignedString(graphics, splitField(text2, 0), screenWidth / 2, rowTop, 17, 445);
        for(int i = 1; i < count; i++)
        {
            int font = 445;
            if(menuIndex == i - 1)
            {
                font = 446;
                graphics.setColor(0xff0000);
            } else
            {
                graphics.setColor(0xffffff);
            }
            DataUtils.drawAlignedString(graphics, splitField(text1, i - 1), screenWidth / 2, rowTop + (lineHeight + 6) * (i + 1), 17, font);
        }

    }

    /**
     * Returns a value from the lower to the higher bound inclusive, in either argument order; for
     * 3 and 7 it is abs(n) % 5 + 3, one of 3 to 7.
     */
    public final int randomRange(int a, int b)
    {
        if(a == b)
            return a;
        int high;
        int low;
        if(a > b)
        {
            high = a;
            low = b;
        } else
        {
            high = b;
            low = a;
        }
        return Math.abs(rng.nextInt()) % (high - low + 1) - (0 - low);
    }

    /**
     * Cells are 16 px: the cell centre is 16 * cell + 8 and the stored point 4 px before it, so
     * cell (4, 6) gives (68, 100). The target is set to the same point so no move is pending.
     */
    public final void setPlayerPosition(int cellX, int cellY)
    {
        Object placeholder = null;
        if(GameCanvas.verifyKey0())
            return;
        int px = (cellX << 4) + 8;
        int py = (cellY << 4) + 8;
        player.position[0] = px - 4;
        player.position[1] = py - 4;
        player.targetPos[0] = player.position[0];
        player.targetPos[1] = player.position[1];
    }

    public final void setPlayerAnim(int dirY, int dirX)
    {
        player.dirY = dirY;
        player.dirX = dirX;
    }

    /**
     * Adds to the 96-step cycle; a wrap subtracts 96 once and clears the visit grid and event
     * queue, so 94 plus 5 gives 3.
     */
    public final void advanceTurn(int delta)
    {
        frameCounter += delta;
        if(frameCounter >= 96)
        {
            frameCounter -= 96;
            for(int row = 0; row < visitGrid.length; row++)
            {
                for(int col = 0; col < visitGrid[row].length; col++)
                    visitGrid[row][col] = 0;

            }

            eventQueue.removeAllElements();
        }
    }

    /**
     * Mode 1 gives (x - y, (x + y) / 2); mode 16 turns a cell into pixels, ((x - y) * 16, (x + y)
     * * 8), so cell (3, 1) gives (32, 32). Other modes leave out unchanged.
     */
    public static void isoToScreen(int out[], int x, int y, int mode)
    {
        switch(mode)
        {
        default:
            break;

        case 1: // '\001'
            out[0] = x - y;
            out[1] = x + y >> 1;
            break;

        case 16: // '\020'
            out[0] = x - y << 4;
            out[1] = x + y << 3;
            break;
        }
    }

    /**
     * Inverse of isoToScreen mode 16: 2y + x is 32 times the first cell and 2y - x 32 times the
     * second, so pixel (32, 32) gives (96 >> 5, 32 >> 5) = (3, 1). Negative sums that are not
     * multiples of 32 take one less than the shift result.
     */
    public static void convertCoords(int out[], int x, int y)
    {
        int doubled = y << 1;
        out[0] = doubled + x >> 5;
        out[1] = doubled - x >> 5;
        if(doubled + x < 0 && doubled + x - (doubled + x >> 5 << 5) != 0)
            out[0]--;
        if(doubled - x < 0 && doubled - x - (doubled - x >> 5 << 5) != 0)
            out[1]--;
    }

    /**
     * Fields are separated by '#', so the count is separators plus one: "a#b#c" gives 3.
     */
    public static int countDelimited(String text)
    {
        int count = 1;
        for(int index = 0; index < text.length(); index++)
            if(text.charAt(index) == '#')
                count++;

        return count;
    }

    /**
     * Returns field index of a '#' separated string, or null when that field is empty or past the
     * end. For "a#b#c" and index 1, start is 2 and end 3, giving "b"; for "a##c" and index 1,
     * start and end are both 2, giving null.
     */
    public static String splitField(String text, int index)
    {
        int start = -1;
        int found = 0;
        int end = -1;
        if(index == 0)
            start = 0;
        for(int pos = 0; pos < text.length(); pos++)
        {
            if(text.charAt(pos) != '#')
                continue;
            if(start != -1)
            {
                end = pos;
                break;
            }
            if(++found == index)
                start = pos + 1;
        }

        if(start != -1 && end == -1)
            end = text.length();
        if(start == end)
            return null;
        else
            return text.substring(start, end);
    }

    /**
     * Sets up an empty gauge table with one column per stat; kind 0 names columns from unitNames,
     * any other kind from stepNames. Callers fill it with setGaugeValue.
     */
    public final void initGauge(int kind, int columns)
    {
        Object placeholder = null;
        if(GameCanvas.verifyKey1())
            return;
        gridMode = kind;
        gaugeTable = null;
        gaugeTable = newShortMatrix(4, columns);
        gaugeNames = null;
        if(gridMode == 0)
            gaugeNames = unitNames;
        else
            gaugeNames = stepNames;
        gaugeCursor = 0;
        gaugeStep = 0;
        gaugeFrame = 0;
        gaugeTarget = -1;
        gaugeDone = false;
    }


    public final void setGaugeValue(int row, int col, int value)
    {
        gaugeTable[row][col] = (short)value;
    }

    /**
     * Trims each column's change so value plus change stays within 0 and the maximum: value 90,
     * maximum 100 and change 25 become change 10.
     */
    public final void stepGaugeFill()
    {
        for(int index = 0; index < gaugeTable[1].length; index++)
        {
            if(gaugeTable[1][index] + gaugeTable[2][index] > gaugeTable[3][index])
                gaugeTable[2][index] = (short)(gaugeTable[3][index] - gaugeTable[1][index]);
            if(gaugeTable[1][index] + gaugeTable[2][index] < 0)
                gaugeTable[2][index] = (short)-gaugeTable[1][index];
        }

    }

    public final void setGaugeTarget(int target)
    {
        gaugeTarget = target;
    }

    /**
     * Applies one unit of the current column's change per call, counting applied units in
     * gaugeStep; when they match it moves to the next column. A change of -3 takes three calls,
     * the fourth moves on. Returns true once all columns are done.
     */
    public final boolean stepGauge()
    {
        gaugeFrame++;
        if(gaugeCursor > gaugeTable[0].length - 1)
        {
            gaugeDone = true;
            return true;
        }
        if(gaugeTable[2][gaugeCursor] != gaugeStep)
        {
            if(gaugeTable[2][gaugeCursor] > gaugeStep)
            {
                gaugeTable[1][gaugeCursor]++;
                gaugeStep++;
            } else
            {
                gaugeTable[1][gaugeCursor]--;
                gaugeStep--;
            }
            if(gaugeTable[1][gaugeCursor] < 0)
                gaugeTable[1][gaugeCursor] = 0;
            if(gaugeTable[1][gaugeCursor] > gaugeTable[3][gaugeCursor])
                gaugeTable[1][gaugeCursor] = gaugeTable[3][gaugeCursor];
        } else
        {
            gaugeCursor++;
            gaugeStep = 0;
            if(gaugeCursor > gaugeTable[0].length - 1)
            {
                gaugeDone = true;
                return true;
            }
        }
        gaugeDone = false;
        return false;
    }

    /**
     * Each stat row has its name and value, a 100 px bar filled by value / maximum and the change
     * on the right, with the active column in font 446. A target adds two rows for a label and an
     * item frame; a done marker animates at bottom right.
     */
    public final void paintGauge(Graphics graphics)
    {
        int rows = gaugeTable[0].length + 1;
        if(gaugeTarget > -1)
            rows = gaugeTable[0].length + 3;
        int lineHeight = DataUtils.fontHeight(445);
        drawBoxes(graphics, rows);
        int rowTop = getRowTop(rows);
        for(int index = 0; index < gaugeTable[0].length; index++)
        {
            String name = gaugeNames[gaugeTable[0][index]];
            name = (new StringBuffer()).append(name).append(":").toString();
            String label;
            DataUtils.stringWidth(label = (new StringBuffer()).append(name).append(gaugeTable[1][index]).toString(), 445);
            int y = rowTop + index * (lineHeight + 6);
            drawSlider(graphics, 441, 10, 105, y + (lineHeight - sceneManager.getFrameInfo(441, 10, 0, 3)) / 2, 100);
            drawSlider(graphics, 441, 11, 105, y + (lineHeight - sceneManager.getFrameInfo(441, 11, 0, 3)) / 2, gaugeTable[1][index] * 100 / gaugeTable[3][index]);
            graphics.setColor(0xffffff);
            if(index == gaugeCursor)
            {
                DataUtils.drawAlignedString(graphics, label, 5, rowTop + index * (lineHeight + 6), 0, 446);
                if(gaugeCursor < gaugeTable[0].length)
                    if(gaugeTable[2][gaugeCursor] > 0)
                        DataUtils.drawAlignedString(graphics, (new StringBuffer()).append("+").append(gaugeTable[2][gaugeCursor]).toString(), screenWidth - 5, y, 8, 446);
                    else
                    if(gaugeTable[2][gaugeCursor] < 0)
                        DataUtils.drawAlignedString(graphics, (new StringBuffer()).append("").append(gaugeTable[2][gaugeCursor]).toString(), screenWidth - 5, y, 8, 446);
                    else
                        DataUtils.drawAlignedString(graphics, (new StringBuffer()).append("").append(gaugeTable[2][gaugeCursor]).toString(), screenWidth - 5, y, 8, 446);
            } else
            {
                DataUtils.drawAlignedString(graphics, label, 5, rowTop + index * (lineHeight + 6), 0, 445);
                if(gaugeTable[2][index] != 0)
                {
                    if(gaugeTable[2][index] > 0)
                        DataUtils.drawAlignedString(graphics, (new StringBuffer()).append("+").append(gaugeTable[2][index]).toString(), screenWidth - 5, y, 8, 445);
                    else
                        DataUtils.drawAlignedString(graphics, (new StringBuffer()).append("").append(gaugeTable[2][index]).toString(), screenWidth - 5, y, 8, 445);
                } else
                {
                    DataUtils.drawAlignedString(graphics, (new StringBuffer()).append("").append(gaugeTable[2][index]).toString(), screenWidth - 5, y, 8, 445);
                }
            }
        }

        if(gaugeTarget > -1)
        {
            Object placeholder = null;
            String text;
            String label = splitField(text = ((TextResource)sceneManager.getResource(55)).getTexts()[12], 3);
            DataUtils.drawAlignedString(graphics, label, screenWidth - DataUtils.stringWidth(label, 445) >> 1, rowTop + gaugeTable[0].length * (lineHeight + 6), 0, 445);
            sceneManager.drawFrame(graphics, 452, gaugeTarget, 0, screenWidth >> 1, rowTop + (gaugeTable[0].length + 1) * (lineHeight + 6) + sceneManager.getFrameInfo(452, gaugeTarget, 0, 3) / 2);
        }
        if(gaugeDone)
            sceneManager.drawFrame(graphics, 441, 17, gaugeFrame, screenWidth - sceneManager.getFrameInfo(441, 17, 0, 2), rowTop + rows * (lineHeight + 6) - sceneManager.getFrameInfo(441, 17, 0, 3) / 2);
    }

    /**
     * Box grows toward screenWidth - 60 by 80 px high.
     */
    public final void initBox()
    {
        boxTargetW = screenWidth - 60;
        boxW = 0;
        boxH = 0;
        boxPhase = 0;
        boxFrame = 0;
    }

    /**
     * Grows 60 by 20 px a tick, then bounces 4 by 2 px smaller and back before reporting done.
     * With width 240 the sizes run 60x20, 120x40, 180x60, 180x80, 176x78, 180x80, and the seventh
     * call returns true.
     */
    public final boolean stepBox()
    {
        boolean done = false;
        switch(boxPhase)
        {
        case 0: // '\0'
            if(boxH < 80)
            {
                boxH += 20;
                boxW += 60;
                if(boxW > boxTargetW)
                    boxW = boxTargetW;
                if(boxH > 80)
                    boxH = 80;
            } else
            {
                boxW = boxTargetW;
                boxH = 80;
                boxW -= 4;
                boxH -= 2;
                boxPhase = 1;
            }
            done = false;
            break;

        case 1: // '\001'
            boxW += 4;
            boxH += 2;
            boxPhase = 2;
            done = false;
            break;

        case 2: // '\002'
            done = true;
            break;

        default:
            break;
        }
        boxFrame++;
        return done;
    }

    /**
     * Draws the box centred 90 px above the bottom with a one pixel border; corner pieces appear
     * from half height, and the text only once the box is full size, wrapped to its final width.
     */
    public final void paintBox(Graphics graphics, String text)
    {
        int centerX = screenWidth / 2;
        int centerY = screenHeight - 50 - 40;
        graphics.setColor(14585933);
        graphics.fillRect(centerX - boxW / 2, centerY - boxH / 2, boxW, boxH);
        graphics.setColor(10289682);
        graphics.fillRect(centerX - boxW / 2 + 1, centerY - boxH / 2 + 1, boxW - 2, boxH - 2);
        if(boxH >= 40)
        {
            sceneManager.drawFrame(graphics, 441, 20, 0, centerX - boxW / 2, centerY - boxH / 2);
            sceneManager.drawFrame(graphics, 441, 20, 1, centerX + boxW / 2, centerY + boxH / 2);
        }
        if(boxFrame < sceneManager.getFrameLength(441, 21))
        {
            sceneManager.drawFrame(graphics, 441, 21, boxFrame, centerX - boxW / 2, centerY - boxH / 2);
            sceneManager.drawFrame(graphics, 441, 21, boxFrame, centerX + boxW / 2, centerY + boxH / 2);
        }
        if(boxPhase >= 1)
        {
            String lines[] = DataUtils.splitLines(text, boxTargetW - 10, 445);
            int startY = centerY - (lines.length * (DataUtils.fontHeight(445) + 1) - 1) / 2;
            graphics.setColor(0xffffff);
            for(int index = 0; index < lines.length; index++)
                DataUtils.drawAlignedString(graphics, lines[index], screenWidth >> 1, startY + (DataUtils.fontHeight(445) + 1) * index, 17, 445);

        }
        if(boxPhase == 2)
            sceneManager.drawFrame(graphics, 441, 17, boxFrame, screenWidth / 2, centerY + boxH / 2 - 1);
    }

    /**
     * Full-width framed box, vertically centred, holding rows lines of font 445 with 6 px gaps and
     * 6 px padding.
     */
    public final void drawBoxes(Graphics graphics, int rows)
    {
        System.out.println("debug tag paintScoreBox");
        int height = (DataUtils.fontHeight(445) + 6) * rows + 6;
        drawFramedBox(graphics, 0, screenHeight - height >> 1, screenWidth, height, 451, 20, 20, true, true);
    }

    /**
     * Top of a block of rows text lines centred like drawBoxes; with a 12 px font and three rows
     * the box is 60 px and the block 48 px, so text starts 6 px inside the box.
     */
    public final int getRowTop(int rows)
    {
        int totalHeight = (DataUtils.fontHeight(445) + 6) * rows - 6;
        int top;
        return top = screenHeight - totalHeight >> 1;
    }

    /**
     * One line of text alone, or four rows when either frame is given; the frames from sheets 452
     * and 453 sit below the text.
     */
    public final void drawSlotRow(Graphics graphics, String text, int frameA, int frameB)
    {
        int rows = 1;
        if(frameA != -1 || frameB != -1)
            rows = 4;
        drawBoxes(graphics, rows);
        int rowTop = getRowTop(rows);
        graphics.setColor(0xffffff);
        DataUtils.drawAlignedString(graphics, text, screenWidth / 2, rowTop, 17, 445);
        if(frameA > -1)
            sceneManager.drawFrame(graphics, 452, frameA, 0, screenWidth >> 1, rowTop + 6 + DataUtils.fontHeight(445) + sceneManager.getFrameInfo(452, frameA, 0, 3) / 2);
        if(frameB > -1)
            sceneManager.drawFrame(graphics, 453, frameB, 0, screenWidth >> 1, rowTop + 6 + DataUtils.fontHeight(445) + sceneManager.getFrameInfo(453, frameB, 0, 3) / 2);
    }

    /**
     * Returns the values 0 to count in random order; each position swaps with a later one, so for
     * count 1 or more no value stays at its own index. Values are bytes, so count must stay below
     * 128.
     */
    public final byte[] shuffledIndices(int start, int count)
    {
        int length;
        byte order[] = new byte[length = count + 1];
        for(int index = 0; index < order.length; index++)
            order[index] = (byte)(index + 0);

        for(int index = 0; index < length - 1; index++)
        {
            int swap = randomRange(index + 1, length - 1);
            byte temp = order[swap];
            order[swap] = order[index];
            order[index] = temp;
        }

        return order;
    }

    /**
     * Footer label taken from field button of text 5; buttons 0, 1, 3 and 5 sit 5 px from the
     * left, 2, 4, 6 and 7 end 5 px from the right.
     */
    public final void paintButton(Graphics graphics, int button)
    {
        int x = 0;
        String text = splitField(((TextResource)sceneManager.getResource(55)).getTexts()[5], button);
        switch(button)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 3: // '\003'
        case 5: // '\005'
            x = 5;
            break;

        case 2: // '\002'
        case 4: // '\004'
        case 6: // '\006'
        case 7: // '\007'
            x = screenWidth - DataUtils.stringWidth(text, 445) - 5;
            break;

        default:
            break;
        }
        int lineHeight = DataUtils.fontHeight(445);
        int y = footerHeight - lineHeight >> 1;
        graphics.setColor(0xffffff);
        DataUtils.drawAlignedString(graphics, text, x, screenHeight - footerHeight + y, 0, 445);
    }

    /**
     * End caps at x and x + width with the middle frame tiled between them, clipped so the last
     * tile ends at the right cap.
     */
    public final void drawSlider(Graphics graphics, int sheet, int frame, int x, int y, int width)
    {
        sceneManager.drawFrame(graphics, 441, frame, 0, x, y);
        sceneManager.drawFrame(graphics, 441, frame, 1, x + width, y);
        graphics.setClip(x, 0, width, screenHeight);
        int tileW = sceneManager.getFrameInfo(441, frame, 2, 2);
        int count = width / tileW + 1;
        for(int i = 0; i < count; i++)
            sceneManager.drawFrame(graphics, 441, frame, 2, x + tileW * i, y);

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * A black band centerY high starting at bottomY, edged above and below with frames of sheet
     * 438.
     */
    public final void paintRowBand(Graphics graphics)
    {
        int height = centerY;
        int rowY = bottomY;
        int tileW = sceneManager.getFrameInfo(438, 6, 0, 2);
        int count = screenWidth / tileW + 1;
        graphics.setColor(0);
        graphics.fillRect(0, rowY, screenWidth, height);
        for(int i = 0; i < count; i++)
        {
            sceneManager.drawFrame(graphics, 438, 6, 0, i * tileW, rowY);
            sceneManager.drawFrame(graphics, 438, 6, 1, i * tileW, rowY + height);
        }

    }

    public static byte[] newByteArray(int size)
    {
        byte bytes[] = new byte[size];
        for(int index = 0; index < size; index++)
            bytes[index] = 0;

        return bytes;
    }

    public final byte[][] newByteMatrix(int rows, int cols)
    {
        byte matrix[][] = new byte[rows][];
        for(int index = 0; index < rows; index++)
            matrix[index] = newByteArray(cols);

        return matrix;
    }

    public static short[] newShortArray(int size)
    {
        short values[] = new short[size];
        for(int index = 0; index < size; index++)
            values[index] = 0;

        return values;
    }

    public final short[][] newShortMatrix(int rows, int cols)
    {
        short matrix[][] = new short[rows][];
        for(int index = 0; index < rows; index++)
            matrix[index] = newShortArray(cols);

        return matrix;
    }

    public static int[] newIntPair(int size)
    {
        int pair[] = new int[2];
        for(int index = 0; index < 2; index++)
            pair[index] = 0;

        return pair;
    }

    /**
     * Starts music track nextState; callers set nextState first.
     */
    private void requestRedraw()
    {
        Object placeholder = null;
        if(GameCanvas.verifyKey1())
            return;
        playMusicTrack(nextState);
    }

    /**
     * Nine-slice box: frames 0 to 3 are corners, 4 and 5 top and bottom edges, 6 and 7 left and
     * right, 8 the fill, each cellW by cellH. Fill covers the whole box when fullFill is set, else
     * only inside the border; edges are clipped so partial tiles end at the corners.
     */
    public static void drawFramedBox(Graphics graphics, int x, int y, int width, int height, int sheet, int cellW, int cellH, boolean framed, boolean fullFill)
    {
        boolean fillCenter = true;
        SpriteManager sprites = SpriteManager.getInstance();
        if(fillCenter)
        {
            int fillX;
            int endX;
            int endY;
            if(fullFill)
            {
                fillX = 0;
                graphics.setClip(x, y, width, height);
                endX = width;
                endY = height;
            } else
            {
                fillX = cellW;
                graphics.setClip(x + fillX, y + cellH, width - (cellW << 1), height - (cellH << 1));
                endX = width - cellW;
                endY = height - cellH;
            }
            for(; fillX < endX; fillX += cellW)
            {
                int fillY;
                if(fullFill)
                    fillY = 0;
                else
                    fillY = cellH;
                for(; fillY < endY; fillY += cellH)
                    sprites.drawFrame(graphics, sheet, 8, 0, x + fillX, y + fillY);

            }

        }
        int topX = cellW;
        graphics.setClip(x + topX, y, width - (cellW << 1), cellH);
        for(; topX < width - cellW; topX += cellW)
            sprites.drawFrame(graphics, sheet, 4, 0, x + topX, y);

        int bottomX = cellW;
        graphics.setClip(x + bottomX, (y + height) - cellH, width - (cellW << 1), cellH);
        for(; bottomX < width - cellW; bottomX += cellW)
            sprites.drawFrame(graphics, sheet, 5, 0, x + bottomX, (y + height) - cellH);

        int leftY = cellH;
        graphics.setClip(x, y + leftY, cellW, height - (cellH << 1));
        for(; leftY < height - cellH; leftY += cellH)
            sprites.drawFrame(graphics, sheet, 6, 0, x, y + leftY);

        int rightY = cellH;
        graphics.setClip((x + width) - cellW, y + rightY, cellW, height - (cellH << 1));
        for(; rightY < height - cellH; rightY += cellH)
            sprites.drawFrame(graphics, sheet, 7, 0, (x + width) - cellW, y + rightY);

        // Corners are drawn last, with the clip back to the full screen, so they cover the ends of
        // the edges.
        graphics.setClip(0, 0, GameCanvasBase.getInstance().screenWidth, GameCanvasBase.getInstance().screenHeight);
        sprites.drawFrame(graphics, sheet, 0, 0, x, y);
        sprites.drawFrame(graphics, sheet, 1, 0, (x + width) - cellW, y);
        sprites.drawFrame(graphics, sheet, 2, 0, x, (y + height) - cellH);
        sprites.drawFrame(graphics, sheet, 3, 0, (x + width) - cellW, (y + height) - cellH);
    }

    /**
     * Draws an item name in a frame 23 slider just above baseY, sized to the text plus 2 px and
     * with the text centred vertically.
     */
    public final void drawSoftKeyText(Graphics graphics, int index, int baseY)
    {
        int frameHeight;
        int textY = ((frameHeight = sceneManager.getFrameInfo(441, 23, 0, 3)) - DataUtils.fontHeight(449)) / 2;
        drawSlider(graphics, 441, 23, 10, baseY - frameHeight, DataUtils.stringWidth(itemNames[index], 449) + 2);
        DataUtils.drawAlignedString(graphics, itemNames[index], 11, baseY - frameHeight + textY, 0, 449);
    }

}
