/*
 * Reads a stage resource from a stream into a new Stage: a group id, a grid size, a raw byte
 * block, then layered cells. Each cell is a copy of a SpriteManager property bag template, filled
 * with values from the stream. Referenced resources are marked as requested on SpriteManager.
 * getSections later casts the resource at groupId to SectionSet, so that resource must be loaded
 * by then.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Stage implements ResourceReader {
    private short groupId;
    private byte[] data;
    public PropertyBag[][][] cells;

    public final ResourceReader readResource(DataInputStream in, int n) {
        ResourceReader result = null;
        try {
            // The stream fills a fresh Stage, not this one, and that object is returned; on
            // IOException the partly read Stage is still returned.
            result = new Stage();
            final Stage target = (Stage) result;
            final SpriteManager instance = SpriteManager.getInstance();
            target.groupId = DataUtils.readShort(in);
            // A negative group id is not requested; only non-negative ids go to markRequested.
            if (target.groupId >= 0) {
                instance.markRequested(target.groupId);
            }
            final int rows = in.read();
            final int columns = in.read();
            // Data length is a single byte, so at most 255 bytes.
            target.data = new byte[in.read()];
            in.readFully(target.data);
            final int layers = in.read();
            // Cells are indexed layer, then row, then column.
            target.cells = new PropertyBag[layers][rows][columns];
            for (int i = 0; i < layers; ++i) {
                for (int j = 0; j < rows; ++j) {
                    for (int k = 0; k < columns; ++k) {
                        final int template;
                        // 127 marks an empty cell
                        if ((template = in.read()) != 127) {
                            final PropertyBag copy = instance.propertyBags[template].copy();
                            target.cells[i][j][k] = copy;
                            // One readShort per value index, from 0 up to the bag's size, so a
                            // StatBlock template consumes seven values.
                            for (int size = copy.getSize(), l = 0; l < size; ++l) {
                                copy.setValue(l, DataUtils.readShort(in));
                            }
                        }
                    }
                }
            }
            // A trailing count byte lists further resource ids to request.
            for (int count = in.read(), m = 0; m < count; ++m) {
                SpriteManager.getInstance().markRequested(DataUtils.readShort(in));
            }
        } catch (IOException ex) {
            System.out.println("Stage create exception:");
            ex.printStackTrace();
        }
        return result;
    }

    public final SectionData[] getSections() {
        return ((SectionSet) SpriteManager.getInstance().resources[this.groupId]).getSections();
    }
}
