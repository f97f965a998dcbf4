package com.mivatia.pocketcomposer.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

/**
 * A SimpleLinearLayout that can slide up and fade out before changing its visibility.
 */
public class ToolbarLayout extends SimpleLinearLayout implements ViewPropertyAnimatorListener {

    // Visibility applied once the hide animation has ended
    public int targetVisibility = GONE;
    /**
     * Holds the animator of the current hide. Both onAnimationEnd and onAnimationCancel clear it.
     */
    public ViewPropertyAnimatorCompat runningAnimator;

    // 1 while a hide animation is pending, 0 otherwise
    public int pendingVisibilityChange = 0;

    public ToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * targetVisibility is applied by onAnimationEnd only while pendingVisibilityChange is still 1. onAnimationCancel clears the
     * flag, so the visibility is left as it was.
     */
    public void hideAnimated(int dstVis) {
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }

        // The flag and target are set before the animator starts, so its callbacks already see
        // them.
        pendingVisibilityChange = 1;
        targetVisibility = dstVis;

        ViewPropertyAnimatorCompat animatorWrapper = ViewCompat.animate(this);
        animatorWrapper.translationY(-100f);
        animatorWrapper.alpha(0f);
        animatorWrapper.setDuration(120L);
        animatorWrapper.withLayer();
        animatorWrapper.setListener(this);
        runningAnimator = animatorWrapper;
        animatorWrapper.start();
    }

    @Override
    public void onAnimationStart(View view) {

    }

    @Override
    public void onAnimationEnd(View view) {
        if (pendingVisibilityChange == 1) {
            setVisibility(targetVisibility);
        }
        // Reset on every call, so a repeated callback cannot apply the visibility twice.
        pendingVisibilityChange = 0;
        runningAnimator = null;
    }

    @Override
    public void onAnimationCancel(View view) {
        pendingVisibilityChange = 0;
        runningAnimator = null;
    }
}
