/*
 * Adds a single per-tick step derived from a millisecond duration at the shared frame rate.
 */
package app.animation2;

public abstract class BaseAnimator extends Animator2 {
    public float step = 0.1F;

    public BaseAnimator(int durationMs) {
        super(null);
        setDuration(durationMs);
    }

    public BaseAnimator(TimeInterpolator2 timeInterpolator2, int durationMs) {
        super(timeInterpolator2);
        setDuration(durationMs);
    }

    public void setDuration(int durationMs) {
        // At 60 fps a frame is about 16.7 ms, so 500 ms gives 30 ticks and a step of 1/30. A zero
        // duration makes the step infinite, so the run finishes on the first tick.
        float frameMs = 1000.0F / fps;
        step = 1.0F / (durationMs / frameMs);
    }
}
