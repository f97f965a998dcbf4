package com.mivatia.pocketcomposer.activity.main.wheel;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.sheet.CollapsibleLayout;

/**
 * getBehavior returns null, so WheelSettingLayoutBehavior takes effect only when it is assigned
 * through the layout params.
 */
public final class WheelSettingLayout extends CollapsibleLayout implements CoordinatorLayout.AttachedBehavior
{
    @Override
    public CoordinatorLayout.Behavior<WheelSettingLayout> getBehavior ()
    {
        return null;
    }

    protected WheelSettingLayout ()
    {
        super(null, null);
    }

    /**
     * Behavior that keeps the layout below the ScaleListLayout.
     */
    public static final class WheelSettingLayoutBehavior extends CoordinatorLayout.Behavior<WheelSettingLayout>
    {
        /**
         * This layout depends on ScaleListLayout.
         *
         * @return True if the dependency should be tracked
         */
        @Override
        public boolean layoutDependsOn (CoordinatorLayout parent, WheelSettingLayout child, View dependency)
        {
            return (dependency instanceof ScaleListLayout);
        }

        /** Moves the child top to the dependency bottom. */
        @Override
        public boolean onDependentViewChanged (CoordinatorLayout parent, WheelSettingLayout child, View dependency)
        {
            // Uses the dependency's laid-out bottom without its translationY.
            child.offsetTopAndBottom(dependency.getBottom() - child.getTop());
            return true;
        }

        /** Lays the child out below its first dependency and applies the current progress. */
        @Override
        public boolean onLayoutChild (CoordinatorLayout parent, WheelSettingLayout child, int layoutDirection)
        {
            // lay out the child
            parent.onLayoutChild(child, layoutDirection);
            // Only the first dependency is used. An empty list throws IndexOutOfBoundsException,
            // so a ScaleListLayout sibling must be present at layout time.
            View lastDependency = parent.getDependencies(child).get(0);
            child.offsetTopAndBottom(lastDependency.getBottom() - child.getTop());

            // This only shows the child. A progress of 0 leaves its visibility as it was.
            if (child.animator.progress > 0.f)
                child.setVisibility(View.VISIBLE);
            // Progress is applied on every layout pass, after the child is placed below the
            // dependency.
            child.applyOffset(child.animator.progress);
            return true;
        }
    }
}
