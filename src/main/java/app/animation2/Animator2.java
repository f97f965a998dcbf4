/*
 * Shared state for animations that step once per frame. Progress runs from 0 to 1, subclasses
 * advance it on each tick, and the interpolator maps it to the output value.
 */
package app.animation2;

public abstract class Animator2 {
    /**
     * Frame rate that every animator uses to turn millisecond durations into per-tick steps; a
     * change only affects steps computed after it.
     */
    public static float fps = 60.0F;
    public boolean running = false;
    public float progress = 0.0F;
    public boolean inProgress = false;
    public TimeInterpolator2 interpolator;
    public OnFinishListener finishListener;

    public Animator2(TimeInterpolator2 timeInterpolator2) {
        // A null argument falls back to LinearInterpolator2.
        interpolator = timeInterpolator2 == null ? new LinearInterpolator2() : timeInterpolator2;
    }

    public boolean isInProgress() {
        // Recomputed on each call and true only strictly between 0 and 1, so a run resting at
        // either end is not in progress.
        inProgress = progress > 0.0F && progress < 1.0F;
        return inProgress;
    }

    public interface OnFinishListener {
        void onFinish();
    }

    public interface TimeInterpolator2 {
        float easeIn(float fraction);

        float easeOut(float fraction);
    }
}
