/*
 * Slides a bottom panel area open and shut by moving this layout's top edge, cross-fading between
 * child panels as it goes. selectPanel picks the panel to show or hide and marks the matching
 * selector view. It then measures both panels and starts the StepIntAnimator between two top
 * positions. computeScroll applies each step, and onFinish settles alphas and visibility. onLayout
 * records parentHeight, from which every slide target is derived, so a layout pass must precede
 * the first selection.
 */
package com.mivatia.pocketcomposer.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.animation2.Animator2;
import app.animation2.StepIntAnimator;
import app.attrs.AttrIds;

public final class PanelCoordinatorLayout extends FrameLayout implements Animator2.OnFinishListener {
	public View activeView, fadingView;
	public View selectedView, previousSelectedView;
	public final StepIntAnimator slideAnimator;
	public int activeHeight, parentHeight;
	public int collapsedHeight;

	public PanelCoordinatorLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		slideAnimator = new StepIntAnimator(240);
		slideAnimator.finishListener = this;
		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.panelCoordinatorLayout, 0, 0);
		collapsedHeight = a.getDimensionPixelSize(0, 0);
		a.recycle();
	}

	@Override
	public void computeScroll() {
		if (slideAnimator.tick()) {
			final float fraction = slideAnimator.fraction;
			if (activeView != null)
				activeView.setAlpha(fraction);
			if (fadingView != null)
				fadingView.setAlpha(1F - fraction);
			setTop(slideAnimator.value);
			// Schedules the next frame, which calls computeScroll again until tick reports that
			// the slide has ended.
			postInvalidateOnAnimation();
		}
	}

	public final void selectPanel(View panel, View selected) {
		final int bottomMargin;
		if (slideAnimator.isInProgress()) {
			// Remaining distance of an interrupted slide, read before onFinish settles the views;
			// e.g. an opening slide 1000→800 stopped at 900 gives -100, so closing the same
			// 200-high panel then starts at 800 + 100 = 900.
			bottomMargin = slideAnimator.endValue - slideAnimator.value;
			onFinish();
		} else
			bottomMargin = 0;
		// Panels are hidden with INVISIBLE rather than GONE, so they keep their laid-out height
		// and getHeight below is valid for a panel about to appear.
		if (panel.getVisibility() == INVISIBLE) {
			if (activeView != null) {
				fadingView = activeView;
				previousSelectedView = selectedView;
				// Relies on selectedView being non-null whenever activeView is; this method and
				// resetPanels always set or clear the two together.
				previousSelectedView.setSelected(false);
			}
			activeView = panel;
			selectedView = selected;
			selectedView.setSelected(true);
			activeView.setVisibility(VISIBLE);
		} else {
			fadingView = panel;
			selected.setSelected(false);
			activeView = null;
			selectedView = null;
		}
		if (activeView == null)
			activeHeight = 0;
		else {
			final FrameLayout.LayoutParams params = (LayoutParams) activeView.getLayoutParams();
			activeHeight = activeView.getHeight() + params.topMargin + params.bottomMargin;
		}
		int fadingHeight = 0;
		if (fadingView != null) {
			final FrameLayout.LayoutParams params = (LayoutParams) fadingView.getLayoutParams();
			fadingHeight = fadingView.getHeight() + params.topMargin + params.bottomMargin;
		}
		int startY, endY;
		// With parentHeight 1000: opening a 200-high panel slides the top 1000→800, closing a
		// 300-high one goes 700→1000, and switching from 300 to 200 goes 700→800.
		if (fadingHeight == 0) {
			startY = parentHeight;
			endY = parentHeight - activeHeight;
		} else {
			endY = parentHeight;
			if (activeHeight == 0)
				startY = parentHeight - fadingHeight;
			else {
				startY = parentHeight - fadingHeight;
				endY -= activeHeight;
			}
		}
		// continue from where an interrupted slide stopped
		final int startValue = startY - bottomMargin;
		slideAnimator.startValue = startValue;
		slideAnimator.value = startValue;
		slideAnimator.endValue = endY;
		slideAnimator.fraction = 0F;
		slideAnimator.progress = 0F;
		slideAnimator.running = true;
		postInvalidateOnAnimation();
	}

	@Override
	public void onFinish() {
		if (activeView != null) {
			activeView.setAlpha(1F);
			activeView.setVisibility(VISIBLE);
		}
		if (fadingView != null) {
			fadingView.setAlpha(0F);
			fadingView.setVisibility(INVISIBLE);
			fadingView = null;
		}
	}

	public void resetPanels() {
		if (fadingView != null) {
			fadingView.setAlpha(0F);
			fadingView.setVisibility(INVISIBLE);
			fadingView = null;
		}
		if (activeView != null) {
			activeView.setAlpha(0F);
			activeView.setVisibility(INVISIBLE);
			activeView = null;
		}
		if (selectedView != null) {
			selectedView.setSelected(false);
			selectedView = null;
		} if (previousSelectedView != null) {
			previousSelectedView.setSelected(false);
			previousSelectedView = null;
		}
		// Hides everything at once without animating and puts the top at parentHeight, the fully
		// collapsed position.
		setTop(parentHeight);
	}

	public void selectChildAt(int index, View select) {
		final View panel = getChildAt(index);
		if (panel != null)
			selectPanel(panel, select);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		parentHeight = b - t;
		if (activeView != null) {
			LayoutParams params = (LayoutParams) activeView.getLayoutParams();
			// Re-pins the top so an open panel stays fully shown after a size change.
			setTop(parentHeight - (activeView.getHeight() + params.topMargin + params.bottomMargin));
		}
	}
}
