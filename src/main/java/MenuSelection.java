// Entries flagged 0 can be selected; the cursor skips entries flagged 1.
public final class MenuSelection {
    /**
     * Index of the highlighted entry; both constructors start it at 0.
     */
    private int current;
    private byte[] flags;
    /**
     * Stored at construction and only read back by getOffset.
     */
    private int offset;

    public MenuSelection(int size, int currentPosition) {
        init(size, 0, 0);
    }

    private void init(int size, int currentPosition, int offset) {
        current = currentPosition;
        // A new array with one flag per entry, every entry enabled.
        flags = new byte[size];
        for (int i = 0; i < size; i++) {
            flags[i] = 0;
        }
        this.offset = offset;
    }

    public MenuSelection(int size, int currentPosition, int offset) {
        init(size, 0, offset);
    }

    public final void enable(int index) {
        flags[index] = 0;
    }

    public final void disable(int index) {
        flags[index] = 1;
    }

    /**
     * If every entry is disabled, current stays where it was.
     */
    public final void selectFirst() {
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == 0) {
                current = i;
                return;
            }
        }
    }

    // Moves forward to the next selectable entry, wrapping around.
    public final void selectNext() {
        // At most flags.length steps are taken, so with all entries disabled the loop stops back
        // at the starting index instead of spinning.
        int i = 0;
        while (true) {
            if (i >= flags.length) {
                return;
            }
            current++;
            if (current >= flags.length) {
                current -= flags.length;
            }
            if (flags[current] == 0) {
                return;
            } else {
                i++;
            }
        }
    }

    // Moves back to the previous selectable entry, wrapping around.
    public final void selectPrevious() {
        // Bounded the same way as selectNext, so a fully disabled menu ends where it started.
        for (int i = 0; i < flags.length; i++) {
            current--;
            if (current < 0) {
                current += flags.length;
            }
            if (flags[current] == 0) {
                return;
            }
        }
    }

    public final int size() {
        return flags.length;
    }

    public final int countEnabled() {
        int count = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == 0) {
                count++;
            }
        }
        return count;
    }

    public final int getCurrent() {
        return current;
    }

    // Returns the index of the selectable entry with the given rank, or -1.
    public final int indexOfEnabled(int freeIndex) {
        // Starts at -1 so that rank 0 is the first enabled entry; flags {1,0,0} with freeIndex 1
        // return 2.
        int freeCount = -1;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == 0) {
                freeCount++;
            }
            if (freeCount >= freeIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives current's rank among the enabled entries, the inverse of indexOfEnabled when current
     * is enabled.
     */
    public final int countEnabledBeforeCurrent() {
        int count = 0;
        for (int i = 0; i < current; i++) {
            if (flags[i] == 0) {
                count++;
            }
        }
        return count;
    }

    public final int getOffset() {
        return offset;
    }
}
