package com.mivatia.pocketcomposer.activity.main.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.sheet.CollapsibleLayout;

import java.util.List;

/**
 * Collapsible layout that supplies its own behavior through AttachedBehavior, so CoordinatorLayout
 * positions it without a behavior in the layout params.
 */
public final class ChordListFullLayout extends CollapsibleLayout implements CoordinatorLayout.AttachedBehavior
{
    /**
     * Public and mutable so owners can set maxBottomView; getBehavior returns this same instance
     * on every call.
     */
    public ChordListLayoutFullBehavior behavior = new ChordListLayoutFullBehavior();

    public ChordListFullLayout (Context context, @Nullable AttributeSet attributeSet)
    {
        super(context, attributeSet, 0);
    }

    @Override
    public CoordinatorLayout.Behavior<ChordListFullLayout> getBehavior ()
    {
        return behavior;
    }

    /**
     * Behavior that places the layout below its dependencies, filling the parent width
     * between the margins and ending at the parent bottom or at maxBottomView, whichever is smaller.
     */
    public static final class ChordListLayoutFullBehavior extends CoordinatorLayout.Behavior<ChordListFullLayout>
    {
        /** Upper limit for the bottom edge of the child. */
        public int maxBottomView = Integer.MAX_VALUE;

        /**
         * This layout depends on ScaleListLayout.
         *
         * @return True if the dependency should be tracked
         */
        @Override
        public boolean layoutDependsOn (CoordinatorLayout parent, ChordListFullLayout child, View dependency)
        {
            return dependency instanceof ScaleListLayout;
        }

        /** Lays the child out again below the lowest visible dependency. */
        @Override
        public boolean onDependentViewChanged (CoordinatorLayout parent, ChordListFullLayout child, View dependency)
        {
            // Starts at 0, so with no visible dependency the child top is just its top margin.
            int maxBottomSibling = 0;
            List<View> dependencies = parent.getDependencies(child);
            for (int i = 0, z = dependencies.size(); i < z; i++)
            {
                View view = dependencies.get(i);
                if (view == null || view.getVisibility() == View.GONE)
                    continue;

                // The translation is included so a dependency moved by translationY still pushes
                // the child. The cast truncates, e.g. bottom 200 with translation -40.6 gives 159.
                int nextViewBottom = (int)(view.getBottom() + view.getTranslationY());
                if (nextViewBottom > maxBottomSibling)
                    maxBottomSibling = nextViewBottom;
            }

            CoordinatorLayout.LayoutParams layoutParams = ((CoordinatorLayout.LayoutParams)child.getLayoutParams());
            maxBottomSibling += layoutParams.topMargin;

            // The bottom edge takes the smaller limit, e.g. parent height 1800 and maxBottomView
            // 1200 gives 1200; the default MAX_VALUE leaves the parent height.
            int maxBottomView = Math.min(parent.getHeight(), this.maxBottomView);
            child.layout(layoutParams.leftMargin, maxBottomSibling,
                    parent.getWidth() - layoutParams.rightMargin,
                    maxBottomView);
            // True reports that the child's bounds were changed.
            return true;
        }

        /** Lays the child out below the lowest visible dependency. */
        @Override
        public boolean onLayoutChild (CoordinatorLayout parent, ChordListFullLayout child, int layoutDirection)
        {
            // The default layout runs first, and the explicit bounds below then replace its
            // result.
            parent.onLayoutChild(child, layoutDirection);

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

            CoordinatorLayout.LayoutParams layoutParams = ((CoordinatorLayout.LayoutParams)child.getLayoutParams());
            maxBottomSibling += layoutParams.topMargin;

            int maxBottomView = Math.min(parent.getHeight(), this.maxBottomView);
            child.layout(layoutParams.leftMargin, maxBottomSibling,
                    parent.getWidth() - layoutParams.rightMargin,
                    maxBottomView);
            // True tells CoordinatorLayout this behavior laid out the child, so its default layout
            // is skipped.
            return true;
        }
    }
}
