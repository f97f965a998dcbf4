/*
 * Places and fades a TabLayout indicator as the scroll fraction runs from 0 to 1. Below 0.5 the
 * indicator sits under tabStart, and from 0.5 on it sits under tabEnd, so it jumps at the
 * midpoint. Its alpha is computed over the first half from 1 toward 0 and over the second half
 * from 0 toward 1.
 */
package app.tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.tabs.TabIndicatorInterpolator;
import com.google.android.material.tabs.TabLayout;

import app.animation.MotionUtils;

public class FadeTabIndicator extends TabIndicatorInterpolator {
    @Override
    public void updateIndicatorForOffset(TabLayout layout, View tabStart, View tabEnd, float fraction, Drawable tabIndicator) {
        final View targetTab;
        if (fraction < 0.5f) {
            targetTab = tabStart;
        } else {
            targetTab = tabEnd;
        }

        RectF targetBounds = TabIndicatorInterpolator.calculateIndicatorWidthForTab(layout, targetTab);

        final float targetAlpha;

        if (fraction < 0.5f) {
            targetAlpha = MotionUtils.lerpInRange(1f, 0f, 0f, 0.5f, fraction);
        } else {
            targetAlpha = MotionUtils.lerpInRange(0f, 1f, 0.5f, 1f, fraction);
        }

        // Only the horizontal edges change; top and bottom are read back from the drawable, so its
        // height stays as set.
        tabIndicator.setBounds((int) targetBounds.left, tabIndicator.getBounds().top, (int) targetBounds.right, tabIndicator.getBounds().bottom);
        // The 0–1 alpha is scaled to the drawable's 0–255 range and truncated, so 0.5 becomes 127.
        tabIndicator.setAlpha((int) (255 * targetAlpha));
    }
}
