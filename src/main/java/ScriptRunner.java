/*
 * Runs one script command, an array of shorts whose first element is the opcode and whose
 * remaining elements are that opcode's operands. Each frame, prepareStep records the pressed
 * action, execute advances the command by one step and returns true once it has finished, and
 * render draws whatever that opcode shows. The progress fields (page, tick, init flag, selection,
 * key, elapsed count) carry a command across many execute calls, and reset clears them so the same
 * command can start again. Commands write straight into the shared Level (flags, player, units,
 * levelData, board walkability, pendingEffects) and pass requests to the ActionSequence through
 * its pendingAction field.
 */
import javax.microedition.lcdui.Graphics;

public final class ScriptRunner {

    // ═══════════════════════════════════════════════════════
    //  GLOBAL STATE
    // ═══════════════════════════════════════════════════════

    private Level world;                   // ref to the game world currently running
    /**
     * Taken from the world's sceneManager, so text resources (55 plus an operand), stage resources
     * (1 plus the stage) and portrait frames (370 plus an id) all come from the same loader the
     * world uses.
     */
    private SpriteManager resources;   // resource loader used throughout
    /**
     * Written by each execute case: commands that only change data clear it, and commands that
     * show a panel, move, scroll or wait set it; reset does not touch it.
     */
    public boolean busy;

    /**
     * Receives pendingAction codes 1, 2, 3 and 4 from opcodes 1, 12, 13 and 22.
     */
    private ActionSequence controller;
    /**
     * Current text line for opcodes 7 and 21, and the zero-based highlighted option for opcode 8.
     */
    private int pageIndex;
    /**
     * Step counter: drives the portrait animation and auto-advance in opcode 21, and counts
     * repeats in opcode 26.
     */
    private int tick;
    /**
     * Stays 0 until the first line of opcode 7 or 21 has been loaded into leftDialog, so the text
     * is set only once.
     */
    private int textStarted;
    /**
     * Slot index passed to the drawing helpers in render for opcodes 3 and 31.
     */
    private int selectedIndex;
    /**
     * Action captured by prepareStep; -1 means no key, and execute resets it at the end of every
     * step it runs.
     */
    private int lastKey;
    /**
     * 0 until the one-time effect of opcodes 3, 16, 17, 18, 19, 30, 31 and 32 has run, so that
     * effect is not repeated on later steps.
     */
    private int initialized;
    /**
     * Number of execute steps run since reset, passed to leftDialog.draw for the animated text in
     * opcodes 7 and 21.
     */
    private int elapsed;
    /**
     * Element 0 is the opcode; the meaning of elements 1 and up depends on the opcode.
     */
    private short[] script;

    // ═══════════════════════════════════════════════════════
    //  CONSTRUCTOR
    // ═══════════════════════════════════════════════════════

    public ScriptRunner(short[] script, ActionSequence controller) {
        this.script = script;
        // The world is fetched from the global GameCanvasBase instance, not passed in, so a runner
        // built before that instance exists would hold null.
        this.world = GameCanvasBase.getInstance();
        this.resources = this.world.sceneManager;
        this.controller = controller;
    }

    // ═══════════════════════════════════════════════════════
    //  opcode
    // ═══════════════════════════════════════════════════════

    public final int getOpcode() {
        // Same value that execute and render switch on.
        return this.script[0];
    }

    // ═══════════════════════════════════════════════════════
    //  STATE RESET
    // ═══════════════════════════════════════════════════════
    public final void reset() {
        // -1 is the "no key" marker that every key test in execute treats as no input; busy and
        // the script array are kept.
        this.lastKey = -1;
        this.pageIndex = 0;
        this.tick = 0;
        this.textStarted = 0;
        this.selectedIndex = 0;
        this.initialized = 0;
        this.elapsed = 0;
    }

    // ═══════════════════════════════════════════════════════
    //  PREPARE STATE
    // ═══════════════════════════════════════════════════════
    public final void prepareStep() {
        // Must run before execute in the same frame, since execute reads lastKey and then clears
        // it.
        lastKey = world.pressedAction;

        // Only for the movement, text, choice, scroll and cutscene opcodes do actions 2 or 20
        // pause the board; opcodes 3, 16, 18, 30, 31 and 32 instead treat those actions in execute
        // as finishing the command.
        switch (this.script[0]) {
            case 2:
            case 7:
            case 8:
            case 14:
            case 15:
            case 21:
                switch (world.pressedAction) {
                    case 2:
                    case 20:
                        world.board.pauseGame();
                        break;
                }
                break;
            default:
                break;
        }
    }

    // ═══════════════════════════════════════════════════════
    //  EXECUTE STEP
    // ═══════════════════════════════════════════════════════
    // Runs one step of the current command; returns true once it has finished.
    public final boolean execute() {
    	Object obj1 = null;
        // When verifyKey1 reports true the step does nothing: elapsed is not counted, lastKey is
        // kept for the next call, and the command reports unfinished.
        if ((GameCanvas.verifyKey1())!=false) {
            return false;
        }
        boolean done = false;
        // Counted before the opcode runs, so the first step after reset sees elapsed 1.
        this.elapsed++;

        switch (this.script[0]) {
            case 0:
                // set byte variable
                this.world.visitFlags[this.script[1]] = (byte) this.script[2];
                this.busy = false;
                done = true;
                break;
            case 1:
                // change map
                this.world.setPlayerPosition(this.script[3], this.script[4]);        
                this.world.setPlayerAnim(this.script[5], this.script[6]);     
                if (this.world.currentStage != this.script[1]) {
                    if (this.script[2] == 0) {
                        this.world.advanceTurn(1);
                    }
                    this.world.currentStage = this.script[1];
                    this.controller.pendingAction = 1;
                }
                this.busy = false;
                done = true;
                break;
            case 2:
                {
                    // move cursor to position
                    this.busy = true;
                    // Converts a cell operand to the pixel centre of a 16-pixel cell: cell 3 gives
                    // 48 + 8 = 56.
                    int targetCol = (this.script[1] << 4) + 8;
                    int targetRow = (this.script[2] << 4) + 8;
                    int colA = this.world.player.position[0];
                    int rowA = this.world.player.position[1];
                    // Direction codes: 0 smaller row, 1 larger row, 2 smaller column, 3 larger
                    // column, 4 larger column and smaller row, 5 both larger, 6 both smaller, 7
                    // smaller column and larger row; -1 means the cursor is already on the target.
                    int dir = 0;
                    if (colA != targetCol) {
                        if (targetCol > colA) {
                            if (rowA != targetRow) {
                                if (targetRow > rowA) {
                                    dir = 5;
                                } else {
                                    dir = 4;
                                }
                            } else {
                                dir = 3;
                            }
                        } else if (rowA != targetRow) {
                            if (targetRow > rowA) {
                                dir = 7;
                            } else {
                                dir = 6;
                            }
                        } else {
                            dir = 2;
                        }
                    } else if (rowA != targetRow) {
                        if (targetRow > rowA) {
                            dir = 1;
                        } else {
                            dir = 0;
                        }
                    } else {
                        dir = -1;
                    }
                    this.world.player.pendingMove = dir;
                    if (this.world.player.pendingMove != -1) {
                        int oldX = this.world.player.position[0];
                        int oldY = this.world.player.position[1];
                        this.world.player.updateMovement();
                        // After the move, an axis that started aligned with the target, or that
                        // passed it, is snapped back onto it: from x 50 toward 56, a move to 58 is
                        // set to 56.
                        if ((oldX == targetCol) || (oldX < targetCol ? this.world.player.position[0] > targetCol : this.world.player.position[0] < targetCol)) {
                            this.world.player.position[0] = targetCol;
                        }
                        if ((oldY == targetRow) || (oldY < targetRow ? this.world.player.position[1] > targetRow : this.world.player.position[1] < targetRow)) {
                            this.world.player.position[1] = targetRow;
                        }
                        // targetPos is kept equal to the snapped position on every step of the
                        // walk.
                        this.world.player.targetPos[0]= (this.world.player.position[0]);
                        this.world.player.targetPos[1]= (this.world.player.position[1]);
                    } else {
                        // On arrival the player goes to state 0, the final animation operands 3
                        // and 4 are applied, and the command finishes.
                        this.world.player.setState(0);
                        this.world.setPlayerAnim(this.script[3], this.script[4]);
                        done = true;
                    }
                    break;
                }
            case 3:
                // The aux byte is set once; the command then waits for action 7, 15, 2 or 20,
                // while render shows the slot row with this index.
                if (this.initialized == 0) {
                    this.world.player.auxBytes[this.script[1]] = 1;
                    this.initialized = 1;
                }
                this.selectedIndex = this.script[1];
                this.busy = true;
                if (this.lastKey != 7) {
                    if ((this.lastKey == 15) || (this.lastKey == 2) || (this.lastKey == 20)) {
                        done = true;
                    }
                }
                else
                    done = true;
                break;
            case 4:
                // Clears the aux byte that opcode 3 set, finishing at once.
                this.world.player.auxBytes[this.script[1]] = 0;
                this.busy = false;
                done = true;
                break;
            case 5:
                // Both opcodes set stateC on the matching tiles and recompute walkability; 5
                // writes 0 and 6 writes 1.
                this.applyToTiles(this.script[1], 0, 0);
                this.busy = false;
                done = true;
                break;
            case 6:
                this.applyToTiles(this.script[1], 0, 1);
                this.busy = false;
                done = true;
                break;
            case 7:
                {
                    this.busy = true;
                    int selectedRank = 0;
                    // The text resource is 55 plus operand 1. A line holding more than one
                    // delimited field is read as "id, text": field 1 is shown and field 0 is a
                    // numeric id; a line with one field is shown whole.
                    String[] textLines = ((TextResource) this.resources.getResource(55 + this.script[1])).getTexts();
                    // The first line is loaded only on the first step, using font 449.
                    if (this.textStarted == 0) {
                        if (Level.countDelimited(textLines[this.pageIndex]) > 1) {
                            String line = Level.splitField(textLines[this.pageIndex], 1);
                            this.world.leftDialog.setText(line, 1, 449);
                        } else {
                            this.world.leftDialog.setText(textLines[this.pageIndex], 1, 449);
                        }
                        this.textStarted = 1;
                    }
                    // Actions 7 or 15 page through the dialog; on its last page they move to the
                    // next script line, and the command finishes once pageIndex passes the last
                    // line (3 lines: index 2 becomes 3, which is above 2).
                    if ((this.lastKey == 7) || (this.lastKey == 15)) {
                        if (this.world.leftDialog.isLastPage()) {
                            this.pageIndex++;
                            if (this.pageIndex > textLines.length - 1) {
                                done = true;
                            } else if (Level.countDelimited(textLines[this.pageIndex]) > 1) {
                                String line = Level.splitField(textLines[this.pageIndex], 1);
                                this.world.leftDialog.setText(line, 1, 449);
                            } else {
                                this.world.leftDialog.setText(textLines[this.pageIndex], 1, 449);
                            }
                        } else {
                            this.world.leftDialog.nextPage();
                        }
                    }



                    // While text is still showing, the id field picks the focus: Integer.parseInt
                    // throws if the field is not a number.
                    if (!done) {
                        if (Level.countDelimited(textLines[this.pageIndex]) > 1) {
                            String idField = Level.splitField(textLines[this.pageIndex], 0);

                            int targetId = Integer.parseInt(idField);
                            // An id equal to world.selectedLevel puts the player in state 2,
                            // counts its tick, and clears stateD and stateE on every unit.
                            if (targetId == this.world.selectedLevel) {
                                this.world.player.setState(2);
                                this.world.player.tick++;
                                for (int spriteIndex = 0; spriteIndex < this.world.unitCount; spriteIndex++) {
                                    this.world.units[spriteIndex].stateD = 0;
                                    this.world.units[spriteIndex].stateE = 0;
                                }
                                break;
                            } else if (targetId >= 0 && targetId < this.world.unitCount) {
                                this.world.player.setState(0);
                                this.world.units[targetId].stateD = 1;
                                this.world.units[targetId].stateE = this.world.units[targetId].stateE + 1;
                                int targetRow = (this.world.levelData[this.world.selectedLevel][targetId][1] << 4) + 8;
                                int targetCol = (this.world.levelData[this.world.selectedLevel][targetId][2] << 4) + 8;
                                if ((targetRow - targetCol) > (this.world.player.position[0] - this.world.player.position[1])) {
                                    this.world.units[targetId].frameIndex = 0;
                                    this.world.levelData[this.world.selectedLevel][targetId][3] = 0;
                                }
                                if ((targetRow - targetCol) < (this.world.player.position[0] - this.world.player.position[1])) {
                                    this.world.units[targetId].frameIndex = 1;
                                    this.world.levelData[this.world.selectedLevel][targetId][3] = 1;
                                }
                                break;
                            }
                            // Any other id, such as a negative one, clears the focus: player state
                            // 0 and every unit unmarked.
                            this.world.player.setState(0);
                            for (int spriteIndex = 0; spriteIndex < this.world.unitCount; spriteIndex++) {
                                this.world.units[spriteIndex].stateD = 0;
                                this.world.units[spriteIndex].stateE = 0;
                            }
                            break;
                        }
                        // Lines without an id field clear the focus the same way.
                        this.world.player.setState(0);
                        this.world.player.setState(0);
                        for (int spriteIndex = 0; spriteIndex < this.world.unitCount; spriteIndex++) {
                            this.world.units[spriteIndex].stateD = 0;
                            this.world.units[spriteIndex].stateE = 0;
                        }
                        break;
                    }
                    // Reached when the last line is passed, so no unit stays marked after the
                    // dialog ends.
                    this.world.player.setState(0);
                    for (int spriteIndex = 0; spriteIndex < this.world.unitCount; spriteIndex++) {
                        this.world.units[spriteIndex].stateD = 0;
                        this.world.units[spriteIndex].stateE = 0;
                    }

                    break;
                }
            case 8:
                {
                    this.busy = true;
                    String[] textLines = ((TextResource) this.resources.getResource(55 + this.script[1])).getTexts();
                    switch (this.lastKey) {
                        case 3:
                        case 12:
                            this.pageIndex--;
                            if (this.pageIndex < 0) {
                                this.pageIndex = (textLines.length - 2);
                            }
                            this.lastKey = -1;
                            break;
                        case 4:
                        // Actions 4 or 18 step forward and wrap past the last option to 0.
                        case 18:

                            this.pageIndex++;

                            if (this.pageIndex > textLines.length - 2) {
                                this.pageIndex = 0;
                            }
                            this.lastKey = -1;
                            break;
                        case 7:
                        case 15:
                            // Stores the choice one-based, so the first option writes 1 into the
                            // flag named by operand 2.
                            this.world.visitFlags[this.script[2]] = ((byte) (this.pageIndex + 1));
                            done = true;
                            this.lastKey = -1;
                            break;
                        default:
                            this.lastKey = -1;
                            break;
                    }
                    break;
                }
            case 9:
                this.busy = false;
                // Type 1 sets stateD on the matching tiles to operand 2 and leaves walkability
                // alone.
                this.applyToTiles(this.script[1], 1, this.script[2]);
                done = true;
                break;
            case 10:
                // Opcodes 10, 11 and 35 change nothing and finish on their first step.
                this.busy = false;
                done = true;
                break;
            case 11:
                this.busy = false;
                done = true;
                break;
            case 12:
                this.busy = true;
                // Opcodes 12 and 13 reset the world's pendingIndex and pass action 2 or 3 to the
                // controller, finishing at once.
                this.world.pendingIndex = 0;
                this.controller.pendingAction = 2;
                done = true;
                break;
            case 13:
                this.busy = true;
                this.world.pendingIndex = 0;
                this.controller.pendingAction = 3;
                done = true;
                break;
            case 14:
                this.busy = true;
                // Moves 10 pixels per step up to half the screen width plus one: at width 240 the
                // limit is 121, reached and clamped on the 13th step (130 becomes 121).
                this.world.scrollX += 10;

                if (this.world.scrollX > this.world.screenWidth / 2 + 1) {
                    this.world.scrollX = this.world.screenWidth / 2 + 1;
                    done = true;
                }
                break;
            case 15:
                this.busy = true;
                // Reverses opcode 14 in 10-pixel steps until clamped at 0; render keeps painting
                // the side strips while scrollX is not 0.
                this.world.scrollX -= 10;
                if (this.world.scrollX < 0) {
                    this.world.scrollX = 0;
                    done = true;
                }
                break;
            case 16:
                {
                    this.busy = true;
                    // Loads the panel with the index, the cursor's current value, the new value,
                    // and the attrs row for this level (2*selectedLevel+1). It then starts the cursor
                    // moving toward the new value once.
                    if (this.initialized == 0) {
                        this.world.initGauge(1, 1);
                        this.world.setGaugeValue(0, 0, this.script[1]);
                        this.world.setGaugeValue(1, 0, this.world.player.levels[this.script[1]]);
                        this.world.setGaugeValue(2, 0, this.script[2]);
                        this.world.setGaugeValue(3, 0, this.world.colTable[(this.world.selectedLevel << 1) + 1][this.script[1]]);
                        this.world.stepGaugeFill();
                        // The level is added on the first step, so the gain does not depend on the
                        // gauge animation finishing.
                        this.world.player.addLevel(this.script[1], this.script[2]);
                        this.initialized = 1;
                    }
                    // Actions 2 or 20 end the command even mid-animation; 7 or 15 count only once
                    // stepGauge reports the fill as finished.
                    if ((this.lastKey == 2) || (this.lastKey == 20)) {
                        done = true;
                    }
                    if (!this.world.stepGauge()) {
                        break;
                    }
                    if ((this.lastKey == 7) || (this.lastKey == 15)) {
                        done = true;
                    }
                    break;
                }
            case 17:
                this.busy = true;
                if (this.initialized == 0) {
                    // Sets the level directly, with no gauge, then waits for action 7 or 15;
                    // render draws nothing for this opcode.
                    Cursor cursor = this.world.player;
                    short idx = this.script[1];
                    short val = this.script[2];
                    cursor.levels[idx] = val;
                    this.initialized = 1;
                }
                this.selectedIndex = this.script[1];
                if (this.lastKey != 7) {
                    if (this.lastKey != 15) {
                        break;
                    }
                    done = true;
                }
                else
                    done = true;
                break;
            case 18:
                this.busy = true;
                if (this.initialized == 0) {
                    // Same flow as opcode 16, but for scores, using gauge mode 0 and a fixed top
                    // value of 100.
                    this.world.initGauge(0, 1);
                    this.world.setGaugeValue(0, 0, this.script[1]);
                    this.world.setGaugeValue(1, 0, this.world.player.scores[this.script[1]]);
                    this.world.setGaugeValue(2, 0, this.script[2]);
                    this.world.setGaugeValue(3, 0, 100);
                    this.world.stepGaugeFill();
                    this.world.player.addScore(this.script[1], this.script[2]);
                    this.initialized = 1;
                }
                this.selectedIndex = this.script[1];
                if ((this.lastKey == 2) || (this.lastKey == 20)) {
                    done = true;
                }
                if (!this.world.stepGauge()) {
                    break;
                }
                if ((this.lastKey == 7) || (this.lastKey == 15)) {
                    done = true;
                }
                break;
            case 19:
                this.busy = true;
                // Sets the score directly, then waits for action 7 or 15, with nothing drawn.
                if (this.initialized == 0) {
                    Cursor cursor = this.world.player;
                    short idx = this.script[1];
                    short val = this.script[2];
                    cursor.scores[idx] = val;
                    this.initialized = 1;
                }
                this.selectedIndex = this.script[1];
                if (this.lastKey == 7) {
                    done = true;
                } else if (this.lastKey == 15) {
                    done = true;
                }


                break;
            case 21:
                {
                    this.busy = true;
                    // Cutscene lines have five fields: portrait id (frames at 370 plus id), frame
                    // set, control, side portrait index and text. Action 1 marks the scene done,
                    // but the rest of this step still runs.
                    if (this.lastKey == 1) {
                        done = true;
                    }
                    String[] textLines = ((TextResource) this.resources.getResource(55 + this.script[1])).getTexts();
                    String idField = Level.splitField(textLines[this.pageIndex], 0);

                    int portraitId = Integer.parseInt(idField);
                    String frameField = Level.splitField(textLines[this.pageIndex], 1);
                    int frameId = Integer.parseInt(frameField);
                    String controlField = Level.splitField(textLines[this.pageIndex], 2);
                    int control = Integer.parseInt(controlField);
                    if (this.textStarted == 0) {
                        String line = Level.splitField(textLines[this.pageIndex], 4);
                        this.world.leftDialog.setText(line, 1, 449);
                        this.textStarted = 1;
                    }

                    // Control -1 pages by key, as in opcode 7, and resets tick for each new line.
                    if (control == -1) {
                        if ((this.lastKey == 7) || (this.lastKey == 15)) {
                            if (this.world.leftDialog.isLastPage()) {
                                this.pageIndex++;

                                this.tick = 0;
                                if (this.pageIndex > textLines.length - 1) {
                                    done = true;
                                    break;
                                }
                                String line = Level.splitField(textLines[this.pageIndex], 4);
                                this.world.leftDialog.setText(line, 1, 449);
                            } else {
                                this.world.leftDialog.nextPage();
                            }
                        }

                        break;

                    }

                    // Other controls auto-advance: each animation frame lasts two steps, so a
                    // 4-frame set moves on when tick reaches 8 (8 / 2 = 4, which is above 3).
                    this.tick++;
                    if (this.tick / 2 > this.resources.getFrameLength(370 + portraitId, frameId) - 1) {
                        this.pageIndex++;

                        this.tick = 0;
                        if (this.pageIndex > textLines.length - 1) {
                            done = true;
                            break;
                        }
                        String line = Level.splitField(textLines[this.pageIndex], 4);
                        this.world.leftDialog.setText(line, 1, 449);
                    }
                }
                break;
            case 22:
                this.busy = true;
                // Passes action 4 to the controller and calls setSpecial on the profile, finishing
                // at once.
                this.controller.pendingAction = 4;
                this.world.profile.setSpecial();
                done = true;
                break;
            case 23:
                this.busy = true;
                // opens the map's looks panel (pose, face, body); its confirm returns to the map
                this.world.actionStage = 1;


                done = true;
                break;
            case 24:
                this.busy = true;
                // Sets the world's turnCounter to 1 and finishes.
                this.world.turnCounter = 1;
                done = true;
                break;
            case 25:
                this.busy = true;
                // Puts the board into state 0 and finishes.
                this.world.board.enterState(0);
                done = true;
                break;
            case 26:
                this.busy = true;
                // Advances one turn per step until tick reaches operand 1; because the test
                // follows the increment, an operand of 0 or 1 still advances once.
                this.tick++;

                this.world.advanceTurn(1);
                if ((this.tick >= this.script[1])) {
                    done = true;
                }
                break;
            case 27:
                {
                    this.busy = false;
                    // Moves unit operand 1 to stage operand 2 at operands 3 and 4, facing operand
                    // 5. Layer-1 cells and walkability change only for whichever of the old or new
                    // position is on the current stage. walkable is indexed in the reverse order
                    // of cells, as in applyToTiles.
                    Stage country = (Stage) this.world.sceneManager.getResource(1 + (this.world.currentStage));
                    if (this.world.levelData[this.world.selectedLevel][this.script[1]][0] == this.world.currentStage) {
                        country.cells[1][this.world.levelData[this.world.selectedLevel][this.script[1]][1]][this.world.levelData[this.world.selectedLevel][this.script[1]][2]] = null;
                        this.world.board.walkable[this.world.levelData[this.world.selectedLevel][this.script[1]][2]][this.world.levelData[this.world.selectedLevel][this.script[1]][1]] = 0;
                    }
                    if (this.script[2] == this.world.currentStage) {
                        country.cells[1][this.script[3]][this.script[4]] = this.world.units[this.script[1]];
                        this.world.board.walkable[this.script[4]][this.script[3]] = 1;
                    }
                    // The levelData row is updated whether or not either position is on the
                    // current stage, so a later stage load can place the unit.
                    this.world.levelData[this.world.selectedLevel][this.script[1]][0] = (this.script[2]);      //current map
                    this.world.levelData[this.world.selectedLevel][this.script[1]][1] = (this.script[3]);    //current column
                    this.world.levelData[this.world.selectedLevel][this.script[1]][2] = (this.script[4]);    //current row
                    this.world.levelData[this.world.selectedLevel][this.script[1]][3] = (this.script[5]);
                    this.world.units[this.script[1]].frameIndex = (this.script[5]);
                    done = true;

                    break;

                }
            case 28:
                // add to byte variable
                this.world.visitFlags[this.script[1]] += ((byte) (this.script[2]));
                this.busy = false;
                done = true;
                break;


            case 29:
                // Operand times four: 5 sets frameCounter to 20.
                this.world.frameCounter = (this.script[1]<<2);
                this.busy = false;
                done = true;
                break;

            case 30:
                this.selectedIndex = this.script[1];
                this.busy = true;
                if (this.initialized == 0) {
                    // The turn-order entry is cleared and the box started once; actions 2 or 20
                    // finish at once, while 7 or 15 finish only after stepBox reports true. Render
                    // labels the box with field 1 of defaultText.
                    this.world.turnOrder[this.script[1]] = 0;
                    this.initialized = 1;
                    this.world.initBox();
                }
                if (this.lastKey == 2) {
                    done = true;
                } else if (this.lastKey == 20) {
                    done = true;
                }
                if (!this.world.stepBox()) {
                    break;
                }
                if ((this.lastKey != 7) && (this.lastKey != 15)) {
                    break;
                }
                done = true;
                break;

            case 31:
                if (this.initialized == 0) {
                    // The counter is incremented once, and any of actions 7, 15, 2 or 20 then
                    // finishes; render shows the slot row with this index in the first position.
                    this.world.player.incrementCounter(this.script[1], 1);
                    this.initialized = 1;
                }
                this.selectedIndex = this.script[1];
                this.busy = true;
                if (this.lastKey == 7) {
                    done = true;
                } else if (this.lastKey == 15) {
                    done = true;
                } else if (this.lastKey == 2) {
                    done = true;
                } else if (this.lastKey == 20) {
                    done = true;
                }
                break;

            case 32:
                this.selectedIndex = this.script[1];
                this.busy = true;
                if (this.initialized == 0) {
                    // Same box flow as opcode 30, but setting a flagsTable entry, and labelled
                    // with field 0 of defaultText.
                    this.world.flagsTable[this.script[1]][this.script[2]] = 1;
                    this.initialized = 1;
                    this.world.initBox();
                }
                if (this.lastKey == 2) {
                    done = true;
                } else if (this.lastKey == 20) {
                    done = true;
                }
                if (!this.world.stepBox()) {
                    break;
                }
                if ((this.lastKey != 7) && (this.lastKey != 15)) {
                    break;
                }
                done = true;
                break;

            case 33:
                // update the entry with this key, or add it
                this.busy = false;
                // pendingEffects holds short[2] pairs {key, value}. The first pair with a matching
                // key gets the new value, and done doubles as the "found" flag that skips the
                // append below.
                for (int entryIndex = 0; entryIndex < this.world.pendingEffects.size(); entryIndex++) {
                    Object obj = this.world.pendingEffects.elementAt(entryIndex);
                    short values[] = (short[]) obj;
                    if (values[0]== this.script[1]) {
                        values[1]= (this.script[2]);
                        done = true;
                        break;
                    }
                }
                if (!done) {
                    Level level = this.world;
                    short key = this.script[1];
                    short value = this.script[2];
                    Level llevel = level;
                    short idx = key;
                    short val = value;
                    short values[] = new short[2];
                    values[0] = idx;
                    values[1] = val;
                    llevel.pendingEffects.addElement(values);
                    done = true;
                }
                break;

            case 34:
                // remove entries with this key
                this.busy = false;
                // Removes pairs whose key equals operand 1 and finishes whether or not any
                // matched.
                for (int entryIndex = 0; entryIndex < this.world.pendingEffects.size(); entryIndex++) {
                    Object obj = this.world.pendingEffects.elementAt(entryIndex);
                    short values[] = (short[]) obj;
                    if (values[0]== this.script[1]) {
                        this.world.pendingEffects.removeElementAt(entryIndex);
                    }
                }
                done = true;
                break;

            case 35:
                this.busy = false;
                done = true;
                break;
            case 36:
                this.busy = false;
                // Tiles are updated before the profile is serialized.
                this.world.board.updateTiles();
                this.world.profile.serialize();
                done = true;
                break;
        }
        // Clearing the key here means a press is acted on by one execute step only.
        this.lastKey = -1;
        return done;
    }

    // ═══════════════════════════════════════════════════════
    //  HELPER — APPLY STATE TO ALL TILES IN CURRENT COUNTRY
    //  stateType: 0 = set flag, 1 = set state
    //  val:       value to apply
    // ═══════════════════════════════════════════════════════

    private void applyToTiles(int row, int stateType, int val) {
        // Looks only at layer 1 of the current stage resource (1 plus currentStage), and each
        // non-null cell there is cast to StateBlock. The int named row is compared with each
        // cell's stateB, not with a grid row.
        Stage country = (Stage) this.world.sceneManager.getResource(1 + (this.world.currentStage));
        for (int layerRow = 0; layerRow < country.cells[1].length; layerRow++) {
            for (int layerCol = 0; layerCol < country.cells[1][layerRow].length; layerCol++) {
                if ((country.cells[1][layerRow][layerCol] != null) && (((StateBlock) country.cells[1][layerRow][layerCol]).stateB == row)) {
                    // Type 0 writes stateC and recomputes walkability; any other type writes
                    // stateD only.
                    if (stateType == 0) {
                        ((StateBlock) country.cells[1][layerRow][layerCol]).stateC = val;
                        // Value 0 makes the tile walkable without checking the ground layer.
                        if (val == 0) {
                            this.world.board.walkable[layerCol][layerRow] = 1;
                            continue;
                        }
                        // Otherwise the tile is walkable when layer 0 is empty there or its
                        // getValue(0) is 1 or 2, and blocked in every other case.
                        if (country.cells[0][layerRow][layerCol] == null) {
                            this.world.board.walkable[layerCol][layerRow] = 1;
                            continue;
                        }
                        if ((country.cells[0][layerRow][layerCol].getValue(0) == 1) || (country.cells[0][layerRow][layerCol].getValue(0) == 2)) {
                            this.world.board.walkable[layerCol][layerRow] = 1;
                            continue;
                        }
                        this.world.board.walkable[layerCol][layerRow] = 0;
                        continue;
                    }
                    ((StateBlock) country.cells[1][layerRow][layerCol]).stateD = val;
                }
            }
        }

    }

    // ═══════════════════════════════════════════════════════
    //  RENDER
    // ═══════════════════════════════════════════════════════
    public final void render(Graphics g) {
    	Object obj1 = null;
        // When verifyKey0 reports true, nothing is drawn this frame.
        if (GameCanvas.verifyKey0()) {
            return;
        }
        // Drawn for every opcode while scrollX is not 0, so the scroll left by opcode 14 stays
        // visible during later commands.
        if (this.world.scrollX != 0) {
            this.world.paintSideStrips(g, this.world.scrollX);
        }

        Object obj2 = null;
        Object obj3 = null;
        String defaultText = ((TextResource) this.resources.getResource(55)).getTexts()[12];
        switch (this.script[0]) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 33:
                // These opcodes show only the floor and button 4. Opcodes 34, 35 and 36 match no
                // case, so only the side strips are drawn for them.
                this.world.drawFloor(g);
                this.world.paintButton(g, 4);
                return;
            case 3:
                {
                    String line = Level.splitField(defaultText, 2);
                    // Opcode 3 passes its index as the second slot argument; opcode 31 passes it
                    // as the first.
                    this.world.drawSlotRow(g, line, -1, this.selectedIndex);
                    this.world.drawFloor(g);
                    this.world.paintButton(g, 2);
                    return;
                }
            case 7:
                {
                    int drawBoxTop = 0;
                    String[] textLines = ((TextResource) this.resources.getResource(55 + this.script[1])).getTexts();
                    // When the line carries an id, the portrait is drawn 60 pixels above the gap
                    // over the footer.
                    if (Level.countDelimited(textLines[this.pageIndex]) > 1) {
                        String idField = Level.splitField(textLines[this.pageIndex], 0);

                        int portraitId = Integer.parseInt(idField);
                        this.world.drawSoftKeyText(g, portraitId, this.world.screenHeight - this.world.footerHeight - 2 - 60);
                    }
                }
                // Drawn with the animated flag and elapsed, so text timing follows the steps run
                // since reset.
                this.world.leftDialog.draw(g, true, this.elapsed);

                this.world.drawFloor(g);
                this.world.paintButton(g, 4);
                return;
            case 8:
                {
                    String[] textLines = ((TextResource) this.resources.getResource(55 + this.script[1])).getTexts();
                    // Every line is wrapped to the screen width minus 14 with font 449, and the
                    // total wrapped-line count sizes the panel.
                    String[][] wrappedLines = new String[textLines.length][];
                    for (int i = 0; i < wrappedLines.length; i++) {
                        wrappedLines[i] = null;
                    }
                    int lineCount = 0;
                    int portraitId = -1;
                    for (int i = 0; i < textLines.length; i++) {
                        if (Level.countDelimited(textLines[i]) > 1) {
                            String line = Level.splitField(textLines[i], 1);
                            if (i == 0) {
                                String idField = Level.splitField(textLines[i], 0);

                                portraitId = Integer.parseInt(idField);
                            }
                            wrappedLines[i] = DataUtils.splitLines(line, this.world.screenWidth - 4 - 10, 449);
                        } else {
                            wrappedLines[i] = DataUtils.splitLines(textLines[i], this.world.screenWidth - 4 - 10, 449);
                        }
                        lineCount += wrappedLines[i].length;
                    }
                    // Each line takes fontHeight plus 1, less 1, plus 12 padding: with font height
                    // 12 and 5 lines, 13 * 5 - 1 + 12 = 76.
                    int panelHeight = ((DataUtils.fontHeight(449) + 1) * lineCount) - 1 + 12;
                    int panelY = this.world.screenHeight - this.world.footerHeight - 2 - panelHeight;
                    if (portraitId > -1) {
                        this.world.drawSoftKeyText(g, portraitId, panelY);
                    }
                    Level.drawFramedBox(g, 2, panelY, this.world.screenWidth - 4, panelHeight, 448, 12, 12, true, false);
                    int drawLineY = 0;
                    for (int i = 0; i < wrappedLines.length; i++) {
                        for (int j = 0; j < wrappedLines[i].length; j++) {
                            int font = 449;
                            g.setColor(16777215);
                            if (i == this.pageIndex + 1) {
                                font = 450;
                                g.setColor(16711680);
                            }
                            // Wrapped lines are numbered across all entries, each placed at panelY
                            // plus 5 plus its number times fontHeight plus 1, at x 7.
                            DataUtils.drawAlignedString(g, wrappedLines[i][j], 7, panelY + 5 + ((DataUtils.fontHeight(449) + 1) * drawLineY), 0, font);
                            drawLineY++;
                        }
                    }
                }

                this.world.drawFloor(g);
                this.world.paintButton(g, 4);

                return;
            case 16:
            case 18:
                // Gauge opcodes draw the panel started in execute, then the floor and button 2.
                this.world.paintGauge(g);
                this.world.drawFloor(g);
                this.world.paintButton(g, 2);
                return;
            case 17:
            // Opcodes 17 and 19 draw nothing beyond the side strips, not even the floor.
            case 19:
                return;
            case 21:
                {
                    String[] textLines = ((TextResource) this.resources.getResource(55 + this.script[1])).getTexts();
                    String idField = Level.splitField(textLines[this.pageIndex], 0);
                    int portraitId = Integer.parseInt(idField);
                    String frameField = Level.splitField(textLines[this.pageIndex], 1);
                    int frameId = Integer.parseInt(frameField);
                    String controlField = Level.splitField(textLines[this.pageIndex], 2);
                    int control = Integer.parseInt(controlField);
                    String portraitIdxField = Level.splitField(textLines[this.pageIndex], 3);
                    int portraitIndex = Integer.parseInt(portraitIdxField);
                    // A portrait id above -1 draws the row band and the frame set centred on
                    // screen; control 0 shows frame tick / 2, and any other control shows the last
                    // frame.
                    if (portraitId > -1) {
                        int drawY = this.world.screenHeight / 2;
                        this.world.paintRowBand(g);

                        if (control == 0) {
                            this.resources.drawFrame(g, 370 + portraitId, frameId, this.tick / 2, this.world.screenWidth / 2, drawY);
                        } else {
                            this.resources.drawFrame(g, 370 + portraitId, frameId, this.resources.getFrameLength(370 + portraitId, frameId) - 1, this.world.screenWidth / 2, drawY);
                        }
                    }
                    // A side portrait index above -1 is drawn at the same height as in opcode 7.
                    if (portraitIndex > -1) {
                        this.world.drawSoftKeyText(g, portraitIndex, this.world.screenHeight - this.world.footerHeight - 2 - 60);
                    }
                    String line = Level.splitField(textLines[this.pageIndex], 4);
                    if (line != null) {
                        // Only control -1, the key-paged mode, draws the dialog with the animated
                        // flag and elapsed.
                        if (control == -1) {
                            this.world.leftDialog.draw(g, true, this.elapsed);
                        } else {
                            this.world.leftDialog.draw(g, false, 0);
                        }
                    }
                }

                this.world.drawFloor(g);
                // The cutscene shows button 5 as well as button 4.
                this.world.paintButton(g, 5);
                this.world.paintButton(g, 4);
                return;
            case 30:
                {
                    String line = Level.splitField(defaultText, 1);
                    this.world.paintBox(g, line);
                    this.world.drawFloor(g);
                    this.world.paintButton(g, 2);
                    return;
                }
            case 31:
                {
                    String line = Level.splitField(defaultText, 3);
                    this.world.drawSlotRow(g, line, this.selectedIndex, -1);
                    this.world.drawFloor(g);
                    this.world.paintButton(g, 2);
                    return;
                }
            case 32:
                {
                    String line = Level.splitField(defaultText, 0);
                    this.world.paintBox(g, line);
                    this.world.drawFloor(g);
                    this.world.paintButton(g, 2);
                    return;
                }
        }
    }
}
