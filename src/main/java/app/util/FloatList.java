package app.util;

/** A resizable, ordered array of floats which allows direct access to the underlying array.
 *
 */
public final class FloatList {

	/**
	 * Public for direct access. Only the first size entries are live, and slots from size on may
	 * hold stale values.
	 */
	public float[] items;
	public int size;

	/** Creates an ordered array with the default capacity. */
	public FloatList () {
		items = new float[16];
	}

	/** Adds the specified value to the end of the array. */
	public final void add (float value) {
		var items = this.items;
		int sizePlusOne = size + 1;
		if (sizePlusOne > items.length) {
			// Growth only happens when the array is full, so size equals its length. A size of 16
			// grows to 28, and small sizes grow to 8.
			int newCapacity = Math.max(8, (int)((float)size * 1.75f));
			items = new float[newCapacity];
			System.arraycopy(this.items, 0, items, 0, Math.min(size, newCapacity));
			this.items = items;
		}
		items[size] = value;
		size = sizePlusOne;
	}

	/** Adds the specified values to the end of the array. */
	public final void addAll (FloatList array, int offset, int length) {
		// Checked against the source's size, not its capacity, so the source's stale tail slots
		// are never copied.
		if (offset + length > array.size) throw new IllegalArgumentException(
			"offset + length must be <= size: " + offset + " + " + length + " <= " + array.size);
		addAllArray(array.items, offset, length);
	}

	/** Adds the specified values to the end of the array. */
	public final void addAllArray (final float[] array, final int offset, final int length) {
		float[] items = this.items;
		int sizePlusLength = size + length;
		if (sizePlusLength > items.length) {
			// Never less than the needed size: 10 plus 20 grows to 30, and 40 plus 5 grows to 70.
			int newCapacity = Math.max(Math.max(8, sizePlusLength), (int)((float)size * 1.75f));
			items = new float[newCapacity];
			System.arraycopy(this.items, 0, items, 0, Math.min(size, newCapacity));
			this.items = items;
		}
		System.arraycopy(array, offset, items, size, length);
		size += length;
	}

	/** Returns the first value. */
	public final float first () {
		if (size == 0) throw new IllegalStateException("Array is empty.");
		return items[0];
	}

	/** Returns the value at the specified index.
	 *
	 * @throws IndexOutOfBoundsException if {@code index >= size}. */
	public final float get (int index) {
		// A negative index fails at the array access with ArrayIndexOutOfBoundsException.
		if (index >= size) throw new IndexOutOfBoundsException("index can't be >= size: " + index + " >= " + size);
		return items[index];
	}

	@Override
	public final boolean equals (Object object) {
		if (object == this) return true;
		if (!(object instanceof FloatList)) return false;
		FloatList array = (FloatList)object;
		int n = size;
		if (n != array.size) return false;
		float[] items1 = items;
		float[] items2 = array.items;
		// Float comparison, so NaN never matches and 0.0 matches -0.0.
		for (int i = 0; i < n; i++)
			if (items1[i] != items2[i]) return false;
		return true;
	}

	/** Removes from this list all of the elements whose index is between {@code start}, inclusive and {@code end}, inclusive. Shifts
	 * all greater elements down by (end - start) + 1 places.
	 * @param start the starting index to be removed, inclusive
	 * @param end the ending index to be removed, inclusive
	 * @throws IndexOutOfBoundsException if {@code end >= size} or {@code start > end}. */
	public final void removeRange (int start, int end) {
		int size = this.size;
		if (end >= size) throw new IndexOutOfBoundsException("end can't be >= size: " + end + " >= " + size);
		if (start > end) throw new IndexOutOfBoundsException("start can't be > end: " + start + " > " + end);
		int count = end - start + 1;
		var items = this.items;
		// Shifts the tail down over the removed range. With size 10, removing 2..4 moves five
		// values to index 2 and leaves size 7.
		System.arraycopy(items, start + count, items, start, size - start - count);
		this.size = size - count;
	}

	/** Reduces the size of the array to the specified size. If the array is already smaller than the specified size, no action is
	 * taken.
	 * @throws IllegalArgumentException if the new size is negative. */
	public final void truncate (int newSize) {
		if (newSize < 0) throw new IllegalArgumentException("newSize must be >= 0: " + newSize);
		// Capacity and the values past the new size are left in place.
		if (size > newSize) {
			size = newSize;
		}
	}

	@Override
	public final int hashCode() {
		float[] arr = items;
		int m = size, result = 1;
		// Only live entries count, hashed by their raw bit patterns.
		for (int i = 0; i < m; i++) {
			float item = arr[i];
			int elementHash = Float.floatToRawIntBits(item);
			result = 31 * result + elementHash;
		}
		return result;
	}

	/** Returns a string representation of this array. */
	@Override
	public final String toString () {
		int size = this.size;
		if (size == 0) return "[]";
		var items = this.items;
		StringBuilder buffer = new StringBuilder(32);
		buffer.append('[');
		buffer.append(items[0]);
		for (int i = 1; i < size; i++) {
			buffer.append(", ");
			buffer.append(items[i]);
		}
		buffer.append(']');
		return buffer.toString();
	}
}
