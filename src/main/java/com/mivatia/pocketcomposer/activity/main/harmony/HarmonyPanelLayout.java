/*
 * A row layout that supplies its own CoordinatorLayout behavior, which keeps its top edge pinned
 * to the bottom of a ScaleListLayout sibling. The panel follows that sibling both on layout and
 * when it moves, and ContentBehaviorHarmony in turn stacks content under this panel.
 */
package com.mivatia.pocketcomposer.activity.main.harmony;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.mivatia.pocketcomposer.activity.main.wheel.ScaleListLayout;
import com.mivatia.pocketcomposer.widget.layout.RowLayout;

import java.util.List;

public final class HarmonyPanelLayout extends RowLayout implements CoordinatorLayout.AttachedBehavior {

    /**
     * The same instance is returned by getBehavior, so any changes made to this field affect the
     * attached behavior.
     */
    public HarmonyPanelLayoutBehavior behavior = new HarmonyPanelLayoutBehavior();

    public HarmonyPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public CoordinatorLayout.Behavior<HarmonyPanelLayout> getBehavior() {
        return behavior;
    }

    public static final class HarmonyPanelLayoutBehavior extends CoordinatorLayout.Behavior<HarmonyPanelLayout>{

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, HarmonyPanelLayout child, View dependency) {
            return dependency instanceof ScaleListLayout;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, HarmonyPanelLayout child, View dependency) {
            // Moves by the gap between the two edges: a dependency bottom of 300 and a child top
            // of 120 shift the panel down by 180.
            child.offsetTopAndBottom(dependency.getBottom() - child.getTop());
            return true;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, HarmonyPanelLayout child, int layoutDirection) {
            parent.onLayoutChild(child, layoutDirection);
            List<View> dependencies = parent.getDependencies(child);
            // Needs at least one ScaleListLayout sibling; with no dependency, get(0) throws.
            View dependency = dependencies.get(0);
            child.offsetTopAndBottom(dependency.getBottom() - child.getTop());
            return true;
        }
    }
}
