/*
 * Maps the values of a PropertyBag to a precomputed int table through a mixed-radix index.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class HashIndex
{

    public HashIndex()
    {
    }

    public final void readFrom(DataInputStream stream)
        throws IOException
    {
        // One unsigned byte gives the multiplier count, and a short then gives the table size.
        multipliers = new short[stream.read()];
        for(int i = 0; i < multipliers.length; i++)
            multipliers[i] = DataUtils.readShort(stream);

        values = new int[DataUtils.readShort(stream)];
        for(int j = 0; j < values.length; j++)
        {
            short short1 = DataUtils.readCompactShort(stream);
            short short2 = DataUtils.readCompactShort(stream);
            // The first short fills the high 16 bits, the second the low 16 bits.
            values[j] = short1 << 16 | short2 & 0xFFFF;
        }

    }

    public final int indexFor(PropertyBag bag)
    {
        int i = 0;
        // Example: multipliers {3,4} with values 2 and 1 give 0*3+2 = 2, then 2*4+1 = 9, so
        // values[9] is returned.
        for(int j = 0; j < multipliers.length; j++)
            i = i * multipliers[j] + bag.getValue(j);

        return values[i];
    }

    private short multipliers[];
    private int values[];
}
