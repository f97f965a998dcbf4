/*
 * Each call flips the sign of amplitude, so successive results alternate around 0 and shrink
 * toward 0 as fraction nears 1. easeIn and easeOut share this state.
 */
package app.animation2;

public final class OscillatingInterpolator implements Animator2.TimeInterpolator2 {
    public float amplitude = -0.9F;

    @Override
    public float easeIn(float fraction) {
        // The first call makes amplitude 0.9, so fraction 0 gives 0.45; the next call gives -0.45
        // at the same fraction.
        return 0.5F * (amplitude *= -1.0F) * (1.0F - (fraction * fraction * fraction));
    }

    @Override
    public float easeOut(float fraction) {
        return 0.5F * (amplitude *= -1.0F) * (1.0F - (fraction * fraction * fraction));
    }
}
