import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ObjectGroup implements ResourceReader {
    private HashIndex[] members;

    public final ResourceReader readResource(DataInputStream din, int n) {
        try {
            // A short count sizes the array; on an IOException the array keeps whatever members
            // were read, and later slots stay null.
            this.members = new HashIndex[DataUtils.readShort(din)];
            for (int i = 0; i < this.members.length; ++i) {
                final HashIndex hashIndex = new HashIndex();
                hashIndex.readFrom(din);
                this.members[i] = hashIndex;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return this;
    }

    public final void draw(final Graphics graphics, final int part, final int x, final int y, final int member, final PropertyBag bag) {
        // high 16 bits hold the resource id, low 16 bits the frame
        final int indexFor = this.members[member].indexFor(bag);
        // For example 0x0003_0010 gives resource 3, frame 16; the short cast sign-extends frames
        // above 0x7FFF.
        final int resourceId = indexFor >> 16;
        final short frame = (short) indexFor;
        ((AnimationSet) SpriteManager.getInstance().resources[resourceId]).drawFrame(graphics, frame, part, x, y);
    }

    public final int getCode(final PropertyBag bag) {
        // The bag's getCount selects which member resolves it, so it must stay below
        // members.length.
        // The code is the member's value whole: the resource id in the high 16 bits, the frame in
        // the low 16 bits, so a negative frame keeps the resource id.
        return this.members[bag.getCount()].indexFor(bag);
    }
}
