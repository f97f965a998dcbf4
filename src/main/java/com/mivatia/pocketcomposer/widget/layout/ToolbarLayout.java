package com.mivatia.pocketcomposer.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ui.view.v_2;
import ui.view.y_2;
import ui.view.z_2;

/**
 * A SimpleLinearLayout that can slide up and fade out before changing its visibility.
 */
public class ToolbarLayout extends SimpleLinearLayout implements z_2 {

    // Visibility applied once the hide animation has ended
    public int targetVisibility = GONE;
    /**
     * Holds the animator of the current hide. Both e and j clear it.
     */
    public y_2 runningAnimator;

    // 1 while a hide animation is pending, 0 otherwise
    public int pendingVisibilityChange = 0;

    public ToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * targetVisibility is applied by e only while pendingVisibilityChange is still 1. j clears the
     * flag, so the visibility is left as it was.
     */
    public void hideAnimated(int dstVis) {
        if (runningAnimator != null) {
            runningAnimator.b();
        }

        // The flag and target are set before the animator starts, so its callbacks already see
        // them.
        pendingVisibilityChange = 1;
        targetVisibility = dstVis;

        y_2 animatorWrapper = v_2.b(this);
        animatorWrapper.h(-100f);
        animatorWrapper.a(0f);
        animatorWrapper.c(120L);
        animatorWrapper.i();
        View animatorView = animatorWrapper.a.get();
        if (animatorView != null) {
            animatorWrapper.e(animatorView, this);
        }
        runningAnimator = animatorWrapper;
        animatorWrapper.g();
    }

    @Override
    public void g(View view) {

    }

    @Override
    public void e(View view) {
        if (pendingVisibilityChange == 1) {
            setVisibility(targetVisibility);
        }
        // Reset on every call, so a repeated callback cannot apply the visibility twice.
        pendingVisibilityChange = 0;
        runningAnimator = null;
    }

    @Override
    public void j(View view) {
        pendingVisibilityChange = 0;
        runningAnimator = null;
    }
}
