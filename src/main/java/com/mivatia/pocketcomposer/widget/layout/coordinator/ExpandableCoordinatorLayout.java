/*
 * Stacks its children vertically, each below the previous one with its margins, and coordinates
 * the ExpandableChildrenLayout children among them. When added, each such child gets this view as
 * its offset listener and coordinator. A click on a child's icon flips that child's bit in the
 * expandedChildren mask and toggles the child. While a child animates, onOffsetChanged moves the
 * views after it by the child's bottom change and adjusts scrollRange. Events then pass to an
 * outer offsetListener with this view as the pane, and each measure pass resets every child's
 * offset from the mask.
 */
package com.mivatia.pocketcomposer.widget.layout.coordinator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.sheet.OffsetListener;

public class ExpandableCoordinatorLayout extends ViewGroup implements OffsetListener, View.OnClickListener {

	public OffsetListener offsetListener;
	/**
	 * Total content height after collapsing; it starts as this view's height and is corrected by
	 * child bottom changes both in layout and during animation.
	 */
	public int scrollRange;

	// bit mask of expanded children, indexed by ExpandableChildrenLayout.childIndex
	public int expandedChildren = 0x0;

	public ExpandableCoordinatorLayout (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean shouldDelayChildPressedState () {
		return false;
	}

	@Override
	public LayoutParams generateLayoutParams (AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int childCount = getChildCount();
		// The limit matches the bit width of the int mask, since each childIndex selects one bit.
		if (childCount > Integer.SIZE) throw new IllegalStateException("ExpandableCoordinatorLayout can host only "+Integer.SIZE+" children");

		int height = 0;
		int width = 0;

		for (int i=0; i < childCount; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;

			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			// Height is the sum of the stacked children including margins; width is the widest
			// child plus its margins.
			height += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			if (childWidth > width) width = childWidth;

			if (child instanceof ExpandableChildrenLayout) {
				ExpandableChildrenLayout cl = (ExpandableChildrenLayout) child;
				final int index = cl.childIndex;
				// Reapplies the saved state on every measure: a set bit at childIndex means fully
				// expanded (1), a clear bit means collapsed (0).
				cl.setInitialOffset((((1L << index) & expandedChildren) != 0) ? 1f : 0f);
			}
		}

		setMeasuredDimension(width, height);
	}

	@Override
	public void onLayout (boolean changed, int left, int top, int right, int bottom) {
		int offsetY = 0;
		int count = getChildCount();

		for (int i=0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;

			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			final int childWidth = child.getMeasuredWidth();
			final int childHeight = child.getMeasuredHeight();

			final int t = offsetY + lp.topMargin;
			final int l = lp.leftMargin;

			// Clips the child width so its right edge does not pass right minus the right margin.
			int w = Math.min(l+childWidth,right-lp.rightMargin) - l;

			int currHeigh = t + childHeight;
			child.layout(l,t,l + w, currHeigh);
			offsetY = currHeigh + lp.bottomMargin;
		}

		scrollRange = bottom - top;

		// shift each child by the accumulated height change of the collapsible children above it
		count = getChildCount();
		int diff = 0;
		for (int i=0; i < count; i++) {
			final View sv = getChildAt(i);
			sv.offsetTopAndBottom(diff);
			// The delta is added after the offset, so a section's own change moves only the views
			// below it: deltas -300 then -100 shift the second section by -300 and the views after
			// it by -400.
			if (sv instanceof ExpandableChildrenLayout) diff += ((ExpandableChildrenLayout) sv).getLastDeltaBottom();
		}

		scrollRange += diff;
	}

	@Override
	public void onViewAdded (View child) {
		super.onViewAdded(child);
		if (child instanceof ExpandableChildrenLayout) {
			final ExpandableChildrenLayout cl = (ExpandableChildrenLayout) child;
			cl.setOffsetListener(this);
			cl.coordinator = this;
		}
	}

	@Override
	public void onOffsetChanged (float offset, View pane) {
		if (pane instanceof ExpandableChildrenLayout) {
			final ExpandableChildrenLayout ecl = (ExpandableChildrenLayout) pane;
			final int id = pane.getId();
			// dy is the change since the previous frame, so it is applied incrementally to
			// scrollRange and to the positions below.
			final int dy = ecl.getLastDeltaBottom();
			scrollRange += dy;
			int count = getChildCount();
			boolean shift = false;
			for (int i=0;i<count;i++) {
				View v = getChildAt(i);
				// Views are matched by id, so every view after the first child whose id equals the
				// pane's id is moved.
				if (shift) v.offsetTopAndBottom(dy);
				else if (id == v.getId()) shift = true;
			}
		}
		if (offsetListener != null) offsetListener.onOffsetChanged(offset, this);
	}

	@Override
	public void onCollapsed (View pane) {
		if (offsetListener != null) offsetListener.onCollapsed(this);
	}

	@Override
	public void onExpanded (View pane) {
		if (offsetListener != null) offsetListener.onExpanded(this);
	}

	@Override
	public void onClick (View v) {
		if (v instanceof ExpandableIcon) {
			final ExpandableIcon ei = (ExpandableIcon) v;
			// The icon must sit directly inside an ExpandableChildrenLayout for this cast to hold.
			final ExpandableChildrenLayout ecl = (ExpandableChildrenLayout) ei.getParent();
			if (ecl != null) {
				final int shift = 1 << ecl.childIndex;
				if (ecl.isExpanded()) {
					// Setting then XOR-ing clears the bit: childIndex 2 gives shift 4, and mask 5
					// becomes 1. The mask holds the target state before toggle starts the
					// animation.
					expandedChildren |= shift;
					expandedChildren ^= shift;
				} else expandedChildren |= shift;
				ecl.toggle();
			}
		}
	}

	@Override
	public boolean checkLayoutParams (ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams (ViewGroup.LayoutParams p) {
		// Copies margins when the source carries them; otherwise only width and height carry over.
		return p instanceof LayoutParams ? new LayoutParams((LayoutParams) p) :
			p instanceof ViewGroup.MarginLayoutParams ? new LayoutParams((ViewGroup.MarginLayoutParams) p) : new LayoutParams(p);
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams  {

		public LayoutParams (Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams (ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams (ViewGroup.MarginLayoutParams source) {
			super(source);
		}

		public LayoutParams (ExpandableCoordinatorLayout.LayoutParams source) {
			super(source);
		}
	}

	public int getScrollRange () {
		return scrollRange;
	}

	public void setOffsetListener (OffsetListener l) {
		this.offsetListener = l;
	}

	public int getExpandedChildren () {
		return expandedChildren;
	}

	/**
	 * Takes effect at the next measure, which pushes each bit into its child through
	 * setInitialOffset.
	 */
	public void setExpandedChildren (int expandedChildren) {
		this.expandedChildren = expandedChildren;
	}
}
