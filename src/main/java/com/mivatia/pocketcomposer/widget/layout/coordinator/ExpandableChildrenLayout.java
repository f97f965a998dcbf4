/*
 * Implements a collapsible vertical section that animates by moving its own bottom edge instead of
 * re-measuring. A click on a child ExpandableIcon is routed to the coordinator, which records the
 * target state and calls toggle. On each computeScroll frame the new bottom is derived from the
 * animator value and its change is stored in lastDeltaBottom. That change is reported through
 * offsetListener so the views below can be shifted by the same amount, and onLayout reapplies the
 * current progress after every layout pass.
 */
package com.mivatia.pocketcomposer.widget.layout.coordinator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import app.animation2.SimpleAnimator;
import app.attrs.AttrIds;
import app.sheet.OffsetListener;

import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.widget.layout.SimpleLinearLayout;

public class ExpandableChildrenLayout extends SimpleLinearLayout implements View.OnClickListener {

	public ExpandableCoordinatorLayout coordinator;
	public ExpandableIcon icon;
	public OffsetListener offsetListener;

	/**
	 * Bottom edges in parent coordinates for progress 0 and 1; both are re-read from the laid-out
	 * bounds on every onLayout.
	 */
	public int minBottom;
	public int maxBottom;
	/**
	 * lastBottom is the bottom last applied; lastDeltaBottom is how far it moved (negative when
	 * shrinking), which the coordinator uses to shift later siblings.
	 */
	public int lastBottom = 0;
	public int lastDeltaBottom = 0;

	public int childIndex = -1;
	// 0 = idle, 1 = expanding, 2 = collapsing
	public int animationState = 0;

	public SimpleAnimator animator = new SimpleAnimator(null, 200, 240);

	public boolean keepVisible;
	public int fadeHeight;
	public Paint fadePaint;

	public ExpandableChildrenLayout (Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		// Indices into attrSetLowerY as read here: 0 child index, 1 fade height, 2 fade color, 3
		// keepVisible.
		TypedArray ta = context.obtainStyledAttributes(attrs, AttrIds.attrSetLowerY, 0, 0);

		childIndex = ta.getInt(0, 0);
		keepVisible = ta.getBoolean(3, false);
		int fadeHeight = ta.getDimensionPixelSize(1, 0);

		// fadeHeight stays 0 unless keepVisible, so a plain section collapses to zero height;
		// otherwise at least 56dp stay visible, e.g. 112px at density 2.
		if (keepVisible) this.fadeHeight = Math.max(fadeHeight,(int) (56 * AppConfig.getInstance().density));

		if (keepVisible) {
			setWillNotDraw(false);
			int color = ta.getColor(2, 0x0);
			fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fadePaint.setStyle(Paint.Style.FILL);
			// same color with zero alpha, fading in over the lower half
			final int aColor = color & 0xffffff;
			Shader shader = new LinearGradient(0, 0, 0, this.fadeHeight, new int[] {aColor, aColor, color}, new float[] {0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP);
			fadePaint.setShader(shader);
		}

		ta.recycle();
	}
	@Override
	public void computeScroll () {
		if (animator.tick()) {

			final float offset = animator.value;

			if (offset <= 0) {
				if (offsetListener != null) offsetListener.onCollapsed(this);
				animationState = 0;
			} else if (offset >= 1) {
				if (offsetListener != null) offsetListener.onExpanded(this);
				animationState = 0;
			}

			// Linear interpolation: minBottom 100, maxBottom 400 and offset 0.25 give bottom 175.
			final int bottom = minBottom + (int) ((maxBottom - minBottom) * offset);
			lastDeltaBottom = bottom - lastBottom;
			lastBottom = bottom;
			setBottom(bottom);
			if (offsetListener != null) offsetListener.onOffsetChanged(offset, this);

			if ((offset < 0) && !keepVisible) setVisibility(View.INVISIBLE);
			// Schedules another frame so computeScroll keeps stepping the animator.
			postInvalidateOnAnimation();
		}
	}

	public void expand () {
		animationState = 1;
		setVisibility(VISIBLE);
		animator.playForward(false);
		if (icon != null) icon.animateToExpanded();
		postInvalidateOnAnimation();
	}

	public void toggle () {
		// Reverses an in-flight collapse or starts from fully collapsed; a section resting part
		// way with state 0 matches neither branch and is left as is.
		if ((animator.progress == 0) || (animationState == 2)) expand();
		else if ((animator.progress == 1) || (animationState == 1)) {
			animationState = 2;
			animator.finishOrRestart(false);
			if (icon != null) icon.animateToCollapsed();
			postInvalidateOnAnimation();
		}
	}

	@Override
	public void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		minBottom = getTop() + fadeHeight;
		maxBottom = getBottom();
		lastBottom = maxBottom;

		final int b = minBottom + (int) ((maxBottom - minBottom) * animator.progress);
		// The delta is measured against the full bottom, not the previous frame: with top 0,
		// height 300, fadeHeight 0 and progress 0 it is -300, which the coordinator's second
		// layout pass adds to every later child.
		lastDeltaBottom = b - maxBottom;
		lastBottom = b;
		setBottom(b);
	}

	public void setInitialOffset (float offset) {
		// Jumps straight to the offset without animating the section itself; only the icon
		// animates.
		animator.value = animator.progress = offset;
		if (icon != null) {
			if (offset == 0) icon.animateToCollapsed();
			else icon.animateToExpanded();
		}
		postInvalidateOnAnimation();
	}

	@Override
	public void dispatchDraw (Canvas canvas) {
		super.dispatchDraw(canvas);
		if (keepVisible) {
			if (animator.progress != 1) {
				// The overlay fades out as the section opens: progress 0.5 gives alpha 127, and at
				// 1 nothing is drawn.
				fadePaint.setAlpha((int) (255 * (1 - animator.progress)));
				canvas.drawRect(0,0, getWidth(), getBottom(), fadePaint);
			}
		}
	}

	@Override
	public void onViewAdded (View child) {
		super.onViewAdded(child);
		// The most recently added ExpandableIcon becomes the toggle handle; its clicks go to
		// coordinator, which the coordinator sets when this view is added to it.
		if (child instanceof ExpandableIcon)  {
			this.icon = (ExpandableIcon) child;
			child.setOnClickListener(this);
		}
	}

	public int getLastDeltaBottom () {
		return lastDeltaBottom;
	}

	public float getOffset () {
		return animator.value;
	}

	public float getTransitionProgress () {
		return animator.progress;
	}

	public boolean isExpanded () {
		// True while opening, even before progress reaches 1; the coordinator relies on this to
		// decide whether to clear or set the child's bit.
		return (animator.progress == 1) || (animationState == 1);
	}

	public void setOffsetListener (OffsetListener offsetListener) {
		this.offsetListener = offsetListener;
	}

	@Override
	public void onClick (View v) {
		coordinator.onClick(v);
	}
}
