import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Stage implements ResourceReader {
    private short groupId;
    private byte[] data;
    public PropertyBag[][][] cells;

    public final ResourceReader readResource(DataInputStream in, int n) {
        ResourceReader result = null;
        try {
            // Fills a new Stage instead of this one; on an IOException the partly filled Stage is
            // still returned.
            result = new Stage();
            final InputStream in2 = in;
            final Stage target = (Stage) result;
            final SpriteManager instance = SpriteManager.getInstance();
            target.groupId = DataUtils.readShort(in2);
            // A negative group id means no section set is requested.
            if (target.groupId >= 0) {
                instance.markRequested(target.groupId);
            }
            final int read = in2.read();
            final int read2 = in2.read();
            // Data length is a single byte, so at most 255 bytes.
            target.data = new byte[in2.read()];
            in.readFully(target.data);
            final int read3 = in2.read();
            // Cells are indexed layer, then row from read, then column from read2.
            target.cells = new PropertyBag[read3][read][read2];
            for (int i = 0; i < read3; ++i) {
                for (int j = 0; j < read; ++j) {
                    for (int k = 0; k < read2; ++k) {
                        final int read4;
                        // 127 marks an empty cell
                        if ((read4 = in2.read()) != 127) {
                            // A cell copies the item template, then reads one short per value it
                            // holds, so the stream layout depends on each template's getSize.
                            final PropertyBag copy = instance.propertyBags[read4].copy();
                            target.cells[i][j][k] = copy;
                            for (int size = copy.getSize(), l = 0; l < size; ++l) {
                                copy.setValue(l, DataUtils.readShort(in2));
                            }
                        }
                    }
                }
            }
            // Trailing list of extra resource ids to request, with a one-byte count.
            for (int read5 = in.read(), m = 0; m < read5; ++m) {
                SpriteManager.getInstance().markRequested(DataUtils.readShort(in));
            }
        } catch (IOException ex) {
            System.out.println("Stage create exception:");
            ex.printStackTrace();
        }
        return result;
    }

    public final SectionData[] getTiles() {
        return ((SectionSet) SpriteManager.getInstance().resources[this.groupId]).getSections();
    }
}
