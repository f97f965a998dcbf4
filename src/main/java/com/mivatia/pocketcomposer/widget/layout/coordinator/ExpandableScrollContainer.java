package com.mivatia.pocketcomposer.widget.layout.coordinator;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.widget.NestedScrollView;

/**
 * A NestedScrollView that can scroll its content clear of a bottom sheet (extra space below the
 * content), and that can be told to leave its scroll position alone for the next layout.
 */
public class ExpandableScrollContainer extends NestedScrollView {

    public int basePaddingBottom;
    /** Cleared by callers before a change; the next layout keeps the scroll position, then it is set again. */
    public boolean restoreScroll = true;
    public int keptScrollY;

    public ExpandableScrollContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaddingBottom = getPaddingBottom();
        setClipToPadding(false);
    }

    /** Room of px below the content, so its end can scroll above a sheet of that height. */
    public void setExtraScrollSpace(int px) {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), basePaddingBottom + px);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        keptScrollY = getScrollY();
        super.requestChildFocus(child, focused);
        if (!restoreScroll) {
            scrollTo(getScrollX(), keptScrollY);
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        return restoreScroll && super.requestChildRectangleOnScreen(child, rectangle, immediate);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean keep = !restoreScroll;
        int y = getScrollY();
        super.onLayout(changed, l, t, r, b);
        if (keep) {
            scrollTo(getScrollX(), y);
            restoreScroll = true;
        }
    }
}
