/*
 * Blends two packed ARGB ints for color animations. Each RGB channel is raised to the power 2.2,
 * interpolated linearly, then raised back by 1/2.2, while alpha is interpolated directly. The
 * evaluator keeps no state, so the shared instance can be reused by any animator.
 */
package app.animation;

import android.animation.TypeEvaluator;

/**
 * {@link TypeEvaluator} for ARGB colors. Evaluates the RGB color components using
 * gamma 2.2 interpolation, instead of the typical linear interpolation.
 */
public class ColorEvaluator implements TypeEvaluator {

  private static final double POWER_VALUE = 2.2;
  public static final ColorEvaluator instance = new ColorEvaluator();

  @Override
  public Object evaluate(float fraction, Object startValue, Object endValue) {
    int startInt = (Integer) startValue;
    float startA = ((startInt >> 24) & 0xff) / 255.0f;
    float startR = (float) Math.pow(((startInt >> 16) & 0xff) / 255.0f, POWER_VALUE);
    float startG = (float) Math.pow(((startInt >> 8) & 0xff) / 255.0f, POWER_VALUE);
    float startB = (float) Math.pow((startInt & 0xff) / 255.0f, POWER_VALUE);

    int endInt = (Integer) endValue;
    float endA = ((endInt >> 24) & 0xff) / 255.0f;
    float endR = (float) Math.pow(((endInt >> 16) & 0xff) / 255.0f, POWER_VALUE);
    float endG = (float) Math.pow(((endInt >> 8) & 0xff) / 255.0f, POWER_VALUE);
    float endB = (float) Math.pow((endInt & 0xff) / 255.0f, POWER_VALUE);

    // Linear interpolation the end point.
    float a = MotionUtils.lerp(startA, endA, fraction);
    float r = MotionUtils.lerp(startR, endR, fraction);
    float g = MotionUtils.lerp(startG, endG, fraction);
    float b = MotionUtils.lerp(startB, endB, fraction);

    a = a * 255.0f;
    // The inverse power keeps midpoints brighter than a plain average: halfway from black to
    // white, red goes from 0 to 1, lerps to 0.5, and 0.5^(1/2.2)*255 rounds to 186 rather than
    // 128.
    r = (float) Math.pow(r, 1.0 / POWER_VALUE) * 255.0f;
    g = (float) Math.pow(g, 1.0 / POWER_VALUE) * 255.0f;
    b = (float) Math.pow(b, 1.0 / POWER_VALUE) * 255.0f;

    return Math.round(a) << 24 | Math.round(r) << 16 | Math.round(g) << 8 | Math.round(b);
  }
}
