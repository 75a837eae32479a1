/*
 * Runs one round of a five-lane falling-tile rhythm game. Tiles spawn below the screen from random
 * patterns and scroll up 5 px per tick toward a hit line at y 55, where they are judged against
 * the lane the player holds. update records the held lane or handles pause and exit keys. tick
 * turns that lane into press, hold and release events, judges the oldest tile, scrolls, spawns and
 * ends the round, and paint draws the state those two leave. Live tiles and already judged or
 * passed tiles ("notes") sit in two 20-slot ring buffers of five shorts each, and the phase field
 * (0 playing, 1 paused, 2 results) steers all three methods.
 */
import javax.microedition.lcdui.Graphics;

public final class RhythmScreen
{
    /**
     * Set by the action-10 shortcut in update, so that shortcut fires at most once per round.
     */
    private boolean bonusHighlight;
    /**
     * Counts play ticks; paint divides it by 4 for the animated backdrop layer.
     */
    private int animTick;
    public int phase;
    private Level model;
    private SpriteManager sprites;
    /**
     * Ticks left in which new patterns may spawn; once it reaches 0, spawnRow adds nothing more
     * and the end-of-round count in tick begins.
     */
    private int spawnCooldown;
    /**
     * Counts ticks spent with no live tile after spawning has stopped, not missed tiles; at 10 the
     * round ends.
     */
    private int missCount;
    private int score;
    /**
     * Points per tile variant (index 0 or 1, tile field 4); at the end of a round each one becomes
     * a stat gain through getMultiplier.
     */
    private short[] tileScores;
    /**
     * Index into patternTable (0 to 6) and part of each hit's points; it does not change the
     * scroll step, which is 5 px per tick.
     */
    private int speed;
    /**
     * Starting speed; the ramp in spawnRow never lifts speed more than 2 above it.
     */
    private int baseSpeed;
    /**
     * Successful judgements in a row; any miss resets it to 0, and above 2 it adds a 20-point
     * bonus and shows the X counter.
     */
    private int currentCombo;
    /**
     * Ring of 20 live tiles laid out as described at pushTile; tileHead is the oldest slot and
     * tileCount how many are live.
     */
    private short[][] activeTiles;
    private int tileHead;
    private int tileCount;
    /**
     * Second 20-slot ring holding copies of tiles that were judged or passed, scrolled and drawn
     * until they leave the top edge.
     */
    private short[][] activeNotes;
    private int noteHead;
    private int noteCount;
    /**
     * Lane held this frame as set by update, or -1; tick consumes it and resets it to -1.
     */
    private int touchedLane;
    /**
     * Lane held on the previous tick, or -1, compared with touchedLane to tell a press, a hold and
     * a release apart.
     */
    private int prevLane;
    private int highlightLane;
    /**
     * 0 idle, 1 fresh press, 2 still holding the same lane, 3 just released; set each tick from
     * touchedLane and prevLane.
     */
    private int touchPhase;
    /**
     * Judging line; spawnY, the pattern offsets and the scroll step are all multiples of 5 like
     * this value, so the exact equality tests in tick can be met.
     */
    private int hitLineY;
    private int spawnY;
    private int laneWidth;
    /**
     * Per-lane press animation frame, -1 when idle; set to 0 on a press and advanced once per
     * tick.
     */
    private byte[] laneAnimState;
    /**
     * Seven pattern sets, one per speed value; each pattern is a list of entries whose tens digit
     * picks the tile kind and whose ones digit picks the lane.
     */
    private short[][][] patternTable;
    private int tileHeightPx;
    private int difficulty;
    /**
     * Second line, 45 px above the bottom edge, used to track nearestTileIdx and critHighlight.
     */
    private int judgeWindowPx;
    /**
     * Index, counted from tileHead, of the first tile whose end has not yet passed judgeWindowPx;
     * popTile lowers it so it keeps naming the same tile.
     */
    private int nearestTileIdx;
    /**
     * Per lane: [0] a level that ramps between 0 and 2, and [1] a flag set while a tile sits near
     * judgeWindowPx in that lane.
     */
    private byte[][] critHighlight;
    /**
     * RGB channels of the background fill, cycled by paint between 0 and 50.
     */
    private byte[] bgColor;
    private int bgColorIdx;
    /**
     * [0] frame counter of the judgement banner (0 to 4, or -1 when hidden) and [1] its tier: 0
     * for a miss, 1 or 2 for a hit.
     */
    private byte[] hitFlash;
    /**
     * Ticks the combo text has been shown, 0 to 4, or -1 when hidden; it is used as a timer, not
     * as a coordinate.
     */
    private byte comboNumberY;
    /**
     * Tier earned when a hold tile was pressed; it is paid out only when the hold completes.
     */
    private byte lastScoreTier;
    /**
     * Result of model.stepGauge in the results phase; the confirm keys only leave the screen once
     * it is true.
     */
    private boolean runDone;

    public RhythmScreen() {

        try
        {
            // Every later method reads screen size, input and resources through the shared model
            // and its sprite manager.
            this.model = GameCanvasBase.getInstance();
            this.sprites = this.model.sceneManager;
            this.currentCombo = 0;
            this.touchPhase = 0;
            this.highlightLane = 0;
            this.touchedLane = 0;
            this.prevLane = 0;
            // With pendingIndex 0, speed comes from player stat 1: minus 30, clamped to 0..40,
            // divided by 10, so a stat of 75 gives 45, clamped to 40, which is speed 4. Otherwise
            // speed is twice chosenIndex.
            if (this.model.pendingIndex == 0)
            {
                int i = this.model.player.getAverageStat(1);
                i -= 30;
                if (i < 0)
                {
                    i = 0;
                }
                if (i > 40)
                {
                    i = 40;
                }
                this.speed = i / 10;
                this.baseSpeed = this.speed;
            }
            else
            {
                this.speed = this.model.chosenIndex << 1;
                this.baseSpeed = this.speed;
            }
            this.difficulty = 0;
            this.hitLineY = 55;
            // Rounds the screen height up to the next multiple of 5, adding a full 5 when it
            // already is one (208 gives 210, 200 gives 205), so spawned tiles stay on the 5 px
            // grid.
            this.spawnY = this.model.screenHeight + (5 - this.model.screenHeight % 5);
            this.activeTiles = this.model.newShortMatrix(20, 5);
            this.tileHead = 0;
            this.tileCount = 0;
            this.spawnRow(this.speed);
            this.activeNotes = new short[20][5];
            this.noteHead = 0;
            this.noteCount = 0;
            // Loads the seven pattern sets from consecutive resource ids, one set per speed value.
            this.patternTable = new short[7][][];
            int i = 0;
            do
            {
                if (i >= 7)
                {
                    break;
                } else {
                    this.patternTable[i] = ((TileGrid)this.sprites.getResource(2291 + i)).getGrid();
                }
                i++;
            } while (true);
            // Splits the width into six so that lanes 0 to 4 can be centred at multiples 1 to 5 of
            // laneWidth.
            this.laneWidth = this.model.screenWidth / 6;
            this.laneAnimState = new byte[5];
            i = 0;
            do
            {
                if (i >= 5)
                {
                    break;
                }
                this.laneAnimState[i] = -1;
                i++;
            } while (true);
            this.judgeWindowPx = this.model.screenHeight - 45;
            this.nearestTileIdx = 0;
            this.critHighlight = this.model.newByteMatrix(5, 2);
            this.tileHeightPx = 20;
            this.score = 0;
            this.tileScores = Level.newShortArray(2);
            this.phase = 0;
            // Patterns keep spawning for 600 ticks before the round starts to wind down.
            this.spawnCooldown = 600;
            this.missCount = 0;
            // The background starts half red and half green, and paint then fades it through the
            // channels.
            this.bgColor = new byte[3];
            this.bgColor[0] = 25;
            this.bgColor[1] = 25;
            this.bgColor[2] = 0;
            this.hitFlash = new byte[2];
            i = 0;
            do
            {
                if (i >= this.hitFlash.length)
                {
                    break;
                }
                this.hitFlash[i] = -1;
                i++;
            } while (true);
            this.bgColorIdx = 0;
            this.animTick = 0;
            this.comboNumberY = -1;
            this.lastScoreTier = 0;
            this.runDone = false;
            this.bonusHighlight = false;
        }
        catch (Exception e)
        {
            // Any failure while building the round prints the trace and then halts this thread in
            // an endless loop.
            e.printStackTrace();
            while (true)
                ;
        }
    }

    public final void update()
    {
        // Only reads input here; tick acts on what is recorded.
        switch (this.phase)
        {
            case 0:
                if (this.model.pressedAction == 2 ||
                    this.model.pressedAction == 20)
                {
                    this.pauseGame();
                }
                else
                {
                    // With cheatEnabled, action 10 sets spawnCooldown to 1 so that the next tick
                    // drops it to 0, stopping spawning and starting the end count.
                    if (this.model.cheatEnabled && !this.bonusHighlight
                            && this.model.pressedAction == 10)
                    {
                        this.bonusHighlight = true;
                        this.spawnCooldown = 1;
                        break;
                    }
                    // Maps the held action to a lane: 5 to lane 0, 3 to 1, 7 to 2, 4 to 3 and 6 to
                    // 4. Any other action leaves touchedLane as tick left it, which is -1.
                    switch (this.model.heldAction)
                    {
                        case 3:
                            this.touchedLane = 1;
                            break;
                        case 7:
                            this.touchedLane = 2;
                            break;
                        case 4:
                            this.touchedLane = 3;
                            break;
                        case 6:
                            this.touchedLane = 4;
                            break;
                        case 5:
                            this.touchedLane = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                this.model.handlePauseMenu(1);
                return;
            case 2:
                // Results screen. With pendingIndex 0, keys 2 or 20 leave at once, while 7 or 15
                // leave only after the gauge animation reports done.
                if (this.model.pendingIndex == 0)
                {
                    if (this.model.pressedAction == 2 ||
                        this.model.pressedAction == 20)
                    {
                        this.model.setState(20);
                    }
                    if ((this.model.pressedAction == 7 ||
                            this.model.pressedAction == 15) &&
                        this.runDone)
                    {
                        this.model.setState(20);
                        return;
                    }
                }
                else if (this.model.pressedAction == 2 ||
                         this.model.pressedAction == 20)
                {
                    // In the other mode, leaving stores the score in profile slot 0 when it beats
                    // the saved best, then switches to state 8.
                    if (this.score > this.model.profile.getShortAt(0))
                    {
                        this.model.profile.setShortAt(0, (short)this.score);
                    }
                    this.model.exitRequested = false;
                    this.model.setState(8);
                }
                break;
            default:
                break;
        }
        return;
    }

    /**
     * Advances one play step in a fixed order: derive the touch event, judge the head tile, scroll
     * notes and tiles, retire the head tile, track judgeWindowPx, spawn, and then run the timers
     * and the end check.
     */
    public final void tick()
    {
        switch (this.phase)
        {
            case 0:
                // A lane after no lane or after another lane counts as a press (1), and the same
                // lane twice as a hold (2). No lane after a lane is a release (3), reported on the
                // old lane, and no lane twice is idle (0).
                if (this.touchedLane != -1)
                {
                    if (this.prevLane != -1)
                    {
                        if (this.prevLane == this.touchedLane)
                        {
                            this.highlightLane = this.touchedLane;
                            this.touchPhase = 2;
                        }
                        else
                        {
                            this.highlightLane = this.touchedLane;
                            this.touchPhase = 1;
                            this.laneAnimState[this.prevLane] = -1;
                            this.laneAnimState[this.touchedLane] = 0;
                        }
                    }
                    else
                    {
                        this.highlightLane = this.touchedLane;
                        this.touchPhase = 1;
                        this.laneAnimState[this.touchedLane] = 0;
                    }
                }
                else if (this.prevLane != -1)
                {
                    this.highlightLane = this.prevLane;
                    this.touchPhase = 3;
                    this.laneAnimState[this.prevLane] = -1;
                }
                else
                {
                    this.highlightLane = -1;
                    this.touchPhase = 0;
                }
                // Clearing touchedLane means update must report the lane again on the next frame
                // for it to count as still held.
                this.prevLane = this.touchedLane;
                this.touchedLane = -1;
                for (int i = 0; i < 5; i++)
                {
                    if (this.laneAnimState[i] > -1)
                    {
                        this.laneAnimState[i]++;
                    }
                }

                // Only the head tile, the oldest live one, is judged, so a later tile cannot be
                // hit before the one ahead of it is popped.
                if (this.tileCount > 0)
                {
                    short[] j = this.getTile(0);
                    if (this.highlightLane != -1)
                    {
                        switch (this.touchPhase)
                        {
                        // Press with d = y - hitLineY: 5 < d <= 20 is an early miss, 0 < |d| <= 5
                        // is tier 1 and d == 0 is tier 2. For example, y 75 is a miss, y 60 is
                        // tier 1 and y 55 is tier 2. A tap tile scores and pops at once, while a
                        // hold tile moves to state 1 and only stores the tier.
                        case 1:
                            if (this.highlightLane == j[0])
                            {
                                if (j[1] - this.hitLineY <= 20 &&
                                    j[1] - this.hitLineY > 5)
                                {
                                    if (j[3] == 0)
                                    {
                                        j[3] = 2;
                                        this.setFlash(0);
                                        this.currentCombo = 0;
                                    }
                                }
                                else if ((j[1] - this.hitLineY <= 5 &&
                                              j[1] - this.hitLineY > 0) ||
                                          (this.hitLineY - j[1] <= 5 &&
                                              this.hitLineY - j[1] > 0))
                                {
                                    if (j[3] == 0)
                                    {
                                        if (j[2] == 0)
                                        {
                                            j[3] = 2;
                                            this.setFlash(1);
                                            this.currentCombo++;
                                            this.comboNumberY = 0;
                                            this.addScore(1, j[4]);
                                            this.popTile();
                                        }
                                        else
                                        {
                                            j[3] = 1;
                                            this.lastScoreTier = 1;
                                        }
                                    }
                                }
                                else if (((j[1] - this.hitLineY <= 0 &&
                                                j[1] - this.hitLineY >= 0) ||
                                            (this.hitLineY - j[1] <= 0 &&
                                                this.hitLineY - j[1] >= 0)) &&
                                         j[3] == 0)
                                {
                                    if (j[2] == 0)
                                    {
                                        j[3] = 2;
                                        this.setFlash(2);
                                        this.currentCombo++;
                                        this.comboNumberY = 0;
                                        this.addScore(2, j[4]);
                                        this.popTile();
                                    }
                                    else
                                    {
                                        j[3] = 1;
                                        this.lastScoreTier = 2;
                                    }
                                }
                            }
                            else if (this.hitLineY - j[1] > 5 && j[3] == 1)
                            {
                                j[3] = 2;
                                this.setFlash(0);
                                this.currentCombo = 0;
                            }
                            break;
                        // Hold: the tile pays out once its top plus its remaining length equals
                        // hitLineY, which the scroll loop below brings about by shrinking the
                        // length while the top waits at the line. Holding any other lane breaks a
                        // state-1 hold.
                        case 2:
                            if (this.highlightLane == j[0])
                            {
                                if (j[3] == 1 &&
                                        j[1] + j[2] == this.hitLineY)
                                {
                                    j[3] = 2;
                                    this.setFlash(this.lastScoreTier);
                                    this.currentCombo++;
                                    this.comboNumberY = 0;
                                    this.addScore(this.lastScoreTier, j[4]);
                                    this.popTile();
                                }
                            }
                            else if (j[3] == 1)
                            {
                                j[3] = 2;
                                this.setFlash(0);
                                this.currentCombo = 0;
                            }
                            break;
                        // Release: a state-1 hold completes only when let go in its own lane
                        // exactly as its end meets the line, and nothing happens if its end is
                        // already past the line. Any other release is a miss, for example a tile
                        // at y 55 with 10 px left, whose end sits at 65, still below the line.
                        case 3:
                            if (j[3] == 1)
                            {
                                if (this.highlightLane == j[0] &&
                                        j[1] + j[2] - this.hitLineY <= 0)
                                {
                                    if (j[1] + j[2] == this.hitLineY)
                                    {
                                        j[3] = 2;
                                        this.setFlash(this.lastScoreTier);
                                        this.currentCombo++;
                                        this.comboNumberY = 0;
                                        this.addScore(this.lastScoreTier, j[4]);
                                        this.popTile();
                                    }
                                }
                                else
                                {
                                    j[3] = 2;
                                    this.setFlash(0);
                                    this.currentCombo = 0;
                                }
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
                // Moves every note up 5 px. When the oldest note's end rises above the top edge it
                // leaves the ring, and i steps back so the new oldest note is moved in this same
                // pass.
                int i = 0;
                do
                {
                    if (i >= this.noteCount)
                    {
                        break;
                    }
                    short[] j = this.getNote(i);
                    j[1] -= 5;
                    if (i == 0 && j[1] + j[2] < 0)
                    {
                        if (this.noteCount > 0)
                        {
                            this.noteCount--;
                            this.noteHead++;
                            if (this.noteHead > 19)
                            {
                                this.noteHead = 0;
                            }
                        }
                        i--;
                    }
                    i++;
                } while (true);
                // Moves tiles up 5 px. A state-1 hold whose top has reached the line stays put and
                // loses 5 px of length per tick instead, never below 0, so y 55 with length 30
                // keeps y 55 for six ticks while its tail is eaten.
                for (int i1 = 0; i1 < this.tileCount; i1++)
                {
                    short[] j = this.getTile(i1);
                    if (j[3] == 1 && j[1] <= this.hitLineY)
                    {
                        if (j[2] > 0)
                        {
                            j[2] -= 5;
                            if (j[2] < 0)
                            {
                                j[2] = 0;
                            }
                        }
                        else
                        {
                            j[1] -= 5;
                        }
                    }
                    else
                    {
                        j[1] -= 5;
                    }
                }
                // Retires the head tile once it is more than 5 px past the line. An unjudged tap
                // is a miss and moves to the notes, while an unjudged hold is marked a miss but
                // stays until its end has passed. An unfinished hold whose end has passed is a
                // miss, and a resolved tile just moves to the notes.
                if (this.tileCount > 0)
                {
                    short[] k = this.getTile(0);
                    switch (k[3])
                    {
                        case 0:
                            if (k[1] < this.hitLineY - 5)
                            {
                                k[3] = 2;
                                this.setFlash(0);
                                this.currentCombo = 0;
                                if (k[2] == 0)
                                {
                                    this.pushNote(this.getTile(0));
                                    this.popTile();
                                }
                            }
                            break;
                        case 1:
                            if (k[1] + k[2] < this.hitLineY - 5)
                            {
                                k[3] = 2;
                                this.setFlash(0);
                                this.currentCombo = 0;
                                this.pushNote(this.getTile(0));
                                this.popTile();
                            }
                            break;
                        case 2:
                            if (k[1] + k[2] < this.hitLineY - 5)
                            {
                                this.pushNote(this.getTile(0));
                                this.popTile();
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Keeps nearestTileIdx on the first tile whose end is still at or below
                // judgeWindowPx, moving it at most one tile per tick and never past the last live
                // tile.
                if (this.tileCount > 0)
                {
                    short[] l = this.getTile(this.nearestTileIdx);
                    if (l[1] + l[2] - this.judgeWindowPx < 0)
                    {
                        if (this.nearestTileIdx < this.tileCount - 1)
                        {
                            this.nearestTileIdx++;
                        }
                        l = this.getTile(this.nearestTileIdx);
                    }
                    // Flags that tile's lane while its top is within 20 px below judgeWindowPx or
                    // the tile spans that line; otherwise all flags are cleared together. The loop
                    // after this moves each lane's level one step per tick, toward 2 when flagged
                    // and toward 0 when not.
                    if ((l[1] - this.judgeWindowPx < 20 && l[1] - this.judgeWindowPx >= 0) ||
                        (l[1] < this.judgeWindowPx && l[1] + l[2] - this.judgeWindowPx >= 0))
                    {
                        this.critHighlight[l[0]][1] = 1;
                    }
                    else
                    {
                        i = 0;
                        do
                        {
                            if (i >= this.critHighlight.length)
                            {
                                break;
                            }
                            this.critHighlight[i][1] = 0;
                            i++;
                        } while (true);
                    }
                    for (i = 0; i < this.critHighlight.length; i++)
                    {
                        if (this.critHighlight[i][1] == 0)
                        {
                            if (this.critHighlight[i][0] > 0)
                            {
                                this.critHighlight[i][0] += -1;
                            }
                        }
                        else if (this.critHighlight[i][0] < 2)
                        {
                            this.critHighlight[i][0] += 1;
                        }
                    }
                }
                // spawnRow does nothing once spawnCooldown has reached 0, so this call only adds
                // rows during the spawning period.
                this.spawnRow(this.speed);
                this.spawnCooldown--;
                this.animTick++;
                // The combo text and the judgement banner each run for five ticks (0 to 4) and are
                // then hidden with -1.
                if (this.comboNumberY > -1)
                {
                    this.comboNumberY++;
                    if (this.comboNumberY > 4)
                    {
                        this.comboNumberY = -1;
                    }
                }
                if (this.hitFlash[0] > -1)
                {
                    this.hitFlash[0]++;
                    if (this.hitFlash[0] > 4)
                    {
                        this.hitFlash[0] = -1;
                    }
                }
                // After spawning stops, the round ends on the tenth tick that finds no live tile;
                // notes may still be scrolling at that point.
                if (this.spawnCooldown <= 0)
                {
                    this.spawnCooldown = 0;
                    if (this.tileCount == 0)
                    {
                        this.missCount++;
                        if (this.missCount >= 10)
                        {
                            // In this mode the round pays rewards. Each variant's points become a
                            // gain of up to 4 on player stats 4 and 5, and the gauge rows receive
                            // the stat id, the level before the gain, the gain and a colTable
                            // value for the results animation.
                            if (this.model.pendingIndex == 0)
                            {
                                this.model.waitingInput = true;
                                this.model.allocTileBuffers(2);
                                this.model.tileBuf[0] = (short)this.getMultiplier(0);
                                this.model.tileBuf[1] = (short)this.getMultiplier(1);
                                this.model.overlayBuf[0] = 4;
                                this.model.overlayBuf[1] = 5;
                                this.model.initGauge(1, 2);
                                for (int i1 = 0; i1 < 2; i1++)
                                {
                                    this.model.setGaugeValue(0, i1, 4 + i1);
                                    this.model.setGaugeValue(1, i1, this.model.player.levels[this.model.overlayBuf[i1]]);
                                    this.model.setGaugeValue(2, i1, this.model.tileBuf[i1]);
                                    this.model.setGaugeValue(3, i1, this.model.colTable[(this.model.selectedLevel << 1) + 1][this.model.overlayBuf[i1]]);
                                    this.model.player.addLevel(this.model.overlayBuf[i1], this.model.tileBuf[i1]);
                                }
                                this.model.stepGaugeFill();
                                this.model.bonusIndex = -1;
                                // A score above 1000 also increments one randomly chosen player
                                // counter and points the gauge at it; otherwise bonusIndex stays
                                // -1.
                                if (this.score > 1000)
                                {
                                    this.model.bonusIndex = this.model.randomRange(0, this.model.player.counters.length - 1);
                                    this.model.player.incrementCounter(this.model.bonusIndex, 1);
                                    this.model.setGaugeTarget(this.model.bonusIndex);
                                }
                                this.model.advanceTurn(4);
                            }
                            this.phase = 2;
                        }
                    }
                }
                break;
            case 1:
                return;
            // Steps the results gauge each tick and records whether it has finished, which unlocks
            // the confirm keys in update.
            case 2:
                if (this.model.pendingIndex == 0)
                {
                    this.runDone = this.model.stepGauge();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the judgement banner at frame 0 with tier i; tick advances the counter and paint
     * reads both values.
     */
    private void setFlash(int i)
    {
        this.hitFlash[0] = 0;
        this.hitFlash[1] = (byte)i;
    }

    /**
     * Gives one point of gain per 160 points, capped at 4, so 500 points gives 3 and 900 gives 4.
     */
    private int getMultiplier(int i)
    {
        int j;
        if ((j = this.tileScores[i] / 160) > 4)
        {
            j = 4;
        }
        return j;
    }

    /**
     * Drops the head tile by advancing tileHead around the 20-slot ring. nearestTileIdx counts
     * from the head, so it is lowered to keep naming the same tile. Callers that still want to
     * draw the tile copy it with pushNote first.
     */
    private void popTile()
    {
        if (this.tileCount > 0)
        {
            this.tileHead++;
            this.tileCount += -1;
            if (this.tileHead > 19)
            {
                this.tileHead = 0;
            }
        }
        if (this.nearestTileIdx > 0)
        {
            this.nearestTileIdx += -1;
        }
    }

    /**
     * Adds i * 6 + 4 * speed to the total and to variant j's tally, plus 20 when the combo is
     * above 2; callers raise the combo first. Tier 2 at speed 3 on a combo of 4 gives 12 + 12 + 20
     * = 44. Nothing is added when GameCanvas.verifyKey0 returns true.
     */
    private void addScore(int i, int j)
    {
        if (!GameCanvas.verifyKey0())
        {
            this.tileScores[j] += i * 6 + 4 * this.speed;
            this.score += i * 6 + 4 * this.speed;
            if (this.currentCombo > 2)
            {
                this.tileScores[j] += 20;
                this.score += 20;
            }
        }
    }

    public final void paint(Graphics g)
    {
        // One channel fades by 1 per paint while the next rises. When the fading channel reaches
        // 0, the next is set to 50 and becomes the fading one. From 25, 25, 0, red falls to 0 over
        // 25 paints as green reaches 50, and then green hands over to blue.
        int i = this.bgColorIdx;
        int l;
        if ((l = this.bgColorIdx + 1) > 2)
        {
            l = 0;
        }
        this.bgColor[i] -= 1;
        this.bgColor[l]++;
        if (this.bgColor[i] <= 0)
        {
            this.bgColor[i] = 0;
            this.bgColor[l] = 50;
            this.bgColorIdx++;
            if (this.bgColorIdx > 2)
            {
                this.bgColorIdx = 0;
            }
        }
        g.setColor(this.bgColor[0], this.bgColor[1], this.bgColor[2]);
        g.fillRect(0, 0, this.model.screenWidth, this.model.screenHeight);
        // Draws the level backdrop from sprite set 571 plus selectedLevel: a fixed layer first,
        // then a layer given animTick / 4 so it changes every 4 ticks.
        this.sprites.drawFrame(g, 571 + this.model.selectedLevel, 1, 0, this.model.screenWidth >> 1, this.model.screenHeight - 80);
        this.sprites.drawFrame(g, 571 + this.model.selectedLevel, 0, this.animTick / 4, this.model.screenWidth >> 1, this.model.screenHeight - 80);
        // The banner slides in from the left. Its x is (counter - 1) * 50, capped at half the
        // banner width, so frame 0 starts at -50.
        if (this.hitFlash[0] > -1)
        {
            int k;
            if ((k = (this.hitFlash[0] - 1) * 50) > this.sprites.getFrameInfo(378, 4 + this.hitFlash[1], 0, 2) / 2)
            {
                k = this.sprites.getFrameInfo(378, 4 + this.hitFlash[1], 0, 2) / 2;
            }
            this.sprites.drawFrame(g, 378, 4 + this.hitFlash[1], 0, k, (this.model.screenHeight << 1) / 3);
        }
        // Combo text appears only above a combo of 2 and only during the five ticks after a hit.
        if (this.currentCombo > 2 && this.comboNumberY > -1)
        {
            String s = new StringBuffer().append("X").append(this.currentCombo).toString();
            g.setColor(16777215);
            DataUtils.drawAlignedString(g, s, this.model.screenWidth - 5, (this.model.screenHeight << 1) / 3, 24, 574);
        }
        // Lane markers sit on the hit line, with lane i centred at (i + 1) * laneWidth. An idle
        // lane shows frame 0 and a pressed lane shows its animation step.
        for (int i1 = 0; i1 < 5; i1++)
        {
            if (this.laneAnimState[i1] == -1)
            {
                this.sprites.drawFrame(g, 375, i1, 0, (i1 + 1) * this.laneWidth, this.hitLineY);
            }
            else
            {
                this.sprites.drawFrame(g, 375, i1, this.laneAnimState[i1], (i1 + 1) * this.laneWidth, this.hitLineY);
            }
        }
        switch (this.phase)
        {
            case 0:
                // Notes are drawn first so that live tiles stay on top of them.
                this.drawTiles(g, 1);
                this.drawTiles(g, 0);
                break;
            case 2:
                if (this.model.pendingIndex == 0)
                {
                    this.model.paintGauge(g);
                }
                else
                {
                    // Compares against the saved best, which update only overwrites when the
                    // player leaves. The new-best layout, with its extra line, therefore stays up
                    // for the whole results screen.
                    short bestScore = this.model.profile.getShortAt(0);
                    if (this.score > bestScore)
                    {
                        this.model.drawBoxes(g, 3);
                        int top = this.model.getRowTop(3);
                        String label = ((TextResource)this.sprites.getResource(55)).getTexts()[18];
                        String bestLabel = ((TextResource)this.sprites.getResource(55)).getTexts()[22];
                        g.setColor(16777215);
                        DataUtils.drawAlignedString(g, label, this.model.screenWidth / 2, top, 17, 445);
                        DataUtils.drawAlignedString(g, new StringBuffer().append("").append(this.score).toString(), this.model.screenWidth / 2, top + 6 + DataUtils.fontHeight(445), 17, 445);
                        DataUtils.drawAlignedString(g, bestLabel, this.model.screenWidth / 2, top + (6 + DataUtils.fontHeight(445) << 1), 17, 445);
                    }
                    else
                    {
                        this.model.drawBoxes(g, 2);
                        int top = this.model.getRowTop(2);
                        String label = ((TextResource)this.sprites.getResource(55)).getTexts()[18];
                        g.setColor(16777215);
                        DataUtils.drawAlignedString(g, label, this.model.screenWidth / 2, top, 17, 445);
                        DataUtils.drawAlignedString(g, new StringBuffer().append("").append(this.score).toString(), this.model.screenWidth / 2, top + 6 + DataUtils.fontHeight(445), 17, 445);
                    }
                }
                break;
            default:
                break;
        }
        // Draws a 5 px black strip across the top, then the model's floor and tiles, then the
        // score 5 px from the right edge; the value 24 equals Graphics.TOP | Graphics.RIGHT.
        g.setColor(0);
        g.fillRect(0, 0, this.model.screenWidth, 5);
        this.model.drawFloor(g);
        this.model.drawTiles(g);
        String label = ((TextResource)this.sprites.getResource(55)).getTexts()[18];
        String scoreText = new StringBuffer().append(label).append(this.score).toString();
        g.setColor(16777215);
        DataUtils.drawAlignedString(g, scoreText, this.model.screenWidth - 5, 1, 24, 445);
        // Soft-button labels depend on the phase, and the paused phase adds a label chosen by
        // subMode.
        switch (this.phase)
        {
            case 0:
                this.model.paintButton(g, 4);
                break;
            case 1:
                switch (this.model.subMode)
                {
                    case 0:
                        this.model.paintButton(g, 0);
                        break;
                    case 3:
                        this.model.paintButton(g, 1);
                        break;
                    default:
                        break;
                }
                this.model.paintButton(g, 2);
                break;
            case 2:
                this.model.paintButton(g, 2);
                break;
            default:
                break;
        }
        // The pause menu is drawn last so that it covers everything else.
        switch (this.phase)
        {
            case 1:
                this.model.paintPauseMenu(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws live tiles (mode 0) or notes (any other mode). A hold is drawn as the lane cap at its
     * far end, body frame 10 repeated every 20 px from y, a last body piece clipped to the
     * leftover height, and the lane frame at y on top. Length 30 gives one full piece at y, a 10
     * px piece at y + 20 and the cap at y + 30.
     */
    private void drawTiles(Graphics g, int mode)
    {
        int segments = 0;
        int count;
        int y;
        if (mode == 0)
        {
            count = this.tileCount;
        }
        else
        {
            count = this.noteCount;
        }
        for (int index = 0; index < count; index++)
        {
            short[] tile;
            if (mode == 0)
            {
                tile = this.getTile(index);
            }
            else
            {
                tile = this.getNote(index);
            }
            y = tile[1];
            if (tile[2] > 0)
            {
                segments = tile[2] / this.tileHeightPx;
                int rest = tile[2] % this.tileHeightPx;
                this.sprites.drawFrame(g, 376 + tile[4], tile[0], 0, (tile[0] + 1) * this.laneWidth, y + tile[2]);
                for (int segment = 0; segment < segments; segment++)
                {
                    this.sprites.drawFrame(g, 376 + tile[4], 10, 0, (tile[0] + 1) * this.laneWidth, y + segment * this.tileHeightPx);
                }
                if (rest > 0)
                {
                    // The clip limits the last body piece to the leftover height; afterwards it is
                    // reset to the whole screen.
                    g.setClip(0, y + segments * this.tileHeightPx, this.model.screenWidth, rest);
                    this.sprites.drawFrame(g, 376 + tile[4], 10, 0, (tile[0] + 1) * this.laneWidth, y + segments * this.tileHeightPx);
                    g.setClip(0, 0, this.model.screenWidth, this.model.screenHeight);
                }
            }
            this.sprites.drawFrame(g, 376 + tile[4], tile[0], 0, (tile[0] + 1) * this.laneWidth, y);
        }
    }

    // Tile layout: [0] lane, [1] y, [2] hold length, [3] state, [4] variant
    private void pushTile(int lane, int length, int y, int variant)
    {
        // Writes into the slot after the newest tile, wrapping past 19; every new tile starts
        // unjudged (state 0).
        int slot;
        if ((slot = this.tileHead + this.tileCount) > 19)
        {
            slot -= 20;
        }
        this.activeTiles[slot][0] = (short)lane;
        this.activeTiles[slot][1] = (short)y;
        this.activeTiles[slot][2] = (short)length;
        this.activeTiles[slot][3] = 0;
        this.activeTiles[slot][4] = (short)variant;
        this.tileCount++;
    }

    /**
     * Maps an index counted from the oldest tile to a ring slot; for example, head 18 with index 3
     * gives slot 1.
     */
    private short[] getTile(int i)
    {
        int j;
        if ((j = this.tileHead + i) > 19)
        {
            j -= 20;
        }
        return this.activeTiles[j];
    }

    /**
     * Appends one random pattern from patternTable[speedIndex] once the last queued tile has
     * scrolled up to spawnY. The first tile of the pattern goes 50 px, plus that tile's hold
     * length, plus another 50 px below it.
     */
    private void spawnRow(int speedIndex)
    {
        if (this.spawnCooldown <= 0)
        {
            return;
        }
        short[] last;
        // With no tile queued, an empty tile at spawnY with no length serves as the last tile, so
        // a pattern can spawn at once.
        if (this.tileCount == 0)
        {
            last = Level.newShortArray(3);
            last[1] = (short)this.spawnY;
            last[2] = 0;
        }
        else
        {
            last = this.getTile(this.tileCount - 1);
        }
        // A new pattern is added only when the newest tile has risen to spawnY, so rows queue one
        // after another below the screen.
        if (last[1] <= this.spawnY)
        {
            int pattern = this.model.randomRange(0, this.patternTable[speedIndex].length - 1);
            int y = last[1] + 50;
            int holdLength = last[2];
            for (int entry = 0; entry < this.patternTable[speedIndex][pattern].length; entry++)
            {
                // Entry 0x is a tap, 1x a 30 px hold and 2x two taps 15 px apart in the same lane,
                // so 13 is a hold in lane 3. Each tile goes 50 px past the previous top plus that
                // tile's hold, e.g. 310 + 30 + 50 = 390 after a hold. After a 2x pair, the next
                // tile lands 35 px past the second tap.
                switch (this.patternTable[speedIndex][pattern][entry] / 10)
                {
                    case 0:
                        this.pushTile(this.patternTable[speedIndex][pattern][entry] % 10, 0, y + holdLength + 50, this.difficulty % 2);
                        y = y + holdLength + 50;
                        holdLength = 0;
                        break;
                    case 1:
                        this.pushTile(this.patternTable[speedIndex][pattern][entry] % 10, 30, y + holdLength + 50, this.difficulty % 2);
                        y = y + holdLength + 50;
                        holdLength = 30;
                        break;
                    case 2:
                        this.pushTile(this.patternTable[speedIndex][pattern][entry] % 10, 0, y + holdLength + 50, this.difficulty % 2);
                        this.pushTile(this.patternTable[speedIndex][pattern][entry] % 10, 0, y + holdLength + 50 + 15, this.difficulty % 2);
                        y = y + holdLength + 50;
                        holdLength = 0;
                        break;
                    default:
                        break;
                }
            }
            // Every tenth pattern raises speed by one, capped at baseSpeed + 2 and at 6, the last
            // pattern set. difficulty % 2 also alternates the variant from one pattern to the
            // next.
            this.difficulty++;
            if (this.difficulty % 10 == 0)
            {
                this.speed++;
                if (this.speed > this.baseSpeed + 2)
                {
                    this.speed = this.baseSpeed + 2;
                }
                if (this.speed > 6)
                {
                    this.speed = 6;
                }
            }
        }
    }

    /**
     * Copies all five values of the tile into the next note slot, so the copy survives after
     * popTile frees the tile's slot for reuse.
     */
    private void pushNote(short[] tile)
    {
        int i;
        if ((i = this.noteHead + this.noteCount) > 19)
        {
            i -= 20;
        }
        for (int j = 0; j < tile.length; j++)
        {
            this.activeNotes[i][j] = tile[j];
        }
        this.noteCount++;
    }

    /**
     * Uses the same wrap as getTile, applied to the note ring.
     */
    private short[] getNote(int i)
    {
        int j;
        if ((j = this.noteHead + i) > 19)
        {
            j -= 20;
        }
        return this.activeNotes[j];
    }

    /**
     * Switches to the pause/menu phase. It stops the music and resets subMode so the overlay
     * opens in its first slot.
     */
    public final void pauseGame()
    {
        this.model.menuIndex = 0;
        this.phase = 1;
        this.model.subMode = 0;
        this.model.stopMusic();
    }
}
