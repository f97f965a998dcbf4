/*
 * A growable int array with a kind tag chosen by the constructor. add appends with half-size
 * growth. set writes at any index inside the array and raises size only to that index.
 */
package text.buffer;

import app.ui.Options;

import java.util.Arrays;

public class IntList {
    public final int kind;
    public int[] data;
    public int size;

    /**
     * The initial capacity must be non-negative or the array allocation throws
     * NegativeArraySizeException.
     */
    public IntList(int i) {
        kind = 0;
        size = 0;
        data = new int[i];
    }

    public void ensureCapacity(int minCapacity) {
        int oldCapacity = data.length;
        if (minCapacity - oldCapacity > 0) {
            int newCapacity = oldCapacity + (oldCapacity >> 1);
            if (newCapacity - minCapacity < 0)
                newCapacity = minCapacity;
            data = Arrays.copyOf(data, newCapacity);
        }
    }

    public void add(int value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    @Override
    public String toString() {
        // For kind 0 the whole backing array is printed, including slots beyond size.
        switch (kind) {
            case 0:
                return "IntList{" +
                        "data=" + Arrays.toString(data) +
                        ", size=" + size +
                        '}';
            default:
                return super.toString();
        }
    }

    /**
     * Channel count 2 gets 25 slots and any other count gets 12; the count is kept as kind, so
     * toString falls back to Object's form unless it is 0.
     */
    public IntList(int channelCount, Options options) {
        kind = channelCount;
        if (channelCount != 2) {
            data = new int[12];
            return;
        }
        data = data = new int[25];
    }

    /**
     * Does not grow the array, so an index at or past data.length throws. Size becomes index, not
     * index+1: set(3, v) on an empty list gives size 3 with v sitting at position size.
     */
    public void set(int index, int value) {
        data[index] = value;
        if (index > size) {
            size = index;
        }
    }
}
