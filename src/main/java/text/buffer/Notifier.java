/*
 * Forwards start and stop events to a single listener and tracks an open flag. start sets open
 * after the listener returns; stop clears it only when autoClose is set, so an exception from the
 * listener leaves the flag unchanged.
 */
package text.buffer;

/**
 * The self-bounded type parameter makes the listener and the source passed to it the same type.
 */
public class Notifier<T extends Notifier.Listener<T>> {
    public T target;
    public boolean open = false;
    public boolean autoClose = false;

    public Notifier(T target) {
        this.target = target;
    }

    public Notifier(T target, boolean autoClose) {
        this.target = target;
        this.autoClose = autoClose;
    }

    public void start(T source) {
        target.onStart(source);
        open = true;
    }

    public void stop(T source) {
        target.onStop(source);
        if (autoClose) {
            open = false;
        }
    }

    public static interface Listener<T> {
        public void onStart(T self);

        public void onStop(T self);

        public void onChange(T self);
    }
}
