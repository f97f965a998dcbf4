/*
 * Holds one current value, stored as the d6.c_2.a marker when null, plus a counter that setValue
 * makes odd while an update is being finished and even again at its end.
 */
package c6;

import t.d_2;
import y1.n_2;

public final class f_2<T>
	extends d6.a_2<Object>
	implements b_2<T> {

	public int a;

	private volatile Object _state;

	@Override
	public T getValue() {
		n_2 nullSymbol = d6.c_2.a;
		Object obj = this._state;
		if (obj == nullSymbol)
			return null;
		return (T) obj;
	}

	public f_2(Object obj) {
		_state = obj;
	}

	@Override
	public boolean a(T t) {
		setValue(t);
		return true;
	}

	@Override
	public void setValue(T t) {
		if (t == null)
			t = (T) d6.c_2.a;
		int curSequence;
		update: {
			synchronized (this) {
				if (!d_2.b(this._state, t)) {
					_state = t;
					curSequence = this.a;
					// an even sequence starts a new update
					if ((curSequence & 1) == 0) {
						curSequence++;
						this.a = curSequence;
						break update;
					}
					// An odd counter means another setValue is mid-update. Adding 2 changes the
					// number that call waits on, so its closing loop rereads the counter once more
					// before making it even; for example, 1 becomes 3, then 4.
					this.a = curSequence + 2;
				}
				return;
			}
		}
		while (true) {
			synchronized (this) {
				int newSequence = this.a;
				if (newSequence == curSequence) {
					curSequence++;
					this.a = curSequence;
					break;
				}
				curSequence = newSequence;
			}
		}
	}
}
