/*
 * Shows one of two icons and animates between them with a horizontal squash around the view
 * center. A PointAnimator over 0..1 drives the change: setSwitchState sets its target,
 * computeScroll ticks it and passes the current value to setOffset, and onDraw reads offset to
 * scale and to pick icon above 0.5 or offIcon otherwise. onLayout gives offIcon the same bounds as
 * the main icon.
 */
package com.mivatia.pocketcomposer.widget.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.animation2.PointAnimator;
import app.attrs.AttrIds;
import androidx.appcompat.content.res.AppCompatResources;

/**
 * Implements the icon switch button
 */
public class SwitchIcon extends IconButton {
	public Drawable offIcon;
	public PointAnimator animator;

	public SwitchIcon(Context context, AttributeSet attrs) {
		super(context, attrs, 0, 0);

		TypedArray array = context.obtainStyledAttributes(attrs,
			AttrIds.SWITCH_ICON, 0, 0);

		// The second icon loads only for a positive resource id and is tinted with the same tint
		// as the main icon.
		int iconRes = array.getResourceId(0, 0);
		if (iconRes > 0) {
			Drawable toggleIcon = AppCompatResources.getDrawable(context, iconRes);
			offIcon = IconButton.applyTint(toggleIcon, iconTint);

			if (offIcon != null) {
				offIcon.setState(getDrawableState());
			}
		}
		array.recycle();

		animator = new PointAnimator(400);
		animator.setRange(0, 1);
	}

	/**
	 * Value 0 targets 1, which shows the main icon, and any other value targets 0, which shows
	 * offIcon; without animation the current value jumps to the target at once.
	 */
	public void setSwitchState(int value, boolean animated) {
		if (value == 0) {
			animator.endValue = 1;
			if (!animated) {
				animator.current = 1;
			}
			animator.reset();
			invalidate();
		} else {
			animator.endValue = 0;
			if (!animated) {
				animator.current = 0;
			}
			animator.reset();
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (animator.tick()) {
			setOffset(animator.current);
		}
	}

	@Override
	public void updateTints(int[] state) {
		super.updateTints(state);

		if (offIcon != null) {
			offIcon.setState(getDrawableState());
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		int saveCount = canvas.save();

			float pivotX = viewWidth * 0.5f;

			float pivotY = viewHeight * 0.5f;

			float progress = offset;
			float x = 1.0f - progress;
			// The curve is 1 at both ends and narrowest mid-way: at progress 0.5 it gives 1 - 6.5
			// * 0.25 * 0.5 = 0.1875, the point where the icons swap.
			x = 1.0f - (7.0f - progress * 1.0f) * (x * progress) * x;

			float scaleX = x;

			float scaleY = 1;

			canvas.scale(scaleX, scaleY, pivotX, pivotY);

			Drawable iconToDraw = (offset > 0.5f
								   ? icon : offIcon);
			if (iconToDraw != null) {
				iconToDraw.draw(canvas);
			}

		canvas.restoreToCount(saveCount);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (offIcon != null) {
			offIcon.setBounds(iconBounds);
		}
	}
}
