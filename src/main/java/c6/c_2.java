/*
 * Read-only wrapper that forwards getValue to the delegate it was built with.
 */
package c6;

import z5.b0_2;

public final class c_2<T>
	implements e_2<T> {

	public final e_2<T> a;

	public c_2(e_2<? extends T> delegate, b0_2 scope) {
		this.a = (e_2<T>) delegate;
	}

	@Override
	public T getValue() {

		return a.getValue();
	}
}
