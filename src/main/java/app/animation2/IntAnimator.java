/*
 * Animates an int between startValue and endValue, going forward with stepIn and back with
 * stepOut. Each tick maps progress through the interpolator and truncates the result. reset starts
 * a forward run, finishOrRestart sends it back, and tick is called once per frame.
 */
package app.animation2;

public final class IntAnimator extends Animator2 {
    public int value;
    public int startValue;
    public int endValue;
    /**
     * Until setDuration is called, each direction takes ten ticks.
     */
    public float stepIn = 0.1F;
    public float stepOut = 0.1F;
    public boolean forward = false;
    public boolean oneShot = false;

    public IntAnimator() {
        super(null);
    }

    public boolean tick() {
        if (forward) {
            if (running) {
                if (progress < 1.0F) {
                    progress += stepIn;
                    if (progress > 1.0F) {
                        progress = 1.0F;
                        value = endValue;
                        // A one-shot run turns around on the tick it arrives and then plays back
                        // down.
                        if (oneShot) forward = false;
                    }
                    float v = interpolator.easeIn(progress);
                    // Truncates toward zero: start 20, end 10 and v 0.25 give 17.5, which is
                    // stored as 17.
                    value = (int) ((endValue - startValue) * v + startValue);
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
            float v = interpolator.easeOut(progress);
            value = (int) ((endValue - startValue) * v + startValue);
            return true;
        }
        // False when stopped, when resting at 0 going backward, or when a forward run that is not
        // one-shot has completed.
        return false;
    }

    public void reset() {
        progress = 0.0F;
        value = startValue;
        running = true;
        forward = true;
        oneShot = false;
    }

    /**
     * Plays backward now, unless once is set and the forward run has not reached 1; in that case
     * oneShot turns it around on arrival.
     */
    public void finishOrRestart(boolean once) {
        oneShot = once;
        if (!once || progress >= 1.0F) {
            running = true;
            forward = false;
        }
    }

    /**
     * Takes a millisecond duration for each direction and converts it as BaseAnimator.setDuration
     * does.
     */
    public void setDuration(int durationIn, int durationOut) {
        float frameMs = 1000.0F / fps;
        stepIn = 1.0F / (durationIn / frameMs);
        stepOut = 1.0F / (durationOut / frameMs);
    }

    public void setRange(int start, int end) {
        value = startValue = start;
        endValue = end;
    }
}
