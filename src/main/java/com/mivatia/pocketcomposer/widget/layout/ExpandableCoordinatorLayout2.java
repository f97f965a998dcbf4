/*
 * Vertical linear container that records which ExpandableChildrenLayout children are open in an
 * int bit mask, indexed by each child's childIndex. When such a child expands or collapses, the
 * children below it are shifted by that child's last bottom delta. Every such child registers this
 * container as its OffsetListener when added, and its offset, collapse and expand callbacks are
 * passed on to this container's own listener with the container as source. The mask only seeds
 * each child's initial offset during measure, so a value set with setExpandedChildren applies from
 * the next measure on.
 */
package com.mivatia.pocketcomposer.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.attrs.AttrIds;

import app.sheet.OffsetListener;

import com.mivatia.pocketcomposer.widget.layout.coordinator.ExpandableChildrenLayout;

public class ExpandableCoordinatorLayout2 extends SimpleLinearLayout implements OffsetListener {
    /**
     * Bit n set means the child whose childIndex is n is expanded; 0 means every child is
     * collapsed.
     */
    public int expandedMask = 0x00;

    public OffsetListener offsetListener;

    /**
     * sectionIndex defaults to -1 and pinned to false. The XML constructor reads both from the
     * styleable, the copy constructor copies both, and the generic-params constructor keeps the
     * defaults.
     */
    public static class ExpandableLayoutParams extends SimpleLayoutParams {
        public int sectionIndex = -1;
        public boolean pinned = false;

        public ExpandableLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            TypedArray a = c.obtainStyledAttributes(attrs, AttrIds.expandableCoordinatorLayoutParams);

            // Styleable index 1 holds sectionIndex and index 0 holds pinned.
            sectionIndex = a.getInt(1, sectionIndex);
            pinned = a.getBoolean(0, pinned);

            a.recycle();
        }

        public ExpandableLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public ExpandableLayoutParams(ExpandableLayoutParams source) {
            super(source);

            sectionIndex = source.sectionIndex;
            pinned = source.pinned;
        }
    }

    public ExpandableCoordinatorLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);

        orientation = LinearLayout.VERTICAL;
    }

    public void expandChild(ExpandableChildrenLayout layout) {
        if (layout == null) return;

        // The bit is set even when the child is already expanded, and expand is called only when
        // the child reports it is not.
        expandedMask |= 0x01 << layout.childIndex;
        if (!layout.isExpanded()) layout.expand();
    }

    public void setExpandedChildren(int expandedMask) {
        this.expandedMask = expandedMask;
    }

    public int getExpandedChildren() {
        return expandedMask;
    }

    public void toggleChild(ExpandableChildrenLayout layout) {
        if (layout == null) return;

        // The bit is flipped from the child's state before toggle runs. For childIndex 3, an
        // expanded child clears 0x08 and a collapsed one sets it.
        int mask = 0x01 << layout.childIndex;

        expandedMask = layout.isExpanded() ? expandedMask & ~mask : expandedMask | mask;
        layout.toggle();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();
        // The limit matches the 32 bits of the int mask.
        if (count > 32)
            throw new IllegalStateException("ExpandableCoordinatorLayout can host only 32 children");

        // Set the initial offset of every expandable child from its bit in the expansion mask.

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE)
                continue;

            if (child instanceof ExpandableChildrenLayout) {
                ExpandableChildrenLayout vg = (ExpandableChildrenLayout) child;
                // A set bit starts the child fully open at offset 1.0 and a clear bit at 0.0; the
                // mask is promoted to long for the test.
                vg.setInitialOffset(((1L << vg.childIndex) & expandedMask) != 0L ? 1.0F : 0.0F);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // After the superclass stacks the children, moveByY gathers the bottom deltas of
        // expandable children, and each later non-pinned child moves down by the running total. A
        // pinned child taller than the shift has its top lowered by the shift and ends the pass;
        // otherwise its top drops by its full height, which is taken off the shift. For example,
        // an expandable child with delta 120 followed by a plain child moves that child down by
        // 120.
        super.onLayout(changed, l, t, r, b);

        final int count = getChildCount();
        int moveByY = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (((ExpandableLayoutParams) child.getLayoutParams()).pinned) {
                int height = child.getHeight();
                if (height > moveByY) {
                    child.layout(child.getLeft(), child.getTop() + moveByY, child.getRight(), child.getBottom());
                    return;
                } else {
                    child.layout(child.getLeft(), child.getTop() + height, child.getRight(), child.getBottom());
                    moveByY -= height;
                }
            } else child.offsetTopAndBottom(moveByY);

            if (child instanceof ExpandableChildrenLayout)
                moveByY += ((ExpandableChildrenLayout)child).getLastDeltaBottom();
        }
    }

    @Override
    public void onOffsetChanged(float offset, View fromView) {
        // The first child whose view id equals fromView's id starts the shift. The children after
        // it get the same treatment as in onLayout, starting from fromView's last bottom delta,
        // and a pinned child taller than the remaining shift stops the walk.
        if (fromView instanceof ExpandableChildrenLayout) {
             ExpandableChildrenLayout vg = (ExpandableChildrenLayout) fromView;

            // Shift the children that follow fromView by its last bottom delta.
            final int openedChildId = vg.getId();
            int moveByY = vg.getLastDeltaBottom();
            boolean found = false;

            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (found) {
                    if (((ExpandableLayoutParams) child.getLayoutParams()).pinned) {
                        int height = child.getHeight();
                        if (height > moveByY) {
                            child.layout(child.getLeft(), child.getTop() + moveByY, child.getRight(), child.getBottom());
                            break;
                        } else {
                            child.layout(child.getLeft(), child.getTop() + height, child.getRight(), child.getBottom());
                            moveByY -= height;
                        }
                    } else child.offsetTopAndBottom(moveByY);
                } else if (openedChildId == child.getId()) found = true;
            }
        }

        // The outer listener always gets this container as the source, whatever fromView was.
        if (offsetListener != null)
            offsetListener.onOffsetChanged(offset, this);
    }

    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof ExpandableLayoutParams;
    }

    @Override
    public ExpandableLayoutParams createLayoutParams(AttributeSet attrs) {
        return new ExpandableLayoutParams(getContext(), attrs);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        // Existing expandable params keep sectionIndex and pinned; any other params become
        // ExpandableLayoutParams with the defaults.
        return lp instanceof ExpandableLayoutParams ? new ExpandableLayoutParams((ExpandableLayoutParams)lp) :
                lp instanceof ViewGroup.MarginLayoutParams ? new ExpandableLayoutParams((ViewGroup.MarginLayoutParams)lp) :
                        new ExpandableLayoutParams(lp);
    }

    @Override
    public LinearLayout.LayoutParams generateDefaultLayoutParams() {
        // Horizontal gives wrap content on both axes, vertical gives full width and wrapped
        // height, and any other orientation gives null.
        return orientation == LinearLayout.HORIZONTAL ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : orientation == LinearLayout.VERTICAL ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : null;
    }

    @Override
    public void onCollapsed(View fromView) {
        if (offsetListener != null)
            offsetListener.onCollapsed(this);
    }

    @Override
    public void onExpanded(View fromView) {
        if (offsetListener != null)
            offsetListener.onExpanded(this);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);

        // Let every ExpandableChildrenLayout call us back.
        if (child instanceof ExpandableChildrenLayout) {
            ExpandableChildrenLayout view = (ExpandableChildrenLayout)child;
            view.setOffsetListener(this);
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) { return createLayoutParams(attrs); }

    public void setOffsetListener(OffsetListener listener) {
        offsetListener = listener;
    }
}
