/*
 * Steps an int from startValue to endValue with the default linear interpolator, and also exposes
 * the eased fraction.
 */
package app.animation2;

public class StepIntAnimator extends BaseAnimator {
    public int value;
    public float fraction;
    public int startValue;
    public int endValue;

    public StepIntAnimator(int durationMs) {
        super(durationMs);
    }

    public boolean tick() {
        if (!running) return false;
        if (progress < 1.0F) {
            progress += step;
            if (progress >= 1.0F) {
                progress = 1.0F;
                fraction = 1.0F;
                // Value and fraction take their end values before the listener runs, so the
                // listener sees the final state.
                value = endValue;
                if (finishListener != null) finishListener.onFinish();
            } else {
                fraction = interpolator.easeIn(progress);
                // Truncates toward zero, so start 0, end 10 and fraction 0.55 give 5.
                value = (int) ((endValue - startValue) * fraction + startValue);
            }
            return true;
        }
        return false;
    }

    /**
     * Stops where it is; value keeps its last step.
     */
    public void release() {
        running = false;
    }

    /**
     * Clears the range and leaves the animator stopped; startValue, endValue and running must be
     * set before the next tick moves anything.
     */
    public void reset() {
        value = 0;
        endValue = 0;
        startValue = 0;
        fraction = 0.0F;
        progress = 0.0F;
        running = false;
    }
}
