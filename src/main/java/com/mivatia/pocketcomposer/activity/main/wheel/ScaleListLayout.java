/*
 * Collapsible panel that a CoordinatorLayout keeps directly beneath any
 * CollapsingSectionToolbarLayout through its attached Behavior. When a dependency moves, the panel
 * is shifted vertically to follow it without changing its size. During layout, the parent first
 * places the panel normally, then the same shift is applied. After that, the panel's animator
 * progress decides its visibility and offset.
 */
package com.mivatia.pocketcomposer.activity.main.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.sheet.CollapsibleLayout;
import com.mivatia.pocketcomposer.widget.layout.CollapsingSectionToolbarLayout;

import java.util.List;

public final class ScaleListLayout extends CollapsibleLayout implements CoordinatorLayout.AttachedBehavior
{
    /**
     * The same Behavior instance is returned on every call to getBehavior.
     */
    public final Behavior behavior = new Behavior();

    public ScaleListLayout (Context context, @Nullable AttributeSet attributeSet)
    {
        super(context, attributeSet, 0);
    }

    @Override
    public CoordinatorLayout.Behavior<ScaleListLayout> getBehavior ()
    {
        return behavior;
    }

    /**
     * Behavior that keeps the scale list below the CollapsingSectionToolbarLayout.
     */
    public static final class Behavior extends CoordinatorLayout.Behavior<ScaleListLayout>
    {
        /**
         * The scale list depends on CollapsingSectionToolbarLayout.
         *
         * @return True if the dependency should be tracked
         */
        @Override
        public boolean layoutDependsOn (CoordinatorLayout parent, ScaleListLayout child, View dependency)
        {
            // Every CollapsingSectionToolbarLayout in the parent counts, and the panel sits below
            // the lowest one.
            return (dependency instanceof CollapsingSectionToolbarLayout);
        }

        /** Moves the child below the lowest visible dependency. */
        @Override
        public boolean onDependentViewChanged (CoordinatorLayout parent, ScaleListLayout child, View dependency)
        {
            // Starts at 0, so with no visible dependency the panel's top moves to the parent's
            // top. GONE and null views are skipped. Translation is included: a bottom of 300 with
            // translationY of -100 counts as 200.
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

            // The whole view is shifted, keeping its height. For example, a top of 50 with a
            // target of 200 offsets it by 150.
            child.offsetTopAndBottom(maxBottomSibling - child.getTop());
            return true;
        }

        /** Lays the child out below its dependencies and applies the current progress. */
        @Override
        public boolean onLayoutChild (CoordinatorLayout parent, ScaleListLayout child, int layoutDirection)
        {
            // lay out the child
            parent.onLayoutChild(child, layoutDirection);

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

            // place below the max bottom sibling
            child.offsetTopAndBottom(maxBottomSibling - child.getTop());
            // Any positive progress forces the panel visible; a progress of 0 leaves its
            // visibility as it was.
            if (child.animator.progress > 0.f)
                child.setVisibility(View.VISIBLE);
            // Reapplied on every layout pass because parent.onLayoutChild places the child afresh.
            child.applyOffset(child.animator.progress);
            return true;
        }
    }
}
