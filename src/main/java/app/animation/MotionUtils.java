package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * Utilities for handling animations.
 */
public class MotionUtils {

  /**
   * Linearly interpolates between two values, based on an input {@code fraction}.
   */
  public static float lerp(float startValue, float endValue, float fraction) {
    return startValue + (fraction * (endValue - startValue));
  }

  /**
   * Linearly interpolates between two values, based on an input {@code value} located between the
   * {@code start} and {@code end} values. For example, if value is 0.5, start is 0, and end is 1,
   * then the output will be 0.5. If value is 2, start is 1, and end is 3, then the output will be 2.
   * Input values that are outside the range of [start, end] are clamped, such that if value is -1,
   * start is 0, and end is 1 then the output will be 0.
   */
  public static float lerpInRange(float startOutValue, float endOutValue,
                                  float startInValue, float endInValue,
                                  float value) {
    if (value < startInValue) {
      return startOutValue;
    }
    if (value > endInValue) {
      return endOutValue;
    }
    return lerp(startOutValue, endOutValue,
        (value - startInValue) / (endInValue - startInValue));
  }

  /**
   * Interpolates between two int values, based on an input {@code fraction}. The interpolated
   * offset from {@code startValue} is rounded to an int.
   */
  public static int lerpInt(int startValue, int endValue, float fraction) {
    return Math.round(fraction * (endValue - startValue)) + startValue;
  }

  public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
  public static final TimeInterpolator easeInInterpolator = new FastOutLinearInInterpolator();
  public static final TimeInterpolator easeOutInterpolator = new LinearOutSlowInInterpolator();
  public static final TimeInterpolator easeInOutInterpolator = new FastOutSlowInInterpolator();
  public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();
}
