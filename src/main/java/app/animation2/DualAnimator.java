/*
 * Drives two independent 0-to-1 channels, each playing forward with one step and backward with
 * another. Each channel maps its progress through the shared interpolator and reports its end
 * points to one listener. playForward and restoreOrFinish control the first channel, while the
 * second is steered through its public flags and resetSecond. tick advances both channels once per
 * frame.
 */
package app.animation2;

public final class DualAnimator extends Animator2 {
    public float value;
    public float secondValue;
    public float secondProgress = 0.0F;
    public float stepIn = 0.1F;
    public float stepOut = 0.1F;
    public DualAnimatorListener listener;
    public float secondStepIn = 0.1F;
    public float secondStepOut = 0.1F;
    /**
     * The second channel moves only while this is true; resetSecond clears it.
     */
    public boolean secondActive = false;
    public boolean forward = false;
    public boolean secondForward = false;
    public boolean oneShot = false;
    public boolean secondOneShot = false;

    /**
     * The four int arguments are durations in milliseconds, and each one becomes a per-tick step
     * as in BaseAnimator.setDuration.
     */
    public DualAnimator(TimeInterpolator2 timeInterpolator2, int stepIn, int stepOut, int secondStepIn, int secondStepOut) {
        super(timeInterpolator2);
        float frameMs = 1000.0F / fps;
        this.stepIn = 1.0F / (stepIn / frameMs);
        this.stepOut = 1.0F / (stepOut / frameMs);
        this.secondStepIn = 1.0F / (secondStepIn / frameMs);
        this.secondStepOut = 1.0F / (secondStepOut / frameMs);
    }

    /**
     * Advances both channels by one step and returns true if either one reported motion. The
     * second channel's final tick in either direction counts as motion only when secondOneShot
     * turns it around.
     */
    public boolean tick() {
        boolean animating = false;
        if (this.forward) {
            if (running) {
                if (progress < 1.0F) {
                    progress += stepIn;
                    animating = true;
                    if (progress >= 1.0F) {
                        progress = 1.0F;
                        value = 1.0F;
                        if (listener != null) listener.onFinishForward();
                        // A one-shot run turns around on the tick it arrives, so later ticks play
                        // it back down to 0.
                        if (oneShot) forward = false;
                    }
                    // Value follows easeIn on every forward tick, including the one that finishes.
                    value = interpolator.easeIn(progress);
                } else if (oneShot) {
                    animating = true;
                    forward = false;
                }
            }
        } else if (running && progress > 0.0F) {
            progress -= stepOut;
            animating = true;
            if (progress <= 0.0F) {
                progress = 0.0F;
                if (listener != null) listener.onFinish();
            }
            value = interpolator.easeOut(progress);
        }
        // Mirrors the first channel with its own steps and flags. At the ends it sets secondValue
        // to exactly 1 or 0 instead of interpolating.
        if (this.secondForward) {
            if (secondActive) {
                if (secondProgress < 1.0F) {
                    secondProgress += secondStepIn;
                    if (secondProgress >= 1.0F) {
                        secondProgress = 1.0F;
                        secondValue = 1.0F;
                        if (listener != null) listener.onFinishSecondForward();
                        if (secondOneShot) {
                            animating = true;
                            secondForward = false;
                        }
                    } else {
                        animating = true;
                        secondValue = interpolator.easeIn(secondProgress);
                    }
                } else if (secondOneShot) {
                    animating = true;
                    secondForward = false;
                }
            }
        } else if (secondActive && secondProgress > 0.0F) {
            secondProgress -= secondStepOut;
            if (secondProgress <= 0.0F) {
                secondProgress = 0.0F;
                // The second channel uses onFinishBackward when it reaches 0; the first channel
                // uses onFinish.
                if (listener != null) listener.onFinishBackward();
                secondValue = 0.0F;
            } else {
                animating = true;
                secondValue = interpolator.easeOut(secondProgress);
            }
        }
        return animating;
    }

    /**
     * Rewinds and stops only the first channel; the second keeps its state until resetSecond.
     */
    public void reset() {
        value = 0.0F;
        progress = 0.0F;
        running = false;
        forward = false;
    }

    /**
     * Always restarts from 0. With once set, the run turns back by itself after reaching 1.
     */
    public void playForward(boolean once) {
        reset();
        forward = true;
        oneShot = once;
        running = true;
    }

    /**
     * True when the first channel has reached its forward end.
     */
    public boolean isFinished() {
        return progress >= 1;
    }

    /**
     * With play set, the first channel first takes over the second channel's position. It then
     * plays backward, unless once is set and the end is not reached yet; in that case the forward
     * run continues and oneShot turns it around on arrival.
     */
    public void restoreOrFinish(boolean once, boolean play) {
        if (play) {
            progress = secondProgress;
            value = secondValue;
        }
        oneShot = once;
        if (!once || isFinished()) {
            running = true;
            forward = false;
        }
    }

    public void resetSecond() {
        secondValue = secondProgress = 0.0F;
        secondActive = false;
        secondForward = false;
    }

    /**
     * The inherited onFinish reports the first channel back at 0. The other three report the first
     * channel reaching 1, the second reaching 0 and the second reaching 1.
     */
    public interface DualAnimatorListener extends Animator2.OnFinishListener {
        void onFinishForward();

        void onFinishBackward();

        void onFinishSecondForward();
    }
}
