package com.mivatia.pocketcomposer.activity.main.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.List;

/**
 * A {@link CoordinatorLayout.Behavior} that keeps the child below its dependencies,
 * horizontally centered in the parent.
 */
public final class ContentBehavior2<V extends View> extends CoordinatorLayout.Behavior<V>
{
    public ContentBehavior2 ()
    {
        super();
    }

    public ContentBehavior2 (Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** @return True if the dependency should be tracked. */
    @Override
    public boolean layoutDependsOn (CoordinatorLayout parent, V child, View dependency)
    {
        return (dependency instanceof ChordListFullLayout);
    }

    @Override
    public boolean onDependentViewChanged (CoordinatorLayout parent, V child, View dependency)
    {
        // Moves the whole child so its top meets the dependency's translated bottom plus the
        // child's top margin, matching onLayoutChild.
        int targetTop = (int)(dependency.getBottom() + dependency.getTranslationY())
                + ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).topMargin;
        child.offsetTopAndBottom(targetTop - child.getTop());
        return true;
    }

    @Override
    public boolean onLayoutChild (CoordinatorLayout parent, View child, int layoutDirection)
    {
        // find the lowest visible dependency bottom
        int maxBottomSibling = 0;
        List<View> dependencies = parent.getDependencies(child);
        for (int i = 0, z = dependencies.size(); i < z; i++)
        {
            View view = dependencies.get(i);
            if (view == null || view.getVisibility() == View.GONE)
                continue;

            int nextViewBottom = (int)(view.getBottom() + view.getTranslationY());
            if (nextViewBottom > maxBottomSibling)
                maxBottomSibling = nextViewBottom;
        }

        CoordinatorLayout.LayoutParams layoutParams = ((CoordinatorLayout.LayoutParams) child.getLayoutParams());

        // center the child
        int childHalfWidth = (child.getMeasuredHeight() >> 1);
        // Center shifted by half the margin difference, e.g. width 1000, left margin 40 and right
        // margin 20 give 500 + 20 - 10 = 510.
        int parentCenter   = (parent.getWidth() >> 1) + (layoutParams.leftMargin >> 1) - (layoutParams.rightMargin >> 1);
        int childStart     = parentCenter - childHalfWidth + layoutParams.leftMargin;
        int childEnd       = parentCenter + childHalfWidth - layoutParams.rightMargin;

        // Each edge is clamped on its own so the child never extends past the parent, which can
        // make it narrower than computed.
        if (childStart < 0)
            childStart = 0;
        if (childEnd > parent.getWidth())
            childEnd = parent.getWidth();

        // place below the max bottom sibling
        maxBottomSibling += layoutParams.topMargin;

        // The height stays the measured height; only the top follows the dependencies.
        child.layout(childStart, maxBottomSibling, childEnd,
                child.getMeasuredHeight() + maxBottomSibling);
        // True skips CoordinatorLayout's default layout for this child, so the bounds above are
        // final.
        return true;
    }
}
