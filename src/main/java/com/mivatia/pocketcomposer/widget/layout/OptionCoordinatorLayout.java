/*
 * Shows one child of the frame at a time and cross-fades between them. showChild hides the other
 * children and picks which view fades in and which fades out. It then restarts the shared
 * PointAnimator. computeScroll advances that animator each frame, setting both alphas and a slight
 * scale bump, and onFinish snaps activeView and fadingView to their end state when the animator
 * completes.
 */
package com.mivatia.pocketcomposer.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.animation2.Animator2;
import app.animation2.PointAnimator;
import app.attrs.AttrIds;
import androidx.core.view.ViewCompat;

public class OptionCoordinatorLayout extends FrameLayout implements Animator2.OnFinishListener {
	public View activeView, fadingView;
	public PointAnimator animator;
	public boolean switchable = true;
	public boolean toggleInvisible = false;

	public WheelLayout.WheelChangeListener layoutChangeListener;

	public OptionCoordinatorLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		// The animator runs its fraction from 0 to 1 over a duration of 200 and reports completion
		// to onFinish.
		animator = new PointAnimator(200);
		animator.finishListener = this;
		animator.setRange(0F, 1F);
		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.optionCoordinatorLayout, 0, 0);
		toggleInvisible = a.getBoolean(1, toggleInvisible);
		switchable = a.getBoolean(0, switchable);
		a.recycle();
	}

	@Override
	public boolean shouldDelayChildPressedState()  {
		return false;
	}

	public void showChild(int index) {
		View active = getChildAt(index);
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			// The current active view is spared here so it can still fade out below.
			if (i != index && getChildAt(i) != activeView)
				getChildAt(i).setVisibility(toggleInvisible ? View.INVISIBLE : View.GONE);
		}
		if (active != null) {
			// Finishing an interrupted fade first snaps its views to their end state, so the
			// visibility check below sees settled values.
			if (animator.isInProgress())
				onFinish();
			// A child counts as hidden only if it has the exact hidden visibility for the current
			// mode; any other visibility takes the toggle-off branch.
			if (active.getVisibility() == (toggleInvisible ? View.INVISIBLE : View.GONE)) {
				if (this.activeView != null)
					fadingView = this.activeView;
				this.activeView = active;
				active.setVisibility(View.VISIBLE);
			} else {
				// A non-switchable layout ignores a request for the child already shown instead of
				// fading it out.
				if (!switchable)
					return;
				fadingView = active;
				this.activeView = null;
			}
			if (ViewCompat.isLaidOut(this)) {
				// restart the fade from its start value
				animator.current = animator.startValue;
				animator.fraction = 0F;
				animator.progress = 0F;
				animator.running = true;
				invalidate();
			} else
				setOnLayoutChangeListener(layoutChangeListener);
		}
	}

	@Override
	public void computeScroll() {
		if (animator.tick()) {
			float fraction = animator.fraction;
			float invertedFraction = 1F - fraction;
			if (activeView != null)
				activeView.setAlpha(fraction);
			if (fadingView != null)
				fadingView.setAlpha(invertedFraction);
			// Scale is 1 at both ends and peaks halfway: at fraction 0.5 it is 1 + 0.25 × 0.25 =
			// 1.0625.
			float scale = 1F + invertedFraction * invertedFraction * fraction * fraction;
			setScaleX(scale);
			setScaleY(scale);
			invalidate();
		}
	}
	
	@Override
	public void onFinish() {
		if (activeView != null) {
			activeView.setAlpha(1F);
			activeView.setVisibility(VISIBLE);
		}
		if (fadingView != null) {
			fadingView.setAlpha(0F);
			fadingView.setVisibility(toggleInvisible ? INVISIBLE : GONE);
			fadingView = null;
		}
	}

	/**
	 * Returns the first VISIBLE child or -1; mid-fade both views may be visible, so the lower
	 * index wins.
	 */
	public int getChildActivatedIndex() {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (getChildAt(i).getVisibility() == View.VISIBLE)
				return i;
		}
		return -1;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed && layoutChangeListener != null)
			layoutChangeListener.onLayoutChanged(this, l, t, r, b);
	}

	public void setOnLayoutChangeListener(WheelLayout.WheelChangeListener l) {
		layoutChangeListener = l;
	}

	public void setSwitchable(boolean val) {
		switchable = val;
	}

	public void setToggleInvisible(boolean val) {
		toggleInvisible = val;
	}
}
