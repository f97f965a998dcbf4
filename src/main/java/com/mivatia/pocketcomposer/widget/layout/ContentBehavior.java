/*
 * Lays out a view in the space below any CollapsingSectionToolbarLayout it depends on, both on the
 * first layout and whenever that view moves. It places the view's top at the lowest visible bottom
 * edge, translation included, and stretches it to the parent's width and bottom.
 */
package com.mivatia.pocketcomposer.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.List;

/*
 *	Content behavior 
 */
public final class ContentBehavior extends CoordinatorLayout.Behavior<View> {
	
	public ContentBehavior() {
		super();
	}
	
	public ContentBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
		// Declaring this dependency makes the CoordinatorLayout call onDependentViewChanged when
		// the sheet moves or resizes.
		return dependency instanceof CollapsingSectionToolbarLayout;
	}
	
	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
		List<View> dependencies = parent.getDependencies(child);
		int size = dependencies.size();
		int max0 = 0; View v;
		
		for (int i = 0; i < size; i++) {
			v = dependencies.get(i);
			if (v != null && v.getVisibility() != View.GONE) {
				// Translation is added to the bottom edge: a bottom of 400 with translationY -50
				// gives 350. Since max0 starts at 0, the child never sits above the parent's top.
				int y = (int) (v.getBottom() + v.getTranslationY());
				if (y > max0) max0 = y;
			}
		}
		child.layout(0, max0, parent.getWidth(), parent.getHeight());
		return true;
	}
	
	@Override
	public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
		// Same calculation as onDependentViewChanged, run on the parent's layout pass, so the
		// first position matches later updates.
		List<View> dependencies = parent.getDependencies(child);
		int size = dependencies.size();
		int max0 = 0; View v;

		for (int i = 0; i < size; i++) {
			v = dependencies.get(i);
			if (v != null && v.getVisibility() != View.GONE) {
				int y = (int) (v.getBottom() + v.getTranslationY());
				if (y > max0) max0 = y;
			}
		}
		child.layout(0, max0, parent.getWidth(), parent.getHeight());
		return true;
	}
}
