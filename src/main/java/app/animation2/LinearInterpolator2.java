/*
 * Identity mapping in both directions, used as the default when no interpolator is given.
 */
package app.animation2;

public final class LinearInterpolator2 implements Animator2.TimeInterpolator2 {
    @Override
    public float easeIn(float fraction) {
        return fraction;
    }

    @Override
    public float easeOut(float fraction) {
        return fraction;
    }
}
