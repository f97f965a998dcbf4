/*
 * Steps an int and a float together from their start values to their end values, driving both from
 * one eased progress.
 */
package app.animation2;

import app.ui.Interpolator2;

public final class ColorAnimator extends BaseAnimator {
    public int current;
    public float currentFraction;
    public int startValue;
    public int endValue;
    public float startFraction;
    public float endFraction;

    public ColorAnimator(TimeInterpolator2 timeInterpolator2, int durationMs) {
        super(timeInterpolator2, durationMs);
    }

    /**
     * Returns true when progress moved this tick, and false when the animator is stopped or
     * already at 1.
     */
    public boolean tick() {
        if (!running) return false;
        if (progress < 1.0F) {
            progress += step;
            if (progress >= 1.0F) {
                progress = 1.0F;
                // The listener runs before current and currentFraction take their end values, so
                // it still sees the previous frame's values.
                if (finishListener != null) finishListener.onFinish();
                current = endValue;
                currentFraction = endFraction;
            } else {
                float v = interpolator.easeIn(progress);
                // Linear blend truncated toward zero: start 0, end 255 and v 0.5 give 127.
                current = (int) ((endValue - startValue) * v + startValue);
                currentFraction = Interpolator2.interpolate(endFraction, startFraction, v, startFraction);
            }
            return true;
        }
        return false;
    }

    public void reverse() {
        current = startValue;
        currentFraction = startFraction;
        // Leaves progress one step short of the end, so the following tick finishes the run and
        // snaps to the end values.
        progress = 1.0F - step;
        // Runs only if either channel differs from its end value; otherwise the animator stays
        // stopped.
        running = current != endValue || currentFraction != endFraction;
    }

    public void reset() {
        current = startValue;
        currentFraction = startFraction;
        progress = 0.0F;
        // Rewinds to the start values and starts only when there is distance left to cover.
        running = current != endValue || currentFraction != endFraction;
    }
}
