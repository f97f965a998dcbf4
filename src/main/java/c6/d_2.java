/*
 * Keeps values for replay in a ring array that starts at 2 slots and doubles, so a running long
 * position maps to a slot by masking with length minus one. Emitting with a nonzero replay count
 * stores the value and drops the oldest once more than that count are held. Entries of d6.b_2.a
 * are resumed afterwards, outside the lock.
 */
package c6;

import k5.i_2;

public final class d_2<T>
	extends d6.a_2<Object>
	implements a_2<T> {

	public final int a;
	public final int b;

	public Object[] c;
	public long d;
	public long e;
	public int f; // number of buffered values
	public int g;

	public d_2(int replay, int bufferCapacity, b6.a_2 onBufferOverflow) {
		this.a = replay;
		this.b = bufferCapacity;
	}

	// Index of the oldest buffered value
	public final long d() {
		return Math.min(e, d);
	}

	@Override
	public boolean a(T value) {
		m5.d_2[] resumes = d6.b_2.a;
		synchronized (this) {
			if (this.a != 0) {
				c(value);
				f++;
				if (f > this.a) {
					b();
				}
				e = d() + f;
			}
		}
		for (var resume : resumes) {
			if (resume == null)
				continue;
			resume.g(i_2.a);
		}
		return true;
	}

	// Drops the oldest buffered value
	public final void b() {
		Object[] buffer = this.c;
		t.d_2.c(buffer);
		buffer[(int) d() & buffer.length - 1] = null;
		f--;
		long newHead = d() + 1L;
		if (d < newHead) d = newHead;
		if (e < newHead) e = newHead;
	}

	public final void c(Object value) {
		int size = f + g;
		Object[] buffer = this.c;
		if (buffer == null) {
			buffer = e(null, 0, 2);
		} else if (size >= buffer.length) {
			buffer = e(buffer, size, buffer.length * 2);
		}
		// Finds the slot size positions past the head: head 5, size 2 and length 4 give 7 & 3 = 3.
		buffer[(int) (d() + size) & buffer.length - 1] = value;
	}

	/**
	 * Replaces the buffer with one of newSize, copying the first length values from the head on
	 */
	public final Object[] e(Object[] buffer, int length, int newSize) {
		if (!(newSize > 0)) {
			// Doubling a length of 2^30 wraps to a negative size and lands here.
			throw new IllegalStateException("Buffer size overflow".toString());
		}
		Object[] newArray = new Object[newSize];
		this.c = newArray;
		if (buffer == null) {
			return newArray;
		}
		long head = d();
		int i = 0;
		if (length > 0) {
			do {
				int next = i + 1;
				int buffIndex = (int) (((long) i) + head);
				// Each value keeps its logical position, remasked for the new size: with head 3,
				// growing from 2 to 4 slots moves old[1] to new[3] and old[0] to new[0].
				newArray[buffIndex & newSize - 1] = buffer[buffer.length - 1 & buffIndex];
				if (next >= length) {
					break;
				}
				i = next;
			} while (true);
			return newArray;
		}
		return newArray;
	}
}
