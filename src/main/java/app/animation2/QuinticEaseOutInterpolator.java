/*
 * Maps fraction f to (f-1)^5 + 1, which starts fast and finishes slowly: 0 gives 0, 0.5 gives
 * 0.96875 and 1 gives 1. Both directions use the same curve.
 */
package app.animation2;

public final class QuinticEaseOutInterpolator implements Animator2.TimeInterpolator2 {
    @Override
    public float easeIn(float fraction) {
        float f = fraction - 1.0F;
        return f * (f * (f * (f * f)) ) + 1.0F;
    }

    @Override
    public float easeOut(float fraction) {
        float f = fraction - 1.0F;
        return f * (f * (f * (f * f)) ) + 1.0F;
    }
}
