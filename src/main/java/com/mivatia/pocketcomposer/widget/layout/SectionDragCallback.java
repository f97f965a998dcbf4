/*
 * Drives vertical dragging of a bottom section inside its DualSectionLayoutContainer through
 * ViewDragHelper, reading and writing the owner's public fields directly. A capture is allowed
 * only for the section recorded in the owner's active touch state. Each move is reported through
 * onStateChanged. On release, the fling velocity shifts the position and the section picks its
 * nearest stop. The owner then settles it there, resets its sections and is notified.
 */
package com.mivatia.pocketcomposer.widget.layout;

import android.view.View;

import androidx.customview.widget.ViewDragHelper;

public class SectionDragCallback extends ViewDragHelper.Callback {

    public final DualSectionLayoutContainer owner;

    public SectionDragCallback(DualSectionLayoutContainer owner) {
        super();
        this.owner = owner;
    }

    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
        return child.getLeft();
    }

    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
        // Keeps the top between containerHeight minus the child's height and containerHeight; with
        // a container of 1000 and a child of 400, top stays in 600..1000.
        final int bottomBound = owner.containerHeight - child.getHeight();
        if (top < bottomBound) return bottomBound;
        if (top > owner.containerHeight) return owner.containerHeight;
        return top;
    }

    @Override
    public int getViewVerticalDragRange(View child) {
        return child.getHeight();
    }

    @Override
    public void onEdgeDragStarted(int activePointerId, int offset) {
        owner.draggable = true;
        if (owner.bottomTapEnabled) {
            owner.sections[owner.primaryIndex].section.postDelayed(owner.snapRunnable, 160L);
        }
    }

    @Override
    public void onViewDragStateChanged(int state) {
        if (state == 1) {
            owner.scrollState = 1;
        }
    }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int oldLeft, int oldTop) {
        owner.onStateChanged(oldTop);
    }

    @Override
    public void onViewReleased(View releasedChild, float xvel, float yvel) {
        releasedChild.getHeight();
        // Project the release position a little in the direction of the fling
        final int cmp = owner.containerHeight - (yvel == 0 ? releasedChild.getTop() : (int) (yvel * 0.175f + releasedChild.getTop()));

        final BottomSectionLayout section = (BottomSectionLayout) releasedChild;
        // cmp is the projected distance from the container bottom to the section top: with
        // container 1000, top 700 and yvel 1000, the top becomes 875 and cmp is 125.
        final int best = section.findNearestSection(cmp);
        owner.settleSectionAt(section, owner.containerHeight - best);
        owner.onSectionsReset();

        owner.notifySectionState(section, best, true);
    }

    @Override
    public boolean tryCaptureView(View child, int pointerId) {
        if (owner.scrollState != 1) {
            if (owner.activeTouchState != null && !owner.activeTouchState.touchingScrollingChild) {
                if (child instanceof BottomSectionLayout) {
                    return owner.activeTouchState.section == child;
                }
            }
        }
        return false;
    }
}
