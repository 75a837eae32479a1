/*
 * Runs an ordered list of ScriptRunner steps, gated by a list of EventCondition checks, and tracks
 * the current step in currentIndex. start picks the first step and clears the counters.
 * checkConditions tests the conditions. advance executes steps in order until one is left waiting
 * or the last one completes. applyState forwards a pending action code to the shared game board.
 */
import java.util.Vector;

public final class ActionSequence
{
    private Vector      sequence;
    private Vector      conditions;

    public int          currentIndex;
    public boolean      paused;
    private Level       game;
    /**
     * applyState forwards only the codes 1 to 4 to the board; any other value is ignored.
     */
    public int          pendingAction;

    public boolean      active;
    public boolean      finished;
    public int          stepCount;
    public int          elapsedTicks;
    public int          repeatCount;
    public int          lastValue;
    public boolean      looping;

    public ActionSequence()
    {
        currentIndex = 0;
        sequence = new Vector();
        conditions = new Vector();
        paused = false;

        game = GameCanvasBase.getInstance();

        pendingAction = 0;
        active = false;
        finished = false;
        stepCount = 0;
        elapsedTicks = 0;
        repeatCount = 0;
        lastValue = 0;
        looping = false;
    }

    /**
     * i must be a valid step index, because the Vector lookup throws outside 0 to size minus one.
     * Only this step is reset here; advance resets each later step as it reaches it.
     */
    public final void start(int i)
    {
        currentIndex = i;
        getAction(currentIndex).reset();

        active = false;
        stepCount = 0;
        elapsedTicks = 0;
        repeatCount = 0;
        lastValue = 0;
        pendingAction = 0;
    }

    public final void applyState()
    {
        switch (pendingAction)
        {
            case 1:
            {
                game.board.pendingAction = 1;
                break;
            }

            case 2:
            {
                game.board.pendingAction = 2;
                break;
            }

            case 3:
            {
                game.board.pendingAction = 3;
                break;
            }

            case 4:
            {
                game.board.pendingAction = 4;
                break;
            }

            default:
            {
                break;
            }
        }
    }

    public final void addAction(ScriptRunner action)
    {
        sequence.addElement(action);
    }

    public final ScriptRunner getAction(int i)
    {
        return ((ScriptRunner) (sequence.elementAt(i)));
    }

    public final void addCondition(EventCondition action)
    {
        conditions.addElement(action);
    }

    /**
     * The first failing condition returns false without checking the rest.
     */
    public final boolean checkConditions()
    {
        finished = false;

        for (int i = 0; i < conditions.size(); i++)
        {
            EventCondition action = (EventCondition) conditions.elementAt(i);
            if (action.check() == false)
            {
                finished = false;
                return false;
            }
        }

        // When finished is set, the result stays true only on board turn 1, where an active
        // sequence also turns the player using the four stored counters.
        if (finished)
        {
            if (game.board.turnCounter == 1)
            {
                if (active)
                {
                    game.player.faceToward(stepCount, elapsedTicks, repeatCount, lastValue);
                }
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only once the last step has completed, which leaves currentIndex one past the
     * end.
     */
    public final boolean advance()
    {
        boolean expired = false;
        boolean pending = false;
        while ((pending == false) && (expired == false))
        {
            ScriptRunner scrb = getAction(currentIndex);
            // busy is read before execute. A step that was already busy and does not complete ends
            // this call with false, while a step that was not busy is executed again in the same
            // call.
            pending = scrb.busy;

            if (scrb.execute())
            {
                currentIndex++;
                // With three steps, completing step 2 makes currentIndex 3, which exceeds 2, so
                // the sequence has expired.
                if (currentIndex > (sequence.size() - 1))
                {
                    expired = true;
                }
                else
                {
                    getAction(currentIndex).reset();
                    // The next step is reset and run in the same call, so several quick steps can
                    // complete in one advance.
                    pending = false;
                }
            }
        }

        return expired;
    }

} // end of ActionSequence
