import java.io.IOException;
import java.io.InputStream;

// A section: an enabled flag followed by head and tail command rows.
// Each row starts with its command index; the detail tables give the number of arguments.
public final class SectionData {
    
    public boolean enabled;
    public short [][]headRows;
    public short [][]tailRows;
    
    /**
     * Order is fixed: one enabled byte, then the head rows, then the tail rows.
     */
    public final void read(InputStream inputstream, byte headDetails[], byte tailDetails[])
        throws IOException
    {
        enabled = inputstream.read() > 0;
        headRows = readRows(inputstream, headDetails);       
        tailRows = readRows(inputstream, tailDetails);
    }   

    /**
     * A count byte comes first; each row is a command byte followed by as many shorts as
     * rowDetails gives for that command, so row[0] is the command index.
     */
    private static short[][] readRows(InputStream inputstream, byte rowDetails[]) throws IOException
    {
        short[][] returnArray = new short[inputstream.read()][];
        for(int i = 0; i<returnArray.length; i++)
        {
            int cmdIndex = inputstream.read();

            // Example: if rowDetails[5] is 2, command 5 yields a row of length 3.
            returnArray[i] = new short[rowDetails[cmdIndex]+1]; 
            returnArray[i][0] = (short)cmdIndex;

            for(int j = 1; j<returnArray[i].length; j++)
                returnArray[i][j] = DataUtils.readShort(inputstream);
        }

        return returnArray;
    }
}
