/*
 * Slides a TabLayout indicator from one tab's bounds to the next, moving its left and right edges
 * along different curves so that it stretches and then shrinks. Both curves are 0 at fraction 0
 * and 1 at fraction 1, so the indicator starts and ends exactly on a tab.
 */
package app.tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.tabs.TabIndicatorInterpolator;
import com.google.android.material.tabs.TabLayout;

import app.animation.MotionUtils;

public class SlideTabIndicator extends TabIndicatorInterpolator {

    /**
     * Computes 1 - cos(f·π/2), which is slow at first; f = 0.5 gives about 0.293, while the sine
     * curve used beside it gives about 0.707.
     */
    public static float easeIn(float f) {
        return (float) (1.0 - Math.cos(f * Math.PI / 2.0));
    }


    @Override
    public void updateIndicatorForOffset(TabLayout layout, View tabStart, View tabEnd, float fraction, Drawable tabIndicator) {
        final RectF startBounds = TabIndicatorInterpolator.calculateIndicatorWidthForTab(layout, tabStart);
        final RectF endBounds = TabIndicatorInterpolator.calculateIndicatorWidthForTab(layout, tabEnd);
        // True when the target tab lies further right; the right edge then runs ahead on the sine
        // curve and the left edge lags, otherwise the roles swap.
        final boolean isExpandedWidth = startBounds.left < endBounds.left;

        // the leading edge eases out, the trailing edge eases in
        final float leftFraction, rightFraction;
        if (isExpandedWidth) {
            leftFraction = easeIn(fraction);
            rightFraction = (float) Math.sin(fraction * Math.PI / 2.0);
        } else {
            leftFraction = (float) Math.sin(fraction * Math.PI / 2.0);
            rightFraction = easeIn(fraction);
        }

        final int lerpLeft = MotionUtils.lerpInt((int) startBounds.left, (int) endBounds.left, leftFraction);
        final int lerpRight = MotionUtils.lerpInt((int) startBounds.right, (int) endBounds.right, rightFraction);

        tabIndicator.setBounds(lerpLeft, tabIndicator.getBounds().top, lerpRight, tabIndicator.getBounds().bottom);
    }
}
