/**
 * A growable list of ints in values, where only the first size entries count and capacity grows in
 * steps of 20. Indexes outside the current range make inserts and removals do nothing.
 */
public final class IntList {

	public int[] values = null;

	private int capacity;
	public  int size;

	private void insertAt(int value, int index) {
		if (index < 0 || index > size) {
			return;
		}
		insertGap(1, index);
		values[index] = value;
	}

	/**
	 * Inserts before the first element not smaller than value. A list built only through addUnique
	 * therefore stays ascending with no duplicates; append does not keep that order.
	 */
	public final boolean addUnique(int value) {
		int index = 0;
		while (index < size) {
			if (values[index] < value) {
				index++;
			} else {
				if (values[index] == value) {
					return false;
				}
				break;
			}
		}
		insertAt(value, index);
		return true;
	}

	public final void append(int value) {
		insertAt(value, size);
	}

	/**
	 * Takes the count first: removeRange(2, 1) on five values moves entries 3 and 4 down to 1 and
	 * 2 and leaves size 3.
	 */
	public final void removeRange(int count, int index) {
		int size = this.size;
		if (count <= 0 || index < 0 || index > size - count) {
			return;
		}
		System.arraycopy(values, index + count, values, index, size - index - count);
		this.size = size - count;
	}

	/**
	 * Entries in the opened gap keep their old values until the caller writes them. Starting from
	 * an empty list, insertGap(1, 0) makes capacity 20.
	 */
	public final void insertGap(int count, int index) {
		int size = this.size;
		if (index < 0 || index > size) {
			return;
		}
		int needed = size + count;
		if (capacity < needed) {
			while (capacity < needed) {
				capacity += 20;
			}
			int[] grown = new int[capacity];
			if (values != null) {
				System.arraycopy(values, 0, grown, 0, this.size);
			}
			values = grown;
		}
		System.arraycopy(values, index, values, index + count, size - index);
		this.size = size + count;
	}

	public final int indexOf(int value) {
		for (int i = 0; i < size; i++) {
			if (value == values[i]) {
				return i;
			}
		}
		return -1;
	}
}
