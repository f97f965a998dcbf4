package ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.View;

import ui.widget.HoverItemTouchHelper;

import java.lang.ref.WeakReference;

public final class ViewAnimatorWrapper extends Object {

    /**
     * Weak so that a wrapper does not keep a view alive; every method first checks that the view
     * is still there.
     */
    public WeakReference<View> viewRef;


    /**
     * Sets the animation callbacks of the wrapped view, if it is still alive.
     */
    public ViewAnimatorWrapper listener(ViewAnimationCallbacks listener) {
        View focus = this.viewRef.get();
        if (focus == null) return this;
        applyListener(focus, listener);
        return this;
    }
    /**
     * Animates the alpha of the wrapped view, if it is still alive.
     */
    public ViewAnimatorWrapper alpha2(float alpha) {
        View focus = this.viewRef.get();
        if (focus == null) return this;
        focus.animate().alpha(alpha);
        return this;
    }

    /**
     * Cancels the running animation of the wrapped view, if it is still alive.
     */
    public void cancel2() {
        View focus = this.viewRef.get();
        if (focus == null) return ;
        focus.animate().cancel();
    }

    /**
     * Sets the animation duration of the wrapped view, if it is still alive.
     */
    public ViewAnimatorWrapper duration(long duration) {
        View focus = this.viewRef.get();
        if (focus == null) return this;
        focus.animate().setDuration(duration);
        return this;


    }

    /**
     * Forwards the animator events of the given view to the callbacks,
     * or removes the listener when no callbacks are given.
     */
    public final void applyListener(final View focus, final ViewAnimationCallbacks listener) {
        if (listener == null) {
            // Null clears any listener set earlier on the view's animator.
            focus.animate().setListener(null);
        } else {
            // Replaces any listener already on the view's animator. The callbacks receive the
            // view, not the Animator.
            focus.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    listener.onCancel(focus);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    listener.onEnd(focus);

                }

                @Override
                public void onAnimationStart(Animator animation) {
                    listener.onStart(focus);
                }
            });
        }
    }



    /**
     * Sets an update listener that invalidates the parent of the updater's
     * container on each frame, or removes it when no updater is given.
     */
    public ViewAnimatorWrapper updateListener( final ViewUpdater updater) {
        View focus = this.viewRef.get();
        if (focus == null) return this;

        ValueAnimator.AnimatorUpdateListener thisListener = null;
        // The updater must be a HoverItemTouchHelper.Updater whose container has a View parent, or
        // every frame throws.
        if (updater != null)
            thisListener = new ValueAnimator.AnimatorUpdateListener () {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ((View) ((HoverItemTouchHelper.Updater) updater).outer.container.getParent()).invalidate();
                }
            };
        // A null listener here clears an update listener set earlier.
        focus.animate().setUpdateListener(thisListener);

        return this;
    }

    /** begin the animation
     */
    public void start2() {
        // ViewPropertyAnimator starts pending changes on its own at the next frame; this starts
        // them at once.
        View focus = this.viewRef.get();
        if (focus == null) return ;
        focus.animate().start();
    }

    /**
     * Animates the Y translation of the wrapped view, if it is still alive.
     */
    public ViewAnimatorWrapper translationY2(float value) {
        View focus = this.viewRef.get();
        if (focus == null) return this;
        focus.animate().translationY(value);
        return this;
    }
    @SuppressLint("WrongConstant") public ViewAnimatorWrapper withLayer2() {
        View focus = this.viewRef.get();
        if (focus == null) return this;
        focus.animate().withLayer();
        return this;
    }

    /**
     * Only a weak reference is kept, so the caller decides how long the view lives.
     */
    public ViewAnimatorWrapper(View bInView) {
        this.viewRef = new WeakReference<>(bInView);
    }
}
