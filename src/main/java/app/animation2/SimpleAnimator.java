/*
 * Animates a float from 0 to 1 and back, going forward with stepIn and backward with stepOut;
 * value is the eased progress. playForward or reset starts a run, finishOrRestart sends it back,
 * and tick is called once per frame.
 */
package app.animation2;

public final class SimpleAnimator extends Animator2 {
    public float value;
    public float stepIn = 0.1F;
    public float stepOut = 0.1F;
    public boolean forward = false;
    public boolean oneShot = false;

    /**
     * The int arguments are durations in milliseconds.
     */
    public SimpleAnimator(TimeInterpolator2 timeInterpolator2, int stepIn, int stepOut) {
        super(timeInterpolator2);
        setDuration(stepIn, stepOut);
    }

    /**
     * Without durations, each direction takes ten ticks.
     */
    public SimpleAnimator() {
        super(null);
    }

    public boolean tick() {
        if (forward) {
            if (running) {
                if (progress < 1.0F) {
                    progress += stepIn;
                    if (progress > 1.0F) {
                        progress = 1.0F;
                        value = 1.0F;
                        // A one-shot run turns around on the tick it arrives and then plays back
                        // down.
                        if (oneShot) forward = false;
                    }
                    value = interpolator.easeIn(progress);
                    return true;
                }
                // Reached when the last step landed exactly on 1, which skips the clamp above, so
                // the direction flips here one tick later.
                if (oneShot) {
                    forward = false;
                    return true;
                }
            }
        } else if (running && progress > 0.0F) {
            progress -= stepOut;
            if (progress < 0.0F) {
                progress = 0.0F;
                if (finishListener != null) finishListener.onFinish();
            }
            // Backward ticks use easeOut, so value moves from easeOut(1) down to easeOut(0).
            value = interpolator.easeOut(progress);
            return true;
        }
        return false;
    }

    /**
     * Does not rewind: a run that stopped midway or is heading back turns forward from its current
     * progress.
     */
    public void playForward(boolean once) {
        running = true;
        forward = true;
        oneShot = once;
    }

    /**
     * True once the run is back at 0, unlike DualAnimator.isFinished, which tests the forward end.
     */
    public boolean isFinished() {
        return progress <= 0;
    }

    public void finishOrRestart(boolean once) {
        oneShot = once;
        // Plays backward now, unless once is set and the forward run has not reached 1; in that
        // case oneShot turns it around on arrival.
        if (!once || progress >= 1.0F) {
            running = true;
            forward = false;
        }
    }

    public void reset() {
        value = 0.0F;
        progress = 0.0F;
        // Starts a forward run from 0 that is not one-shot.
        playForward(false);
    }

    public void setDuration(int durationIn, int durationOut) {
        float frameMs = 1000.0F / fps;
        stepIn = 1.0F / (durationIn / frameMs);
        stepOut = 1.0F / (durationOut / frameMs);
    }
}
