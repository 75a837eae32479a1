/*
 * Exposes stateA, stateB and stateC as a three-slot PropertyBag. stateC gates painting and is
 * saved as one byte whenever stateB is non-zero.
 */
import javax.microedition.lcdui.Graphics;

public class StateBlock implements PropertyBag
{

    /**
     * Returns a new block with every field zero.
     */
    public PropertyBag copy()
    {
        return new StateBlock();
    }

    public int getCount()
    {
        return 1;
    }

    /**
     * Indices outside 0-2 read as 0, and setValue ignores them.
     */
    public int getValue(int i)
    {
        int j = 0;
        switch(i)
        {
        case 0: // '\0'
            j = stateA;
            break;

        case 1: // '\001'
            j = stateB;
            break;

        case 2: // '\002'
            j = stateC;
            break;
        }
        return j;
    }

    public void setValue(int i, int j)
    {
        switch(i)
        {
        case 0: // '\0'
            stateA = j;
            break;

        case 1: // '\001'
            stateB = j;
            break;

        case 2: // '\002'
            stateC = j;
            break;
        }
    }

    public int getSize()
    {
        return 3;
    }

    public void paint(Graphics g, int x, int y, int sprite, int frame, int part)
    {

        SpriteManager manager = SpriteManager.getInstance();
        // Any non-zero stateC hides the block.
        if(stateC == 0)
        {
            manager.drawFrame(g, sprite, frame, part, x, y);
        }
    }

    /**
     * Returns the next free offset, and readState must see the same stateB to stay aligned. The
     * byte cast keeps only 8 bits, so 200 reads back as -56.
     */
    public int writeState(Level level, byte array[], int i)
    {
        if(stateB != 0)
        {
            array[i] = (byte)stateC;
            i++;
        }
        return i;
    }

    public int readState(Level level, byte array[], int i)
    {
        if(stateB != 0)
        {
            stateC = array[i];
            i++;
        }
        return i;
    }

    public StateBlock()
    {
        stateE = 0;
        stateA = 0;
        stateB = 0;
        stateC = 0;
        stateD = 0;
    }

    public int stateA;
    public int stateB;
    public int stateC;
    public int stateD;
    public int stateE;
}
