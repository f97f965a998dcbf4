/*
 * Moves a float from startValue to endValue in fixed steps, exposing both the eased fraction and
 * the resulting position.
 */
package app.animation2;

import app.ui.Interpolator2;

public final class PointAnimator extends BaseAnimator {
    public float fraction;
    public float current;
    public float startValue;
    public float endValue;

    public PointAnimator(int duration) {
        super(duration);
    }

    public PointAnimator(TimeInterpolator2 timeInterpolator2, int duration) {
        super(timeInterpolator2, duration);
    }

    public boolean tick() {
        if (!running) return false;
        if (progress < 1.0F) {
            progress += step;
            if (progress >= 1.0F) {
                progress = 1.0F;
                // The listener runs before fraction and current take their end values.
                if (finishListener != null) finishListener.onFinish();
                fraction = 1.0F;
                current = endValue;
            } else {
                fraction = interpolator.easeIn(progress);
                // Once 1 is reached, current snaps to endValue without the interpolator.
                current = Interpolator2.interpolate(endValue, startValue, fraction, startValue);
            }
            return true;
        }
        return false;
    }

    /**
     * Places the point at start without starting a run; reset or running must start it.
     */
    public void setRange(float start, float end) {
        current = startValue = start;
        endValue = end;
    }

    public void reset() {
        // Starts from wherever current is now, so changing endValue and calling reset mid-run
        // retargets the point without a jump.
        startValue = current;
        fraction = 0.0F;
        progress = 0.0F;
        running = true;
    }
}
