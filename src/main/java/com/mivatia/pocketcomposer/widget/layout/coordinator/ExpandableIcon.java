/*
 * Icon button that turns its icon by half a turn between a collapsed and an expanded pose.
 * animateToCollapsed and animateToExpanded set the animator's end value and reset it. Each
 * computeScroll tick passes the animator's current value to setOffset, and onDraw rotates the icon
 * around the view center by that offset.
 */
package com.mivatia.pocketcomposer.widget.layout.coordinator;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import app.animation2.PointAnimator;

import com.mivatia.pocketcomposer.widget.button.IconButton;

public class ExpandableIcon extends IconButton {

	public PointAnimator animator;

	public int activeIcon = 0;

	public ExpandableIcon (Context context, AttributeSet attrs) {
		super(context, attrs, 0, 0);

		animator = new PointAnimator(400);
		animator.setRange(0, 1);
		setActiveIcon(0);
	}

	@Override
	public void computeScroll () {
		super.computeScroll();
		if (animator.tick()) {
			setOffset(animator.current);
		}
	}

	public void animateToCollapsed () {
		activeIcon = 0;
		// Collapsed ends at offset 1, drawn rotated by -180 degrees; expanded ends at 0, drawn
		// unrotated.
		animator.endValue = 1f;
		animator.reset();
		invalidate();
	}

	public void animateToExpanded () {
		activeIcon = 1;
		animator.endValue = 0f;
		animator.reset();
		invalidate();
	}

	public void setActiveIcon (int activeIcon) {
		this.activeIcon = activeIcon;
		if (activeIcon == 0) animateToCollapsed();
		else animateToExpanded();
	}

	@Override
	public void onDraw (Canvas canvas) {
		if (icon != null) {
			int cx = viewWidth >> 1, cy = viewHeight >> 1;
			canvas.save();
			// rotates the icon up to half a turn around the center as the offset goes to 1
			canvas.rotate(-180 * offset, cx, cy);
			icon.draw(canvas);
			canvas.restore();
		}
	}
}
