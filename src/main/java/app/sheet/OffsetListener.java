/*
 * Receives a view's offset changes and the moments it fully expands or collapses.
 */
package app.sheet;

import android.view.View;

public interface OffsetListener {

	void onOffsetChanged(float offset, View v);

	void onExpanded(View v);

	void onCollapsed(View v);

}
