/*
 * Adds a frame number to the inherited state fields and exposes five values through indexed get
 * and set. It draws one sprite frame, and it saves three values to a byte buffer only for units at
 * or beyond the level's unit count.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameData extends StateBlock
{
    public int frameIndex;

    public FrameData()
    {
        frameIndex = 0;
    }

    /**
     * Returns a new instance in its initial state; none of this object's values are carried over.
     */
    public final PropertyBag copy()
    {
        return new FrameData();
    }

    public final int getCount()
    {
        return 2;
    }

    /**
     * Index 0 maps to stateA, 1 to stateD, 2 to frameIndex, 3 to stateB and 4 to stateC. Any other
     * index returns 0, and setValue ignores it.
     */
    public final int getValue(int i)
    {
        switch (i)
        {
            case 0:
            {
                return stateA;
            }

            case 1:
            {
                return stateD;
            }

            case 2:
            {
                return frameIndex;
            }

            case 3:
            {
                return stateB;
            }

            case 4:
            {
                return stateC;
            }
        }

        return 0;
    }

    public final void setValue(int i, int value)
    {
        switch (i)
        {
            case 0:
            {
                stateA = value;
                return;
            }

            case 1:
            {
                stateD = value;
                return;
            }

            case 2:
            {
                frameIndex = value;
                return;
            }

            case 3:
            {
                stateB = value;
                return;
            }

            case 4:
            {
                stateC = value;
                return;
            }
        }
    }

    public final int getSize()
    {
        return 5;
    }

    public final void paint(Graphics g, int x0, int y0, int spriteIndex, int frame, int perspective)
    {
        SpriteManager m = SpriteManager.getInstance();

        // Nothing is drawn unless stateC is 0. The part is half of perspective, or half of stateE
        // when stateD is nonzero, so perspective 5 gives part 2.
        if (stateC == 0)
        {
            if (stateD == 0)
                m.drawFrame(g, spriteIndex, frame, perspective >> 1, x0, y0);
            else
                m.drawFrame(g, spriteIndex, frame, stateE >> 1, x0, y0);
        }

    }

    /**
     * Writes one byte each in this order and returns the offset after them. readState must use the
     * same order and the same unit count test, or later offsets shift.
     */
    public final int writeState(Level parent, byte[] state, int i)
    {
        if (stateA >= parent.unitCount)
        {
            state[i] = (byte) stateD;
            i++;

            state[i] = (byte) frameIndex;
            i++;

            state[i] = (byte) stateC;
            i++;
        }
        return i;
    }

    public final int readState(Level parent, byte[] state, int i)
    {
        if (stateA >= parent.unitCount)
        {
            // Bytes are sign-extended on reading, so 200 written by writeState comes back as -56.
            stateD = state[i];
            i++;

            frameIndex = state[i];
            i++;

            stateC = state[i];
            i++;
        }
        return i;
    }

} // end of FrameData
