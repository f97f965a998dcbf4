/*
 * Steps a float from 0 to 1 at a fixed rate; value holds the eased progress.
 */
package app.animation2;

public final class FloatAnimator extends BaseAnimator {
    public float value;

    public FloatAnimator(int duration) {
        super(duration);
    }

    public FloatAnimator(TimeInterpolator2 timeInterpolator2, int duration) {
        super(timeInterpolator2, duration);
    }

    public boolean tick() {
        if (!running) return false;
        if (progress < 1.0F) {
            progress += step;
            if (progress >= 1.0F) {
                progress = 1.0F;
                // The listener runs before value takes its final easeIn(1) reading.
                if (finishListener != null) finishListener.onFinish();
                value = interpolator.easeIn(progress);
            } else {
                value = interpolator.easeIn(progress);
            }
            return true;
        }
        return false;
    }

    /**
     * Restarts right away from 0, so the next tick already moves the value.
     */
    public void reset() {
        value = 0.0F;
        progress = 0.0F;
        running = true;
    }
}
