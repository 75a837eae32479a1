/*
 * Runs at most one ActionSequence of a group at a time, tracked by selectedIndex, which is -1 when
 * idle. Callers pick a sequence with selectNext, drive it with runSelected and paint, then call
 * finishSelected. Those last three need a selection, because getEvent(-1) throws.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EventGroup
{

    public EventGroup(int i)
    {
        state = GameCanvasBase.getInstance();
        events = new Vector();
        selectedIndex = -1;
        groupId = i;
    }

    public final ActionSequence getEvent(int i)
    {
        return (ActionSequence)events.elementAt(i);
    }

    public final int selectNext()
    {
        if(selectedIndex != -1)
            return -1;
        for(int i = 0; i < events.size(); i++)
        {
            ActionSequence event = getEvent(i);
            // The candidates are looping events and unpaused ones, and the first whose conditions
            // pass is started.
            if(event.looping || !event.looping && !event.paused)
                if(event.checkConditions())
                {
                    selectedIndex = i;
                    event.start(0);
                    return selectedIndex;
                } else
                if(event.finished)
                    state.player.actionPending = 1;
        }

        return -1;
    }

    public final void runSelected()
    {
        ActionSequence s = getEvent(selectedIndex);
        ScriptRunner r = s.getAction(s.currentIndex);
        r.prepareStep();
    }

    public final void finishSelected()
    {
        ActionSequence ls = getEvent(selectedIndex);
        // When advance reports the sequence done, the group becomes idle and an unpaused event is
        // paused, so that afterwards only looping events can fire again.
        if(ls.advance())
        {
            selectedIndex = -1;
            if(!ls.paused)
            {
                ls.paused = true;
                for(int i = 0; i < events.size(); i++)
                {
                    ActionSequence other = getEvent(i);
                    // Saves each event's paused state as 1 or 0 per group, in the same
                    // [group][event] byte form that SectionLoader.loadSection restores from.
                    state.actorTable.visited[groupId][i] = other.paused ? (byte)1 : 0;
                }

            }
        }
        if(ls.pendingAction == 1)
            (new StringBuffer()).append("eventID=").append(selectedIndex).toString();
        ls.applyState();
    }

    public final void paint(Graphics g)
    {
        ActionSequence s = getEvent(selectedIndex);
        ScriptRunner r = s.getAction(s.currentIndex);
        r.render(g);
    }

    private Level state;
    public Vector events;
    public int selectedIndex;
    public int groupId;
}
