/*
 * A property bag holding three inherited state values and four bonus stats, addressed by index 0
 * to 6 through getValue and setValue. getSize reports 7, so Stage fills all seven from the stream.
 * getCount returns 3, so ObjectGroup.getCode resolves this bag through member 3. Only stateC and
 * flags are saved, one byte each, by writeState, and readState restores them in the same order.
 */
import javax.microedition.lcdui.Graphics;

public final class StatBlock extends StateBlock {

    public int attackBonus = 0;
    public int defenseBonus = 0;
    public int speedBonus = 0;
    public int luckBonus = 0;
    private int flags;

    /**
     * Returns a fresh StatBlock that carries none of this object's values; Stage sets all seven
     * values right after copying.
     */
    public final PropertyBag copy() {
        return new StatBlock();
    }

    public final int getCount() {
        return 3;
    }

    public final int getSize() {
        return 7;
    }

    /**
     * Indexes outside 0 to 6 read as 0, and setValue ignores them.
     */
    public final int getValue(int i) {
        int n = 0;
        switch (i) {
            case 0:
                n = this.stateA;
                break;

            case 1:
                n = this.stateD;
                break;

            case 2:
                n = this.stateB;
                break;

            case 3:
                n = this.attackBonus;
                break;

            case 4:
                n = this.defenseBonus;
                break;

            case 5:
                n = this.speedBonus;
                break;

            case 6:
                n = this.luckBonus;
                break;
        }
        return n;
    }

    public final void setValue(int i, int n) {
        switch (i) {
            case 0:
                this.stateA = n;
                break;

            case 1:
                this.stateD = n;
                break;

            case 2:
                this.stateB = n;
                break;

            case 3:
                this.attackBonus = n;
                break;

            case 4:
                this.defenseBonus = n;
                break;

            case 5:
                this.speedBonus = n;
                break;

            case 6:
                this.luckBonus = n;
                break;
        }
    }

    /**
     * Stores stateC and then flags as single bytes at n and returns n + 2, the next free offset;
     * the byte cast keeps only the low 8 bits.
     */
    public final int writeState(Level level, byte[] array, int n) {
        array[n] = (byte) this.stateC;
        ++n;
        array[n] = (byte) this.flags;
        ++n;
        return n;
    }

    public final int readState(Level level, byte[] array, int n) {
        // Bytes are sign-extended back to int, so a stored 200 reads back as -56; readState must
        // consume the same two slots writeState wrote.
        this.stateC = array[n];
        ++n;
        this.flags = array[n];
        ++n;
        return n;
    }

    public final void paint(Graphics graphics, int x, int y, int sprite, int frame, int part) {
        SpriteManager spriteManager = SpriteManager.getInstance();
        // A non-zero stateC hides the block entirely.
        if (this.stateC != 0) {
            return;
        }
        // When stateD is set, stateE replaces the part argument.
        if (this.stateD != 0) {
            part = this.stateE;
        }
        spriteManager.drawFrame(graphics, sprite, frame, part, x, y);
    }
}
