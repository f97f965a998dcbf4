/*
 * Stores each WindowInsets the view receives in the container's windowInsets field. It then
 * returns a copy with the system window insets consumed, so views further down see them as already
 * applied.
 */
package app.sheet;

import android.view.View;
import android.view.WindowInsets;

import com.mivatia.pocketcomposer.widget.layout.DualSectionLayoutContainer;

public class WindowInsetsListener implements View.OnApplyWindowInsetsListener {

	public final DualSectionLayoutContainer layout;

	public WindowInsetsListener(DualSectionLayoutContainer layout) {
		this.layout = layout;
	}

	@Override
	public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
		layout.windowInsets = insets;
		return insets.consumeSystemWindowInsets();
	}

}
