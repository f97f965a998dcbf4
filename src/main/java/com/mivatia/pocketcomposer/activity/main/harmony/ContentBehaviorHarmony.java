/*
 * Lays out a child below whichever visible HarmonyPanelLayout dependency reaches lowest,
 * stretching it to the parent's bottom edge. The same top is computed on the initial layout and
 * again whenever a dependency moves. Its top is the largest bottom plus translationY among
 * dependencies that are not GONE, plus the child's topMargin.
 */
package com.mivatia.pocketcomposer.activity.main.harmony;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.List;

public final class ContentBehaviorHarmony<V extends View> extends CoordinatorLayout.Behavior<V> {

    public ContentBehaviorHarmony(){}

    public ContentBehaviorHarmony(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, V child, View dependency) {
        // Only HarmonyPanelLayout siblings are tracked, so getDependencies returns just those
        // views.
        return dependency instanceof HarmonyPanelLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, V child, View dependency) {
        List<View> dependencies = parent.getDependencies(child);
        int count = dependencies.size();
        // Starting at 0 means the child sits at the parent's top plus topMargin when every
        // dependency is GONE or none exist.
        int top = 0;
        for(int i = 0; i < count; i++) {
            View v = dependencies.get(i);
            if(v != null){
                if(v.getVisibility() != View.GONE) {
                    // translationY is added so a panel that is sliding still pushes the content:
                    // bottom 400 with translationY -100 gives 300.
                    int position = (int) (v.getBottom() + v.getTranslationY());
                    if(position > top) {
                        top = position;
                    }
                }
            }
        }
        CoordinatorLayout.LayoutParams lParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // Right is inset by rightMargin, but bottom is the parent height, so bottomMargin is
        // ignored.
        child.layout(lParams.leftMargin,
                top + lParams.topMargin,
                parent.getWidth() - lParams.rightMargin,
                parent.getHeight());
        return true;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // The parent lays the child out normally first, and the bounds are then overwritten below.
        parent.onLayoutChild(child, layoutDirection);

        List<View> dependencies = parent.getDependencies(child);
        int count = dependencies.size();
        int top = 0;
        for(int i = 0; i < count; i++) {
            View v = dependencies.get(i);
            if(v != null){
                if(v.getVisibility() != View.GONE) {
                    int position = (int) (v.getBottom() + v.getTranslationY());
                    if(position > top) {
                        top = position;
                    }
                }
            }
        }
        CoordinatorLayout.LayoutParams lParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        child.layout(lParams.leftMargin,
                top + lParams.topMargin,
                parent.getWidth() - lParams.rightMargin,
                parent.getHeight());
        return true;
    }
}
