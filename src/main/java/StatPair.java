/**
 * Two-value property bag with indexes 0 and 1; other indexes read 0 and writes to them are
 * ignored. getCount of 0 makes ObjectGroup.getCode resolve it through the first member, and copy
 * returns a new pair with both values zero.
 */
public final class StatPair
        implements PropertyBag {

    private int first;
    private int second;

    public final PropertyBag copy() {
        return new StatPair();
    }

    public final int getCount() {
        return 0;
    }

    public final int getValue(int i) {
        int n = 0;
        switch (i) {
            case 0:
                n = this.first;
                break;

            case 1:
                n = this.second;
                break;
        }
        return n;
    }

    public final void setValue(int i, int n) {
        switch (i) {
            case 0:
                this.first = n;
                break;

            case 1:
                this.second = n;
                break;
        }
    }

    public final int getSize() {
        return 2;
    }
}
