package com.mivatia.pocketcomposer.widget.layout;

import android.view.View;

/**
 * Holder of the layout-change callback that a layout reports its new bounds to.
 */
public final class WheelLayout {

	public interface WheelChangeListener {
		/** Called after a layout pass that changed the view's bounds. */
		void onLayoutChanged(View view, int left, int top, int right, int bottom);
	}
}
