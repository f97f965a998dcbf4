/*
 * Lays children out in rows, where a child whose lineBreak is 1 starts a new row, optionally over
 * a rounded shadow background. onMeasure must run before onLayout: it counts breaks, fills
 * rowSizes with each row's tallest child span, and sizes the view to the widest row plus the sum
 * of row heights. onLayout then walks the children again, packing each row from both ends
 * according to gravity and aligning each child vertically within its row's height. When a
 * background is set, its corner radius insets the content on every side in both passes.
 */
package com.mivatia.pocketcomposer.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.attrs.AttrIds;
import shadow.RoundRectShadowDrawable;
import text.buffer.IntList;
import androidx.core.view.ViewCompat;

public class RowLayout extends ViewGroup {
	/**
	 * Holds per-child gravity and lineBreak; only the AttributeSet constructor defaults gravity to
	 * -1, while the constructors copying other params leave it 0, which still lands in the start
	 * and top branches of onLayout.
	 */
	public static class RowLayoutParams extends MarginLayoutParams {
		public int gravity;
		public int lineBreak;

		public RowLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			TypedArray a = c.obtainStyledAttributes(attrs, AttrIds.rowLayoutLayout);
			gravity = a.getInt(0, -1);
			lineBreak = a.getInt(1, 0);
			a.recycle();
		}

		public RowLayoutParams(MarginLayoutParams source) {
			super(source);
		}

		public RowLayoutParams(LayoutParams source) {
			super(source);
		}

		public RowLayoutParams(RowLayoutParams source) {
			super(source);
			gravity = source.gravity;
			lineBreak = source.lineBreak;
		}
	}

	public RoundRectShadowDrawable backgroundDrawable;

	/**
	 * Cached by onMeasure for use by onLayout.
	 */
	public int padLeft, padRight, padTop, padBottom;
	public int breakCount = 0;
	public IntList rowSizes;
	public boolean inLayout;

	public RowLayout(Context c, AttributeSet attrs) {
		super(c, attrs);
		new RectF();
		initFromAttributes(c, attrs);
	}

	public RowLayout(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		new RectF();
		initFromAttributes(c, attrs);
	}

	private void initFromAttributes(Context c, AttributeSet attrs) {
		final TypedArray a = c.obtainStyledAttributes(attrs, AttrIds.rowLayout, 0, 0);
		int color = a.getColor(1, Color.TRANSPARENT);
		// A transparent or absent color means no background drawable, and both passes then skip
		// the radius inset.
		if (color != Color.TRANSPARENT) {
			int radius = a.getDimensionPixelSize(2, 0);
			int edgeRadius = a.getDimensionPixelSize(5, 0);
			int opticalOffsetHorizontal = a.getInt(3, 0);
			int opticalOffsetVertical = a.getInt(4, 0);
			int alpha = a.getInt(0, 255);
			backgroundDrawable = new RoundRectShadowDrawable(radius, edgeRadius, opticalOffsetHorizontal, opticalOffsetVertical, true);
			// A ViewGroup skips onDraw by default; this turns it back on so the background gets
			// drawn.
			setWillNotDraw(false);
			backgroundDrawable.setColor(color, alpha);
		}
		a.recycle();

		rowSizes = new IntList(8);
	}

	/**
	 * Only valid when a background color was given, since backgroundDrawable stays null otherwise.
	 */
	public int getBackgroundAlpha() {
		return backgroundDrawable.paint.getAlpha();
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		inLayout = true;

		final int width = right - left;
		final int height = bottom - top;

		int margin;
		if (backgroundDrawable != null) {
			backgroundDrawable.setBounds(padLeft, padTop, width - padRight, height - padBottom);
			margin = backgroundDrawable.radius;
		} else
			margin = 0;

		final int childCount = getChildCount();
		final int direction = ViewCompat.getLayoutDirection(this);

		final int paddingLeft = padLeft + margin;
		final int paddingRight = width - margin - padRight;
		int positionLeft = paddingLeft;
		int positionRight = paddingRight;
		int paddingTop = padTop + margin;
		// rowSizes was filled by onMeasure; each break below advances rowIndex into the next of
		// its breakCount + 1 entries.
		int lineHeight = rowSizes.data[0];
		int rowIndex = 0;

		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			final RowLayoutParams lp = (RowLayoutParams) child.getLayoutParams();
			final int childWidth = child.getMeasuredWidth();
			final int childHeight = child.getMeasuredHeight();
			int gravity = lp.gravity;
			if (gravity == -1)
				gravity = Gravity.START | Gravity.TOP;
			final int layoutDirection = Gravity.getAbsoluteGravity(gravity, direction);
			final int gravityVertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
			final int gravityHorizontal = layoutDirection & Gravity.HORIZONTAL_GRAVITY_MASK;
			final int leftLimit, rightLimit;
			if (lp.lineBreak == 1) {
				leftLimit = positionLeft = paddingLeft;
				rightLimit = positionRight = paddingRight;
				paddingTop += lineHeight;
				// A break child resets both packing edges and moves down by the finished row's
				// height before taking its own.
				lineHeight = rowSizes.data[++rowIndex];
			} else {
				leftLimit = positionLeft;
				rightLimit = positionRight;
			}
			int l, t, r;
			// Example with content width 100: a 40-wide start child sits at 0–40 and advances
			// positionLeft to 40; a 30-wide right child then sits at 70–100 and pulls
			// positionRight back to 70.
			if (gravityHorizontal == Gravity.RIGHT) {
				r = positionRight - lp.rightMargin;
				// A child wider than the remaining space is narrowed against the opposite edge
				// instead of overlapping it.
				l = Math.max(r - childWidth, leftLimit + lp.leftMargin);
				positionRight = l - lp.leftMargin;
			} else if (gravityHorizontal == Gravity.CENTER_HORIZONTAL) {
				// Centered children center on the whole view width, clamped between the current
				// edges, and move neither edge.
				int center = width >> 1;
				int halfWidth = childWidth >> 1;
				l = center - halfWidth;
				r = center + halfWidth;
				if (l - lp.leftMargin < leftLimit)
					l = leftLimit + lp.leftMargin;
				if (r + lp.rightMargin > rightLimit)
					r = rightLimit - lp.rightMargin;
			} else {
				l = positionLeft + lp.leftMargin;
				r = Math.min(l + childWidth, rightLimit - lp.rightMargin);
				positionLeft = r + lp.rightMargin;
			}
			// Centering ignores margins: with a 50-high row and a 20-high child, t = paddingTop +
			// 25 - 10 = paddingTop + 15.
			if (gravityVertical == Gravity.CENTER_VERTICAL)
				t = (lineHeight >> 1) + paddingTop - (childHeight >> 1);
		    else if (gravityVertical == Gravity.BOTTOM)
		        t = paddingTop + lineHeight - lp.bottomMargin - childHeight;
		    else
		        t = lp.topMargin + paddingTop;
			child.layout(l, t, r, t + childHeight);
		}

		inLayout = false;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		padLeft = getPaddingLeft();
		padRight = getPaddingRight();
		padTop = getPaddingTop();
		padBottom = getPaddingBottom();

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int mainHeight, mainWidth;
		if (backgroundDrawable != null) {
			int radius = backgroundDrawable.radius;
			mainHeight = padTop + 2 * radius + padBottom;
			mainWidth = padLeft + 2 * radius + padRight;
		} else {
			mainHeight = padTop + padBottom;
			mainWidth = padLeft + padRight;
		}

		// This first pass only counts visible break children, so rowSizes can hold one entry per
		// row.
		breakCount = 0;
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			final RowLayoutParams lp = (RowLayoutParams) child.getLayoutParams();
			if (lp.lineBreak == 1)
				breakCount++;
		}
		rowSizes.ensureCapacity(breakCount + 1);
		rowSizes.size = 0;
		// Row 0 starts at 0, so a view with no visible children sums to padding only and onLayout
		// still finds a first row height.
		rowSizes.set(0, 0);

		int currentWidth = 0, currentHeight = 0;
		int spanX = 0, spanY = 0;
		final int lastIndex = childCount - 1;
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			final RowLayoutParams lp = (RowLayoutParams) child.getLayoutParams();
			final int width = lp.width;
			final int height = lp.height;
			// Children get the parent's own spec with no space marked as used by siblings, so each
			// can take the full width.
			int childWidthSpec = widthMeasureSpec;
			int childHeightSpec = heightMeasureSpec;
			if (width == LayoutParams.MATCH_PARENT)
				childWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
			if (height == LayoutParams.MATCH_PARENT)
				childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
			int previousWidth = currentWidth;
			measureChildWithMargins(child, childWidthSpec, 0, childHeightSpec, 0);
			final int childWidthSpan = lp.leftMargin + lp.rightMargin + child.getMeasuredWidth();
			final int childHeightSpan = lp.topMargin + lp.bottomMargin + child.getMeasuredHeight();
			// A break child opens a new row sized by its own span and folds the finished row's
			// width into spanX.
			if (lp.lineBreak == 1) {
				rowSizes.set(spanY + 1, childHeightSpan);
				if (previousWidth > spanX)
					spanX = previousWidth;
				currentWidth = childWidthSpan;
				currentHeight = childHeightSpan;
				++spanY;
			} else {
				if (childHeightSpan > currentHeight)
					currentHeight = childHeightSpan;
				// Rewriting the row's slot on every child keeps it at the tallest span seen so
				// far.
				rowSizes.set(spanY, currentHeight);
				currentWidth += childWidthSpan;
			}
			if (i == lastIndex && currentWidth > spanX)
				spanX = currentWidth;
		}
		// the last row counts even when the last child is gone
		if (currentWidth > spanX)
			spanX = currentWidth;
		
		// Example: children 40×20, 30×50 and a break child 60×10 give rows of 50 and 10 and spanX
		// 70, so the content is 70 wide and 60 high before padding.
		for (int i = 0; i <= breakCount; i++)
			mainHeight += rowSizes.data[i];
		int widthResult = Math.max(mainWidth + spanX, getSuggestedMinimumWidth());
		int heightResult = Math.max(mainHeight, getSuggestedMinimumHeight());
		// The measured height is capped under AT_MOST and replaced under EXACTLY; width follows
		// the same rule below.
		switch (heightMode) {
		case MeasureSpec.UNSPECIFIED:
			break;
		case MeasureSpec.AT_MOST:
			if (heightSize < heightResult)
				heightResult = heightSize;
			break;
		case MeasureSpec.EXACTLY:
			heightResult = heightSize;
			break;
		}
		switch (widthMode) {
		case MeasureSpec.UNSPECIFIED:
			break;
		case MeasureSpec.AT_MOST:
			if (widthSize < widthResult)
				widthResult = widthSize;
			break;
		case MeasureSpec.EXACTLY:
			widthResult = widthSize;
			break;
		}
		setMeasuredDimension(widthResult, heightResult);
	}

	@Override
	public boolean checkLayoutParams(LayoutParams p) {
		return p instanceof RowLayoutParams;
	}

	@Override
	public LayoutParams generateDefaultLayoutParams() {
		// These defaults fail checkLayoutParams, so addView converts them through
		// generateLayoutParams into RowLayoutParams with gravity 0 and no break.
		return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(LayoutParams p) {
		if (p instanceof RowLayoutParams)
			return new RowLayoutParams((RowLayoutParams) p);
		else if (p instanceof MarginLayoutParams)
			return new RowLayoutParams((MarginLayoutParams) p);
		else
			return new RowLayoutParams(p);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new RowLayoutParams(getContext(), attrs);
	}

	@Override
	public void onDraw(Canvas c) {
		if (backgroundDrawable != null)
			backgroundDrawable.draw(c);
	}

	@Override
	public void requestLayout() {
		// Requests raised while onLayout places children are dropped, so positioning them does not
		// schedule another layout pass.
		if (!inLayout)
			super.requestLayout();
	}

	@Override
	public boolean shouldDelayChildPressedState()  {
		// Children show their pressed state at once instead of after the tap delay used for
		// scrolling containers.
		return false;
	}
}
