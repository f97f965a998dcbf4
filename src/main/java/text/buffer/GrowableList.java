/*
 * A list backed by an Object array that grows by half its size. clear and truncate only lower size
 * and leave the array contents in place, so peekNext can still return the element just past the
 * end. get returns null for an out-of-range index instead of throwing.
 */
package text.buffer;


import java.util.AbstractList;
import java.util.Arrays;

public class GrowableList<E> extends AbstractList<E> {
    public static final Object[] EMPTY = {};
    public int size;
    public Object[] elements;

    /**
     * Capacity 0 shares the EMPTY array; the first add then grows it to exactly one slot because
     * the half-size growth of 0 is 0.
     */
    public GrowableList(int initial) {
        if (initial > 0) {
            this.elements = new Object[initial];
        } else if (initial == 0) {
            this.elements = EMPTY;
        } else {
            throw new IllegalArgumentException("Illegal Capacity: " + initial);
        }
    }

    public void ensureCapacity(int minCapacity) {
        // modCount is bumped on every call, even when no growth happens, so each add counts as a
        // structural change for AbstractList iterators.
        modCount++;
        int oldCapacity = elements.length;
        if (minCapacity - oldCapacity > 0) {
            int newCapacity = oldCapacity + (oldCapacity >> 1);
            if (newCapacity - minCapacity < 0)
                newCapacity = minCapacity;
            elements = Arrays.copyOf(elements, newCapacity);
        }
    }

    @Override
    public boolean add(E value) {
        ensureCapacity(size + 1);
        elements[size++] = value;
        return true;
    }

    @Override
    public void clear() {
        size = 0;
    }

    /**
     * Only shrinks; a size at or above the current size is ignored and never extends the list.
     */
    public void truncate(int size) {
        if (size >= this.size) return;
        this.size = size;
    }

    @Override
    public E get(int index) {
        if (index < size && index >= 0) {
            return (E) elements[index];
        }
        return null;
    }

    /**
     * Returns the slot at index size, which after truncate or clear is the first dropped element,
     * or null if that slot was never filled or the array is full.
     */
    public E peekNext() {
        if (size < elements.length && size >= 0) {
            return (E) elements[size];
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public int size() {
        return size;
    }
}
