/**
 * Indexed int values that can be read, written, counted and copied.
 */
public interface PropertyBag {
	int getValue(int index);

	void setValue(int index, int value);

	int getCount();

	PropertyBag copy();

	int getSize();
}
