/*
 * Adds a state-change callback to the offset callbacks, flagging changes the user made.
 */
package app.sheet;

import android.view.View;

public interface SheetStateListener extends OffsetListener {

	void onStateChanged(int which, View v, int state, boolean userChange);

}
